/*
 * Points the global store at one local repository and then runs the caller's task. When the store
 * already has a connection and the requested id is null or matches it, connectAndRun calls the
 * task at once on the calling thread. Otherwise it registers a tree-model listener and reloads the
 * source model; that listener starts a work chain that connects to a repository in one of two
 * ways. With no id, the chain finds the repository by its fixed name and creates it when absent;
 * with an id, it looks the repository up by that id. On success the chain records the id and model
 * types before running the task; on failure it logs a warning and the task is not run.
 */
package galvovan.repository.manager;

import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.store.MTRepositoryImpl;
import se.pelrabex.mt.tools.concurrent.WorkChain;

public class LocalSingleRepositoryDataSource extends SingleRepositoryDataSource {
    private static final Logger LOG = Logger.getLogger(LocalSingleRepositoryDataSource.class.getName());
    /**
     * The same name is used both to look up and to create the repository, so later no-id calls
     * find the one created here.
     */
    private static final String LITE_LOCAL_REPOSITORY = "Lite Local Repository";

    public LocalSingleRepositoryDataSource(RepositorySourceModel repositorySourceModel) {
        super(repositorySourceModel);
    }

    /**
     * findAny returns any one repository with this name when several share it. When none exists, a
     * repository is created under the root node from the default configuration; in both cases
     * initConfiguration runs only after the store's connection has been switched.
     */
    private long connectToRepository(RepositorySourceModel model) {
        Optional<? extends MTRepositoryConnection> repositoryConnection = model.getAllRepositories().stream()
                .filter(mtLocalRepositoryConnection -> LITE_LOCAL_REPOSITORY.equals(mtLocalRepositoryConnection.getName()))
                .findAny();
        long repoId;
        if (repositoryConnection.isPresent()) {
            ExtensionFramework.getStore().setDataSourceConnection(repositoryConnection.get());
            repoId = repositoryConnection.get().getRepositoryID();
        } else {
            RepositorySourceModel.CreateRepositoryResult result = model.createRepository(model.getRootNode(), LITE_LOCAL_REPOSITORY, false,
                    model.loadConfigurationContent(MTRepositoryImpl.DEFAULT_CONFIGURATION));
            ExtensionFramework.getStore().setDataSourceConnection(result.getRepository());
            repoId = result.getRepository().getRepositoryID();
        }

        initConfiguration();
        return repoId;
    }

    /**
     * An id that is not in the model's list throws, and the work chain then hands that exception
     * to the send callback, which logs it.
     */
    private long connectToRepository(long repositoryID, RepositorySourceModel model) {
        Optional<? extends MTRepositoryConnection> repositoryConnection = model.getAllRepositories().stream()
                .filter(mtLocalRepositoryConnection -> repositoryID == mtLocalRepositoryConnection.getRepositoryID())
                .findAny();
        if (repositoryConnection.isPresent()) {
            ExtensionFramework.getStore().setDataSourceConnection(repositoryConnection.get());
            long repoId = repositoryConnection.get().getRepositoryID();
            initConfiguration();
            return repoId;
        } else {
            throw new RuntimeException("Could not find repository with id " + repositoryID);
        }
    }

    @Override
    public void connectAndRun(Long repoId, Runnable runnable) {
        // A null repoId with an existing connection counts as "already connected", so the current
        // repository is reused whatever its id; only a non-null id that differs forces a
        // reconnect.
        if (ExtensionFramework.getStore().getRepositoryConnection() == null ||
                (repoId != null && !Objects.equals(ExtensionFramework.getStore().getRepositoryConnection().getRepositoryID(), repoId))) {
            // The listener is registered before reload(), so that the model's reload notification
            // reaches it. The lookup inside then works on the reloaded repository list.
            getRepositorySourceModel().addTreeModelListener(getTreeModelListener(() -> {
                WorkChain.start()
                        .make(() -> (repoId == null) ? connectToRepository(getRepositorySourceModel()) : connectToRepository(repoId, getRepositorySourceModel()))
                        .send((result, ex) -> {
                    if (ex.isPresent()) {
                        LOG.log(Level.WARNING, "Failed to connect to lite repository.", ex.get());
                    } else {
                        // These run only on the success branch, so the caller's runnable never
                        // runs without a recorded repository id and model types.
                        setRepositoryId(result);
                        setModelTypes(findModelTypes());
                        runnable.run();
                    }
                })
                        .done();
            }));
            getRepositorySourceModel().reload();
        } else {
            runnable.run();
        }
    }
}
