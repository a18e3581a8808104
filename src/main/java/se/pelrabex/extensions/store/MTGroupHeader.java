/*
 * Identifies a group by its UUID, its only member.
 */
package se.pelrabex.extensions.store;

public interface MTGroupHeader {

	String getUUID();
}
