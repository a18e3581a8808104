/*
 * A repository connection that ServerConnection.connect creates, which also hands back the server
 * connection it came from.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;

/** A connection to one repository of a server. */
class ServerRepositoryConnectionImpl extends RepositoryConnectionImpl implements MTServerRepositoryConnection {

	ServerRepositoryConnectionImpl(ServerConnection server, long repositoryID, String name) {
		super(server, repositoryID, name);
	}

	@Override
	public MTServerConnection getServerConnection() {
		// The cast holds because the constructor accepts only a ServerConnection and passes it up
		// as database.
		return (ServerConnection) database;
	}
}
