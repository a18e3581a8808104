/*
 * Exposes a model's revision number as an int.
 */
package se.pelrabex.extensions.store;

public interface MTRevision {

	int getRevision();
}
