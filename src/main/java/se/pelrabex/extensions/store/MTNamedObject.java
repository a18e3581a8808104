/*
 * Anything with a title; MTModel also gets getTitle from MTModelHeader.
 */
package se.pelrabex.extensions.store;

public interface MTNamedObject {

	String getTitle();
}
