/*
 * A repository source model over the local database; the base class calls openDatabase, which
 * returns LocalConnection.inHome, the first time it needs the database.
 */
package galvovan.repository.manager;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.store.DatabaseConnection;
import se.pelrabex.mt.store.LocalConnection;
import se.pelrabex.mt.ui.UIProgressBar;

/** The local repositories: the H2 database in the application home. */
public class LocalRepositorySourceModel extends RepositorySourceModel {

	public LocalRepositorySourceModel(MTStore store, UIProgressBar progress, Shell shell) {
		super(store, progress, shell);
	}

	@Override
	protected DatabaseConnection openDatabase() {
		return LocalConnection.inHome();
	}
}
