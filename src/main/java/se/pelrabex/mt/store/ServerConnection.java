package se.pelrabex.mt.store;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.mt.auth.AccountUser;
import se.pelrabex.mt.auth.MTAuth;

/** A server's PostgreSQL database, reached directly over JDBC. */
public class ServerConnection extends DatabaseConnection implements MTServerConnection {

	private final Server server;

	public ServerConnection(Server server, String jdbcUrl, String user, String password) {
		super(jdbcUrl, user, password);
		this.server = server;
	}

	@Override
	public Server getServer() {
		return server;
	}

	/** Copies the account's users into the users table: new ones are added (enabled, not admin), names updated. */
	@Override
	public void syncUsers() {
		for (AccountUser user : MTAuth.getAccountUsers()) {
			if (update("update mt_user set first_name = ?, last_name = ? where user_id = ?", user.firstName(), user.lastName(), user.userId()) == 0) {
				getMTServer().createUser(user.userId(), user.firstName(), user.lastName(), false);
			}
		}
	}

	@Override
	RepositoryConnectionImpl connect(long repositoryID, String name) {
		return new ServerRepositoryConnectionImpl(this, repositoryID, name);
	}

	@Override
	boolean isAdminByDefault() {
		return false;
	}
}
