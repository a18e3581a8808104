/*
 * A group header that also exposes a title.
 */
package se.pelrabex.extensions.store;

public interface MTGroup extends MTGroupHeader {

	String getTitle();
}
