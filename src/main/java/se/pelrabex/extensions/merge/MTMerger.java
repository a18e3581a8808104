/*
 * Holds the merge result type; SKIPPED is its only value.
 */
package se.pelrabex.extensions.merge;

public interface MTMerger {

	enum MergeResult {
		SKIPPED
	}
}
