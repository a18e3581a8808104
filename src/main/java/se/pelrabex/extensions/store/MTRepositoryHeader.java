/*
 * A repository's numeric ID, title, and whether it is a draft.
 */
package se.pelrabex.extensions.store;

public interface MTRepositoryHeader {

	long getID();

	String getTitle();

	boolean isDraft();
}
