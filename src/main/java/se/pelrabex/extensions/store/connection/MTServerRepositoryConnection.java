/*
 * A repository connection that also returns a server connection.
 */
package se.pelrabex.extensions.store.connection;

public interface MTServerRepositoryConnection extends MTRepositoryConnection {

	MTServerConnection getServerConnection();
}
