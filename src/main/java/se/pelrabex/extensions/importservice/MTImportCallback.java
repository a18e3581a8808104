/*
 * Gets an import's progress: a message with progress, a result for each merge conflict, and each
 * created entity.
 */
package se.pelrabex.extensions.importservice;

import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;

public interface MTImportCallback {

	void update(String message, boolean indeterminate, int progress);

	<T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> entityClass, MergeDifferences<T> differences);

	<T> void entityCreated(Class<T> entityClass, T entity);
}
