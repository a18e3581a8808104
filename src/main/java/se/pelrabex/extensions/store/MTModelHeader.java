/*
 * A model's UUID, title and repository ID; remove reports its outcome as a boolean.
 */
package se.pelrabex.extensions.store;

public interface MTModelHeader {

	String getUUID();

	String getTitle();

	long getRepositoryID();

	boolean remove();
}
