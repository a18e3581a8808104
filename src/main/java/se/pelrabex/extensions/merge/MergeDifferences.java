/*
 * Declares no members; typed by the conflicting entity's class.
 */
package se.pelrabex.extensions.merge;

public interface MergeDifferences<T> {
}
