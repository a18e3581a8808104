package galvovan.repository.manager;

import java.util.EventListener;

/** Hears what happens to the repositories of a RepositorySourceModel; called on the EDT. */
public interface RepositorySourceModelListener extends EventListener {

	void repositoryRenamed(RepositorySourceModelEvent evt);

	void repositoryRemoved(RepositorySourceModelEvent evt);

	void repositoryConverted(RepositorySourceModelEvent evt);

	void repositoryStatusChanged(RepositorySourceModelEvent evt);

	void repositoryProgressChanged(RepositorySourceModelEvent evt);
}
