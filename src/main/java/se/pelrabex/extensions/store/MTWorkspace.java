/*
 * A workspace's title, lock flag and model IDs, with model lookup by UUID, model creation, and
 * query creation.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;

import se.pelrabex.extensions.type.ModelType;

public interface MTWorkspace extends MTWorkspaceHeader {

	String getTitle();

	boolean isLocked();

	Collection<Long> findModelIDs();

	MTModelHeader findModel(String uuid);

	MTModel createModel(ModelType type, String uuid);

	MTQuery createQuery();
}
