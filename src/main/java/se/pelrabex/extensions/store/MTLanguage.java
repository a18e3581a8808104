/*
 * Identifies a language by its UUID, its only member.
 */
package se.pelrabex.extensions.store;

public interface MTLanguage {

	String getUUID();
}
