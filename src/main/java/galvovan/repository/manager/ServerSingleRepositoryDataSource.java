/*
 * Gives the single-repository data source its server connection. connectAndRun connects on a
 * background work chain when no connection exists or when a different repository ID is asked for.
 * It then records the repository ID and model types and runs the caller's task. The repository is
 * found through the store's server, either as the lite repository or by ID.
 */
package galvovan.repository.manager;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.tools.concurrent.WorkChain;

public class ServerSingleRepositoryDataSource extends SingleRepositoryDataSource {

    private static final Logger LOG = Logger.getLogger(ServerSingleRepositoryDataSource.class.getName());

    public ServerSingleRepositoryDataSource(RepositorySourceModel repositorySourceModel) {
        super(repositorySourceModel);
    }

    /**
     * Uses the server's lite repository, and the model must be a ServerRepositorySourceModel or
     * the cast fails.
     */
    private long connectToRepository(RepositorySourceModel model) {
        ServerRepositorySourceModel sourceModel = (ServerRepositorySourceModel) model;
        MTRepository repository = model.getStore().getServer().findLiteRepository();
        ExtensionFramework.getStore().setDataSourceConnection(sourceModel.connectTo(repository));
        initConfiguration();
        return repository.getID();
    }

    /**
     * An unknown ID throws, and the work chain passes that exception to the send callback as ex.
     */
    private long connectToRepository(long repositoryID, RepositorySourceModel model) {
        ServerRepositorySourceModel sourceModel = (ServerRepositorySourceModel) model;
        MTRepository repository = model.getStore().getServer().findRepository(repositoryID);
        if (repository == null) {
            throw new RuntimeException("Could not find repository with id " + repositoryID);
        } else {
            ExtensionFramework.getStore().setDataSourceConnection(sourceModel.connectTo(repository));
            initConfiguration();
            return repository.getID();
        }
    }

    @Override
    public void connectAndRun(Long repoId, Runnable runnable) {
        // A reconnect happens when there is no connection, or when a non-null repoId differs from
        // the connected one; a null repoId reuses any existing connection.
        if (ExtensionFramework.getStore().getRepositoryConnection() == null
            || (repoId != null && !Objects.equals(ExtensionFramework.getStore().getRepositoryConnection().getRepositoryID(), repoId))) {
            WorkChain.start()
                .make(() -> repoId == null ? connectToRepository(getRepositorySourceModel()) : connectToRepository(repoId, getRepositorySourceModel()))
                .send((result, ex) -> {
                    // On failure a warning is logged and runnable is not run.
                    if (ex.isPresent()) {
                        LOG.log(Level.WARNING, "Failed to connect to lite repository.", ex.get());
                    } else {
                        // The ID and model types are set before runnable runs, so it sees the new
                        // connection's configuration.
                        setRepositoryId(result);
                        setModelTypes(findModelTypes());
                        runnable.run();
                    }
                }).done();
        } else {
            runnable.run();
        }
    }
}
