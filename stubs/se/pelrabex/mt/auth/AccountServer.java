/* Stands in for a server of the sign-in service's product ticket (part of the MTAuth stand-in). */
package se.pelrabex.mt.auth;

import se.pelrabex.extensions.auth.Server;

public record AccountServer(String name, String url, String user, String password) implements Server {

	@Override
	public String getName() {
		return name;
	}
}
