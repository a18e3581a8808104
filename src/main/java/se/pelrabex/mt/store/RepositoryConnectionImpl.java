package se.pelrabex.mt.store;

import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/** A connection to one repository of a database, with its workspace and in-memory string properties. */
public class RepositoryConnectionImpl implements MTRepositoryConnection {

	final DatabaseConnection database;
	private final long repositoryID;
	private final String name;
	private Long workspaceID;
	private final Map<String, String> properties = new HashMap<>();

	RepositoryConnectionImpl(DatabaseConnection database, long repositoryID, String name) {
		this.database = database;
		this.repositoryID = repositoryID;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getRepositoryID() {
		return repositoryID;
	}

	/** The workspace set, else the repository's active one. */
	@Override
	public long getWorkspaceID() {
		if (workspaceID != null) {
			return workspaceID;
		}
		return (Long) database.query("select id from workspace where fk_repository = ? order by active desc, id", repositoryID).get(0)[0];
	}

	@Override
	public void setWorkspaceID(long workspaceID) {
		this.workspaceID = workspaceID;
	}

	/** Makes this the current repository connection of the store that has its database, and tells the listeners. */
	@Override
	public void open() {
		MTStoreImpl store = database.store;
		if (store != null) {
			store.setDataSourceConnection(this);
			store.fireRepositoryOpened();
		}
	}

	/** If this is the store's current repository connection, tells the listeners and leaves the store without one. */
	@Override
	public void close() {
		MTStoreImpl store = database.store;
		if (store != null && store.getRepositoryConnection() == this) {
			store.fireRepositoryClosing();
			store.setConnection(database);
		}
	}

	@Override
	public void setStringProperty(String key, String value) {
		properties.put(key, value);
	}

	public String getStringProperty(String key) {
		return properties.get(key);
	}
}
