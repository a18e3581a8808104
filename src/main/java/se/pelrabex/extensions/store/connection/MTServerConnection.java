/*
 * A connection that can sync users and returns its Server.
 */
package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.auth.Server;

public interface MTServerConnection extends MTConnection {

	void syncUsers();

	Server getServer();
}
