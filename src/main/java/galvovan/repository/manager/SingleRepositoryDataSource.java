/*
 * Loads, opens, creates, removes and imports models in one repository through the extension
 * framework's store, leaving the connection step to subclasses. Each public operation first calls
 * connectAndRun, then does its store work inside a WorkChain and hands the result, or only logs
 * the failure, through a callback. Model extensions arrive through an OSGi service binding made in
 * the constructor and are kept in a list guarded by its own lock. findModelTypes turns those
 * extensions into sorted type references and picks defaultType, which importModel then applies to
 * imported models whose type is not among the types given to setModelTypes. setModelTypes must
 * therefore run before importModel, because getModelTypes wraps that list directly.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class SingleRepositoryDataSource {

    /**
     * Shared by all instances and read once when the class loads; createModel takes its
     * "New_model" title from here.
     */
    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Ranks model type IDs for the default-type choice in findModelTypes: a lower index wins, so
     * GENERAL_MODEL beats PROCESS_MODEL, and any ID not listed has no rank.
     */
    private static final List<String> MODEL_TYPES_PRIORITY = Arrays.asList("GENERAL_MODEL", "PROCESS_MODEL");

    private static final Logger LOG = Logger.getLogger(SingleRepositoryDataSource.class.getName());

    private final RepositorySourceModel repositorySourceModel;

    /**
     * Boxed and null until a subclass calls setRepositoryId; loadModelsAndRun and removeModel both
     * read it.
     */
    private Long repositoryId;
    /**
     * Chosen by findModelTypes, and left null when no type of the CORE family exists; importModel
     * only retypes models when this is set.
     */
    private TypeReference defaultType;
    private List<TypeReference> modelTypes;
    /**
     * Every access synchronizes on the list itself; readers work on a copy from
     * copyOfModelExtensions so the lock is not held during streaming.
     */
    private final List<ModelExtension> modelExtensions = new ArrayList<>();

    /**
     * The constructor binds setModelExtensions by its name string, so renaming that method
     * silently breaks the extension feed.
     */
    public SingleRepositoryDataSource(RepositorySourceModel repositorySourceModel) {
        this.repositorySourceModel = repositorySourceModel;
        // listen for the model extensions
        listen(this, "setModelExtensions", ModelExtension.class);
    }

    public Long getRepositoryId() {
        return repositoryId;
    }

    protected void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }

    protected void setModelTypes(List<TypeReference> modelTypes) {
        this.modelTypes = modelTypes;
    }

    protected RepositorySourceModel getRepositorySourceModel() {
        return repositorySourceModel;
    }

    /**
     * Replaces the whole set on each call rather than merging, so the list always mirrors the
     * latest array handed over by the binder.
     */
    public void setModelExtensions(ModelExtension[] extensions) {
        synchronized(modelExtensions) {
            modelExtensions.clear();
            modelExtensions.addAll(Arrays.asList(extensions));
        }
    }

    /**
     * Snapshot taken under the lock, letting callers stream over extensions while
     * setModelExtensions may replace the list.
     */
    private List<ModelExtension> copyOfModelExtensions() {
        synchronized(modelExtensions) {
            return new ArrayList<>(modelExtensions);
        }
    }

    /**
     * Subclasses connect to the given repository, where null is passed by every caller here except
     * openModel with a ModelReference, and then run the runnable.
     */
    protected abstract void connectAndRun(Long repositoryId, Runnable runnable);

    /**
     * Picks the first workspace of this repository that is both unlocked and active, loads all its
     * models and passes them to the consumer; with no such workspace the consumer gets an empty
     * list, and on an exception it is not called at all.
     */
    public void loadModelsAndRun(Consumer<List<MTModel>> consumer) {
        connectAndRun(null, () -> {
            WorkChain.start().make(() -> {
                List<MTModel> models = new ArrayList<>();
                Optional<MTWorkspace> ws = ExtensionFramework.getStore().getServer().findRepository(getRepositoryId())
                        .findWorkspaces().stream()
                        .filter(workspace -> !workspace.isLocked())
                        .filter(MTWorkspaceHeader::isActive)
                        .findFirst();
                if(ws.isPresent()) {
                    models = ExtensionFramework.getStore().getModelStore().findModels(ws.get().findModelIDs());
                    // Comparator.comparing uses String's natural order, so the title sort is
                    // case-sensitive, e.g. "Zeta" sorts before "alpha".
                    models.sort(Comparator.comparing(MTNamedObject::getTitle));
                } else {
                    LOG.log(Level.WARNING, "Couldn't find a workspace to load models.");
                }
                return models;
            }).send((m,ex) -> {
                if(ex.isPresent()) {
                    LOG.log(Level.WARNING, "Couldn't load models.", ex.get());
                } else {
                    consumer.accept(m);
                }
            })
            .done();
        });
    }


    /**
     * Opens the store's repository connection on the worker; only on success does it pass the UUID
     * to the callback, record it as the "openedModelsUUID" property and then start the workspace,
     * in that order.
     */
    public void openModel(String uuid, Consumer<String> callback) {
        connectAndRun(null, () -> {
            WorkChain.start().make(() -> {
                ExtensionFramework.getStore().getRepositoryConnection().open();
                return true;
            }).send((result, ex) -> {
                if(ex.isPresent()) {
                    LOG.log(Level.SEVERE, "Could not open model.", ex.get());
                } else {
                    callback.accept(uuid);
                    ExtensionFramework.getStore().getRepositoryConnection().setStringProperty("openedModelsUUID", uuid);
                    Application.startupWorkspace(false, true);
                }
            })
            .done();
        });
    }

    /**
     * Same flow as the UUID overload, but connects to the repository named by the reference
     * instead of passing null, and takes the UUID from the reference.
     */
    public void openModel(ModelReference modelReference, Consumer<String> callback) {
        connectAndRun(modelReference.getRepositoryID(), () -> {
            WorkChain.start().make(() -> {
                ExtensionFramework.getStore().getRepositoryConnection().open();
                return true;
            }).send((result, ex) -> {
                if(ex.isPresent()) {
                    LOG.log(Level.SEVERE, "Could not open model.", ex.get());
                } else {
                    callback.accept(modelReference.getUUID());
                    ExtensionFramework.getStore().getRepositoryConnection().setStringProperty("openedModelsUUID", modelReference.getUUID());
                    Application.startupWorkspace(false, true);
                }
            })
            .done();
        });
    }

    /**
     * create new model
     */
    public void createModel(ModelType type, Runnable callback) {
        // Creates the model in the current workspace under a fresh random UUID, gives it the same
        // localized title in every current language, marks it DRAFT and saves it; the callback
        // runs only if all of that succeeded.
        connectAndRun(null, () -> {
            WorkChain.start().make(() -> {
                MTModel model = ExtensionFramework.getStore().getCurrentWorkspace().
                        createModel(type, UUID.randomUUID().toString());
                for(MTLanguage lang : ExtensionFramework.getStore().getCurrentLanguages()) {
                    model.setTitle(lang, langBundle.getString("New_model"));
                }
                model.setWorkflowState(WorkflowState.DRAFT);
                model.save();
                return true;
            }).send((result, ex) -> {
                if(ex.isPresent()) {
                    LOG.log(Level.WARNING, "Couldn't create new model.", ex.get());
                } else {
                    callback.run();
                }
            })
            .done();
        });
    }




    /**
     * remove model
     */
    public void removeModel(ModelReference modelReference, Consumer<Boolean> callback) {
        connectAndRun(null, () -> {
            WorkChain.start().make(() -> {
                // A reference from another repository yields false without touching the store;
                // otherwise the result is whatever remove() reports for the model with that ID.
                if( modelReference.getRepositoryID() != getRepositoryId()) return false;
                return ExtensionFramework.getStore().getModelStore().findModel(modelReference.getID()).remove();
            })
            .send(callback)
            .done();
        });
    }

    /**
     * Imports a file into the current repository and workspace, then returns references for every
     * model the import created, or the failure, through modelImported.
     */
    public void importModel(final File f, BiConsumer<List<ModelReference>, Optional<Throwable>> modelImported) {
        connectAndRun(null, () -> {
            WorkChain.start().make(() -> {
                final MTRepository rep = ExtensionFramework.getStore().getCurrentRepository();
                final MTLanguage repoLang = ExtensionFramework.getStore().getCurrentLanguage();
                final MTRepositoryConnection repositoryConnection = ExtensionFramework.getStore().getRepositoryConnection();
                final MTImportConfig config = ExtensionFramework.getService(MTImportService.class).createConfig(f);

                // Existing entities are never overwritten, copies are imported and users from the
                // file are dropped.
                config.setAlwaysOverwrite(false);
                config.setImportCopies(true);
                config.setKeepUsersFromImportFile(false);

                config.getImportFileLanguages();
                config.setLayerTypeMapping(new HashMap<>());

                // Every language found in the file maps to the single current repository language;
                // Collectors.toMap throws if two file languages share a UUID.
                Map<String, MTLanguage> langMap = config.getImportFileLanguages().stream()
                        .collect(Collectors.toMap(lang -> lang.getUUID(), lang -> repoLang));
                config.setLanguageMapping(langMap);

                final List<MTModel> importedModels = new ArrayList<>();

                // Progress updates are ignored, every merge conflict is skipped, and only created
                // entities whose class is MTModel or a subtype are collected for the later steps.
                ExtensionFramework.getService(MTImportService.class).runImport(config, new MTImportCallback() {
                    public void update(String message, boolean indeterminate, int progress) {
                    }

                    public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> entityClass, MergeDifferences<T> differences) {
                        return MTMerger.MergeResult.SKIPPED;
                    }

                    public <T> void entityCreated(Class<T> entityClass, T entity) {
                        if( MTModel.class.isAssignableFrom(entityClass))
                            importedModels.add((MTModel) entity);
                    }
                });


                // Each imported model is set to DRAFT and saved, and first retyped when its type
                // ID is unknown here.
                for(MTModel m : importedModels) {
                    // Example: a model of type "X" while getModelTypes holds only GENERAL_MODEL
                    // and PROCESS_MODEL gives exists false, so with defaultType GENERAL_MODEL the
                    // model becomes that type.
                    boolean exists = getModelTypes().stream().anyMatch(type -> m.getType().getID().equals(type.getID()));
                    if( !exists && defaultType != null)
                        m.setType(findModelType(defaultType.getID()));
                    m.setWorkflowState(WorkflowState.DRAFT);
                    m.save();
                }


                // Each reference is a snapshot of values read now; repository and workspace IDs
                // come from the live connection, titles from the current repository and workspace.
                return importedModels.stream()
                        .map(m -> {
                            long repoID = repositoryConnection.getRepositoryID();
                            long wsID = repositoryConnection.getWorkspaceID();
                            String repoTitle = rep.getTitle();
                            String wsTitle = ExtensionFramework.getStore().getCurrentWorkspace().getTitle();
                            String modelUUID = m.getUUID();
                            String prefix = m.getPrefix();
                            long modelID = m.getID();
                            ModelType type = m.getType();
                            WorkflowState wfState = m.getWorkflowState();
                            String title = m.getTitle();
                            int revision = m.getRevision().getRevision();
                            return createModelRefFromModel(modelUUID, modelID, type, title, wfState, repoID, repoTitle, wsID, wsTitle, prefix, revision);
                        }).collect(Collectors.toList());
            }).send(modelImported)
            .done();
        });
    }




    /**
     * We change the tree and need to reload in order to react
     * to the changes.
     */
    protected TreeModelListener getTreeModelListener(Runnable callback) {
        // A one-shot listener: only treeStructureChanged reacts, while insertions, removals and
        // node changes are ignored.
        return new TreeModelListener() {
            @Override
            public void treeNodesChanged(TreeModelEvent e) {

            }

            @Override
            public void treeNodesInserted(TreeModelEvent e) {

            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {

            }

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
                callback.run();
                // Removing itself after the callback means later structure changes no longer
                // trigger it; the callback still runs before the removal.
                repositorySourceModel.removeTreeModelListener(this);
            }
        };
    }



    /**
     * Returns the first type with this ID across the current extensions, in extension order, so a
     * duplicate ID from a later extension is never chosen.
     */
    private ModelType findModelType(String typeID) {
        return copyOfModelExtensions().stream()
                .flatMap(ext -> ext.getModelTypes().stream())
                .filter(modelType -> modelType.getID().equals(typeID))
                .map(ModelType.class::cast)
                .findFirst().orElseGet(() -> new UnknownModelType(typeID));
    }

    /**
     * Wraps every extension model type in a TypeReference sorted case-insensitively by display
     * name, and as a side effect resets and recomputes defaultType.
     */
    protected List<TypeReference> findModelTypes() {
        // Fetched again here rather than using the static field; the anonymous types below capture
        // this local copy.
        final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        // find all available model types
        List<TypeReference> types = copyOfModelExtensions().stream()
                .flatMap(ext -> ext.getModelTypes().stream())
                .map(type -> {
                    // Both icon sizes are built once per type at listing time, keyed by the type
                    // ID, not on each getIcon call.
                    Icon icon24 = new HiDpiIcon(URLS.createURL("icon:model/24/" + type.getID()));
                    Icon icon32 = new HiDpiIcon(URLS.createURL("icon:model/32/" + type.getID()));

                    return new TypeReference() {
                        @Override
                        public String getID() {
                            return type.getID();
                        }

                        @Override
                        public String getName() {
                            // GENERAL_MODEL shows a localized name from the bundle instead of the
                            // extension's own, which also changes its place in the sort below.
                            if("GENERAL_MODEL".equals(getID())) {
                                // Override name from extension
                                return langBundle.getString("ServerSingleRepositoryDashboard.businessModel");
                            } else
                                return type.getName();
                        }

                        @Override
                        public Icon getIcon(int size) {
                            // Any request of 32 or more gets the 32 icon, anything smaller the 24
                            // one, e.g. 48 gives icon32 and 16 gives icon24.
                            return size >= 32 ? icon32 : icon24;
                        }

                        @Override
                        public String getFamilyId() {
                            return type.getFamily().getID();
                        }
                    };
                })
                .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
                .collect(Collectors.toList());

        // find default model type
        defaultType = null;
        // Starts above any real index so the first ranked CORE type always wins the first
        // comparison.
        int index = Integer.MAX_VALUE;
        // we simply find the model type we like most
        for(TypeReference type : types) {
            // Only types of the CORE family can become the default; others are skipped entirely.
            if(!"CORE".equals(type.getFamilyId())) continue;
            // The first CORE type in sorted order is kept as a fallback when no CORE type appears
            // in MODEL_TYPES_PRIORITY.
            if(defaultType == null) defaultType = type;
            int i = MODEL_TYPES_PRIORITY.indexOf(type.getID());
            // Unranked types and types no better than the current best are skipped. Example: CORE
            // types [Alpha, PROCESS_MODEL, GENERAL_MODEL] give Alpha first, then PROCESS_MODEL at
            // index 1, then GENERAL_MODEL at index 0.
            if(i == -1 || i >= index) continue;
            index = i;
            defaultType = type;
            // Index 0 is the top rank, so nothing later can beat it and the loop stops early.
            if(index == 0) break;
        }

        return types;
    }
    /**
     * Read-only view of the list given to setModelTypes.
     */
    private List<TypeReference> getModelTypes() {
        return Collections.unmodifiableList(modelTypes);
    }


    /**
     * Builds a fixed ModelReference from values read up front, so later changes to the model do
     * not show through it.
     */
    private ModelReference createModelRefFromModel(String modelUUID, long modelID, ModelType modelType, String modelTitle, WorkflowState wfState, long repoID, String repoTitle, long wsID, String wsTitle, String prefix, int revision) {
        return new ModelReference() {
            @Override
            public String getUUID() {
                return modelUUID;
            }

            @Override
            public long getRepositoryID() {
                return repoID;
            }

            @Override
            public String getRepositoryTitle() {
                return repoTitle;
            }

            @Override
            public long getWorkspaceID() {
                return wsID;
            }

            @Override
            public String getWorkspaceTitle() {
                return wsTitle;
            }

            @Override
            public long getID() {
                return modelID;
            }

            @Override
            public WorkflowState getWorkflowState() {
                return wfState;
            }

            public ModelType getType() {
                return modelType;
            }

            @Override
            public String getTitle() {
                return modelTitle;
            }

            @Override
            public Duration getTimeSinceStatusChange() {
                // No status-change time is tracked for these references, so it is reported as
                // zero.
                return Duration.ZERO;
            }

            public String getPrefix() {
                return prefix;
            }

            public Integer getRevision() {
                return revision;
            }
        };
    }

    /**
     * Private view of a model type used by the listing: its ID, a display name, an icon for a
     * requested size and the family ID that findModelTypes uses to pick the default.
     */
    private interface TypeReference {

        public String getID();

        public String getName();

        public Icon getIcon(int size);

        public String getFamilyId();
    }

    /**
     * Binds the named setter on the consumer to services registered under the given interface name
     * in the framework's OSGi context.
     */
    private static void listen(Object serviceConsumer, String setterMethodName, Class serviceClass) {
        OsgiServiceBinder binder = new OsgiServiceBinder(ExtensionFramework.getContext());
        binder.bind(serviceConsumer, setterMethodName, ServiceFilter.forInterface(serviceClass.getName()));
    }

    /**
     * Initializes RepositoryConfigurationDudemeister on the store, then runs the configuration
     * handler on the current workspace, and last refreshes the store's color scheme.
     */
    protected void initConfiguration() {
        RepositoryConfigurationDudemeister.init(ExtensionFramework.getStore());
        ExtensionFramework.getService(ConfigurationHandler.class).setupConfiguration(ExtensionFramework.getStore().getCurrentWorkspace());
        // refresh the color scheme
        ExtensionFramework.getStore().updateColorScheme();
    }

}
