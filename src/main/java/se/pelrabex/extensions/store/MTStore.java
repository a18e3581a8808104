package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

public interface MTStore {

	MTServer getServer();

	MTConnection getConnection();

	MTRepositoryConnection getRepositoryConnection();

	void setDataSourceConnection(MTRepositoryConnection connection);

	MTModelStore getModelStore();

	MTRepository getCurrentRepository();

	MTWorkspace getCurrentWorkspace();

	MTLanguage getCurrentLanguage();

	List<MTLanguage> getCurrentLanguages();

	MTUser getCurrentUser();

	void updateColorScheme();

	void addRepositoryStateListener(MTRepositoryStateListener l);

	void removeRepositoryStateListener(MTRepositoryStateListener l);

	/** Runs SQL on the current database: a header row of column labels first, then one row per result row. */
	List<List> runUnsafeSQL(String sql);
}
