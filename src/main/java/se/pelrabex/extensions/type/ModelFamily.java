/*
 * A model family, known to callers only by its string ID.
 */
package se.pelrabex.extensions.type;

public interface ModelFamily {

	String getID();
}
