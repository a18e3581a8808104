/*
 * Holds one repository language as a fixed pair of UUID and display name; toString gives the name,
 * so lists show it.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTLanguage;

/** A language of a repository. */
public class MTLanguageImpl implements MTLanguage {

	private final String uuid;
	private final String name;

	MTLanguageImpl(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
