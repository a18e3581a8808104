/*
 * Holds which database and which repository connection are current, and serves server, repository,
 * workspace and language lookups that read through them. The synchronized setters switch these and
 * point the database's store field back at this object, which models use to find the current
 * language and fire events. The connection fields are volatile so the getters can read them
 * without the lock. Repository listeners are kept in a copy-on-write list and called by
 * fireRepositoryOpened and fireRepositoryClosing.
 */
package se.pelrabex.mt.store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

/** The store: one current database and, within it, one current repository connection. */
public class MTStoreImpl implements MTStore {

	private volatile DatabaseConnection connection;
	private volatile RepositoryConnectionImpl repositoryConnection;
	/**
	 * Reached by the models of the current database, through its store field, to fire added,
	 * changed and removed events.
	 */
	final ModelStoreImpl modelStore = new ModelStoreImpl(this);
	private final List<MTRepositoryStateListener> repositoryStateListeners = new CopyOnWriteArrayList<>();

	/** Makes a database current without a repository; while another thread holds the store's lock, waits for it. */
	public synchronized void setConnection(MTConnection connection) {
		// The repository connection is cleared first because it may belong to the previous
		// database.
		this.repositoryConnection = null;
		this.connection = (DatabaseConnection) connection;
		this.connection.store = this;
	}

	/** Makes a database current unless it already is, so a repository open in it stays current. */
	public synchronized void useConnection(MTConnection connection) {
		// Compares by identity: the same database object keeps the repository connection, and any
		// other one drops it.
		if (this.connection != connection) {
			setConnection(connection);
		}
	}

	@Override
	public synchronized void setDataSourceConnection(MTRepositoryConnection connection) {
		this.repositoryConnection = (RepositoryConnectionImpl) connection;
		// The database is taken from the repository connection, so after this call the two agree.
		this.connection = repositoryConnection.database;
		this.connection.store = this;
	}

	@Override
	public MTServerImpl getServer() {
		// Null until a connection has been set.
		return connection == null ? null : connection.getMTServer();
	}

	@Override
	public MTConnection getConnection() {
		return connection;
	}

	@Override
	public RepositoryConnectionImpl getRepositoryConnection() {
		return repositoryConnection;
	}

	@Override
	public MTModelStore getModelStore() {
		return modelStore;
	}

	@Override
	public MTRepositoryImpl getCurrentRepository() {
		RepositoryConnectionImpl current = repositoryConnection;
		// Reads the field once into a local so that a concurrent switch cannot mix two
		// connections. The repository is reread from the database on every call.
		return current == null ? null : current.database.getMTServer().findRepository(current.getRepositoryID());
	}

	@Override
	public MTWorkspace getCurrentWorkspace() {
		RepositoryConnectionImpl current = repositoryConnection;
		return current == null ? null : current.database.getMTServer().findWorkspace(current.getWorkspaceID());
	}

	/** The current repository's first language. */
	@Override
	public MTLanguage getCurrentLanguage() {
		List<MTLanguage> languages = getCurrentLanguages();
		return languages.isEmpty() ? null : languages.get(0);
	}

	@Override
	public List<MTLanguage> getCurrentLanguages() {
		MTRepositoryImpl repository = getCurrentRepository();
		return repository == null ? List.of() : repository.findLanguages();
	}

	@Override
	public MTUser getCurrentUser() {
		// Throws NullPointerException when no connection is set, because getServer then returns
		// null.
		return getServer().findCurrentUser();
	}

	@Override
	public void updateColorScheme() {
		// This program has no colour schemes.
	}

	@Override
	public void addRepositoryStateListener(MTRepositoryStateListener l) {
		repositoryStateListeners.add(l);
	}

	@Override
	public void removeRepositoryStateListener(MTRepositoryStateListener l) {
		repositoryStateListeners.remove(l);
	}

	/** See DatabaseConnection.runUnsafeSQL: an update returns only an empty header row. */
	@Override
	public List<List> runUnsafeSQL(String sql) {
		return connection.runUnsafeSQL(sql);
	}

	void fireRepositoryOpened() {
		// Repository and workspace are looked up once before notifying, so every listener receives
		// the same objects.
		MTRepository repository = getCurrentRepository();
		MTWorkspace workspace = getCurrentWorkspace();
		repositoryStateListeners.forEach(l -> l.repositoryOpened(repository, workspace));
	}

	void fireRepositoryClosing() {
		MTRepository repository = getCurrentRepository();
		MTWorkspace workspace = getCurrentWorkspace();
		repositoryStateListeners.forEach(l -> l.repositoryClosing(repository, workspace));
	}
}
