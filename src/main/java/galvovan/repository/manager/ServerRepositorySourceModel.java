package galvovan.repository.manager;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.auth.AccountServer;
import se.pelrabex.mt.store.DatabaseConnection;
import se.pelrabex.mt.store.ServerConnection;
import se.pelrabex.mt.ui.UIProgressBar;

/** The repositories of a server: its PostgreSQL database, reached with the account's URL, user and password. */
public class ServerRepositorySourceModel extends RepositorySourceModel {

	private final Server server;

	public ServerRepositorySourceModel(MTStore store, UIProgressBar progress, Shell shell, Server server) {
		super(store, progress, shell);
		this.server = server;
	}

	public Server getServer() {
		return server;
	}

	/** A connection to that repository of this server, for the caller to open and close. */
	public MTRepositoryConnection connectTo(MTRepository repository) {
		return getDatabase().connectTo(repository);
	}

	@Override
	protected DatabaseConnection openDatabase() {
		AccountServer account = (AccountServer) server;
		return new ServerConnection(server, account.url(), account.user(), account.password());
	}
}
