/*
 * Builds a scrollable start page for one local repository: a top panel, a left column with a
 * recent-models list above a list of all models, and a grid that is then passed to loadRSSPanels.
 * Loading, opening, creating and deleting models all go through a single
 * LocalSingleRepositoryDataSource, and every load rebuilds the all-models list through a callback.
 * The recent list keeps up to three uuid/name pairs in two index-aligned lists. It reads them from
 * the "recentLiteModels" application property in a SwingWorker and writes them back on dispose. It
 * also listens to model store events for the data source's repository, so the all-models list
 * reloads and the recent entries follow adds, removals and renames.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationDudemeister;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.mt.ui.dialog.UIPopupMenu;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Start page when a LOCAL repository is present. Lists all models.
 * Also shows a simple list of recently opened models.
 */
public class SingleLocalReposStartPage extends AbstractStartPage {

    private static final Logger LOG = Logger.getLogger(SingleLocalReposStartPage.class.getName());
    /**
     * Filled by updateAllModelsPanel after each load; that method clears it first, so a reload
     * replaces the entries instead of appending to them.
     */
    private final UIColumnPanel allModelsPanel = new UIColumnPanel(langBundle.getString("StartPage.yourModels"));
    /**
     * Created in the constructor before any panel is built, because createCenterPanel at once
     * starts a load and passes dataSource::openModel to the recent panel.
     */
    private final LocalSingleRepositoryDataSource dataSource; 
    /**
     * Assigned inline inside createCenterPanel during construction, and used by dispose and by the
     * open callbacks of the all-models entries.
     */
    private RecentModelsPanel recentModelsPanel;

    public SingleLocalReposStartPage( final UIProgressBar progress,
                                      final Shell shell ) {
        this.dataSource = new LocalSingleRepositoryDataSource(
                new LocalRepositorySourceModel( ExtensionFramework.getStore(),
                                                progress,
                                                shell ) );
        
        this.setLayout(new BorderLayout());
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBackground(Color.WHITE);
        pnl.setLayout(new BorderLayout());
        pnl.add(createTopPanel("/images/lite-logo.png"), BorderLayout.NORTH);
        pnl.add(createCenterPanel(), BorderLayout.CENTER);
        // The whole page scrolls as one view; a unit increment of 20 pixels makes each wheel or
        // arrow step move further than the default.
        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.setViewportView(pnl);
        this.add(sp, BorderLayout.CENTER);
    }


    @Override
    public String getTitle() {
        return langBundle.getString("galvovan.repository.viewer.localTab");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/laptop.png"));
    }

    @Override
    public void dispose() {
        // Delegates so that the recent list unregisters its store listener and saves its entries
        // to application properties.
        recentModelsPanel.dispose();
    }

    private JComponent createCenterPanel() {
        // Two equal-width columns; the preferred width of 1 is only a hint, since the BorderLayout
        // center of pnl stretches the grid across the width, while the height of 400 is what the
        // scroll pane sees.
        JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(1, 400));
        {
            JPanel left = new JPanel(new BorderLayout());
            left.setOpaque(false);
            // The recent panel gets three callbacks: reloading the all-models list, opening
            // through the data source, and deleting with the (header, uuid) signature of
            // deleteModel.
            left.add(recentModelsPanel = new RecentModelsPanel(this::loadAllModelsPanel, dataSource::openModel, this::deleteModel), BorderLayout.CENTER);
            allModelsPanel.setPreferredSize(new Dimension(1, 300));
            left.add(allModelsPanel, BorderLayout.SOUTH);
            panel.add(left);
        }
        // Starts the first load; the models arrive later through updateAllModelsPanel.
        loadAllModelsPanel();
        loadRSSPanels(panel);
        panel.setBorder(BorderFactory.createEmptyBorder(0, LEFT_RIGHT_INSET, 0, LEFT_RIGHT_INSET));
        return panel;
    }

    private void loadAllModelsPanel() {
        dataSource.loadModelsAndRun( this::updateAllModelsPanel );
    }

    /**
     * Each model becomes one action, and its clicks are routed through listItemActionPerformed.
     * Opening here also moves the model to the front of the recent list. Deleting passes the
     * header itself with a null uuid.
     */
    private void updateAllModelsPanel(List<MTModel> models ) {
        allModelsPanel.removeAllContent();
        models.forEach(mtModel -> allModelsPanel.addAction(new AbstractAction(mtModel.getTitle()) {

            @Override
            public void actionPerformed(ActionEvent e) {
                listItemActionPerformed(e,
                        () -> dataSource.openModel(mtModel.getUUID(), uuid -> recentModelsPanel.modelOpened(uuid, mtModel.getTitle())),
                        () -> deleteModel(mtModel, null));
            }
        }, getIcon("document_empty_landscape.png")));

        allModelsPanel.revalidateContent();
    }

    /**
     * Removes a model from either a header or a uuid, and the header wins when both are given. It
     * connects first, then runs the removal in a WorkChain and handles the outcome in send.
     * Example: the recent list calls (null, "u1"), so the model is looked up in the current
     * workspace. An unknown uuid returns false without an exception, so the list is still
     * reloaded.
     */
    private void deleteModel(final MTModelHeader modelHeader, final String uuid) {
        dataSource.connectAndRun(null, 
                () -> WorkChain.start()
                        .make(() -> {
                            MTModelHeader modelToRemove = modelHeader;
                            if (modelHeader == null && uuid != null && !uuid.isEmpty()) {
                                final MTWorkspace ws = ExtensionFramework.getStore().getCurrentWorkspace();
                                modelToRemove = ws.findModel(uuid);
                            }
                            if (modelToRemove == null) {
                                return false;
                            }

                            return modelToRemove.remove();
                        })
                        .send( (result, ex) -> {
                            // ex is an Optional; on failure the error is only logged and the
                            // all-models list is not reloaded.
                            if ( ex.isPresent() ) {
                                LOG.log( Level.WARNING, "Couldn't remove model.", ex.get() );
                            }
                            else {
                                loadAllModelsPanel();
                            }
                        } )
                .done());
    }

    /**
     * Expects an action command shaped "BUTTON:x:y". For example, "RIGHT:12:40" shows a popup at
     * (12, 40) relative to the clicked label, and "LEFT:…" opens the model. A null or empty
     * command is ignored, and a button other than LEFT or RIGHT does nothing.
     */
    private static void listItemActionPerformed(final ActionEvent e,
                                                final Runnable openModel,
                                                final Runnable deleteModel) {
        final String command = e.getActionCommand();
        if (command == null || command.isEmpty()) {
            return;
        }
        final String[] parts = command.split(":");
        final String button = parts[0];
        final int x = Integer.parseInt(parts[1]);
        final int y = Integer.parseInt(parts[2]);
        switch (button) {
            case "LEFT":
                openModel.run();
                break;
            case "RIGHT": {
                final UIPopupMenu popupMenu = new UIPopupMenu();
                popupMenu.add(new AbstractAction(langBundle.getString("StartPage.Open"), getIcon("window_right.png")) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openModel.run();
                    }
                });
                popupMenu.add(new AbstractAction(langBundle.getString("StartPage.Remove"), getIcon("trash.png")) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        deleteModel.run();
                    }
                });

                // The coordinates are relative to the clicked component, so the popup is shown
                // only when that component is a UIHyperlinkLabel.
                if (e.getSource() instanceof UIHyperlinkLabel) {
                    popupMenu.show((UIHyperlinkLabel) e.getSource(), x, y);
                }

                break;
            }
        }
    }

    /**
     * Most-recently-used list of models, with a "create model" entry at the top. It keeps itself
     * current from store events and from open calls.
     */
    private class RecentModelsPanel extends UIColumnPanel implements MTModelStoreListener {

        /**
         * Upper bound on remembered entries, applied both when reading properties and when
         * inserting.
         */
        private final int MAX_COUNT = 3;
        private final MTStore store;
        /**
         * uuids and names are parallel lists: every change adds, removes or sets the same index in
         * both.
         */
        private final List<String> uuids = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final Runnable reloadAllModelsPanel;
        private final BiConsumer<String, Consumer<String>> openModel;
        private final BiConsumer<MTModelHeader, String> deleteModel;

        public RecentModelsPanel(final Runnable reloadAllModelsPanel,
                                 final BiConsumer<String, Consumer<String>> openModel,
                                 final BiConsumer<MTModelHeader, String> deleteModel) {
            super(langBundle.getString("StartPage.recentLiteModels"));
            this.reloadAllModelsPanel = reloadAllModelsPanel;
            this.openModel = openModel;
            this.deleteModel = deleteModel;
            // Registered here and removed in dispose, so dispose must run to stop receiving store
            // events.
            this.store = ExtensionFramework.getStore();
            this.store.getModelStore().addMTModelStoreListener(this);
            rebuildFromProperties();
        }

        @Override
        protected List<Action> getSettingsActions() {
            return List.of(new AbstractAction(langBundle.getString("StartPage.clearList"), new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Clears only the in-memory lists; the saved property is overwritten with the
                    // empty list when dispose runs.
                    uuids.clear();
                    names.clear();
                    rebuildContent();

                    repaint();
                }
            });
        }

        public void dispose() {
            store.getModelStore().removeMTModelStoreListener(this);
            // Serialises each entry as uuid;name#, with the name URL-encoded so that ';' and '#'
            // in a title cannot break the split on load. For example, "u1" with title "A#B"
            // becomes "u1;A%23B#".
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                sb.append(uuids.get(i)).append(";").append(URLEncoder.encode(names.get(i), StandardCharsets.UTF_8)).append("#");
            }
            ApplicationProperties.setProperty("recentLiteModels", sb.toString());
            ApplicationProperties.storeProperties();
        }

        private void rebuildFromProperties() {
            // Reads and parses the property off the event thread; done() then updates the lists on
            // the event thread.
            new SwingWorker<List<? extends List<String>>, Void>() {

                @Override
                protected List<? extends List<String>> doInBackground() {
                    // Index 0 collects uuids and index 1 collects names, matching the two parallel
                    // fields.
                    final List<? extends List<String>> result = Arrays.asList(new ArrayList<>(), new ArrayList<>());
                    final String recent = ApplicationProperties.getProperty("recentLiteModels");
                    if (recent != null) {
                        for (final String entry : recent.split("#")) {
                            // Skips empty segments and ignores any entries after the first
                            // MAX_COUNT.
                            if (entry.isEmpty() || result.get(0).size() >= MAX_COUNT) {
                                continue;
                            }
                            // A limit of 2 splits only at the first ';', so the encoded name stays
                            // whole.
                            final String[] parts = entry.split(";", 2);
                            result.get(0).add(parts[0]);
                            result.get(1).add(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                        }
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        // The lists are cleared before get(), so a failed read leaves the list
                        // empty; finally still rebuilds the visible content.
                        uuids.clear();
                        names.clear();
                        final List<? extends List<String>> result = get();
                        uuids.addAll(result.get(0));
                        names.addAll(result.get(1));
                    }
                    catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    }
                    finally {
                        rebuildContent();
                    }
                }
            }.execute();
        }

        /**
         * Rebuilds from scratch: the create action, a separator, then one entry per remembered
         * model in list order, most recent first.
         */
        private void rebuildContent() {
            removeAllContent();

            addAction(new AbstractAction(langBundle.getString("StartPage.createModel")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    createNewModel();
                }
            }, getIcon("document_empty_landscape_add.png"));
            addContent(new JSeparator(JSeparator.HORIZONTAL));

            for (int i = 0; i < names.size(); i++) {
                final String uuid = uuids.get(i);
                final String name = names.get(i);
                final Action action = new AbstractAction(name) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Opening records the entry as most recent again. Deleting passes only the
                        // uuid, because no header is held here.
                        listItemActionPerformed(e,
                                () -> openModel.accept(uuid, uuidVal -> RecentModelsPanel.this.modelOpened(uuidVal, name)),
                                () -> deleteModel.accept(null, uuid));
                    }
                };
                action.putValue(Action.SMALL_ICON, getIcon("document_empty_landscape.png"));
                addAction(action);
            }
            revalidateContent();
        }

        private void createNewModel() {
            dataSource.connectAndRun(null, () -> {
                // Picks the allowed model type with id "GENERAL_MODEL", or null if none matches.
                // The all-models list reloads once creation finishes.
                ModelType general = RepositoryConfigurationDudemeister.instance().getAllowedModels()
                        .stream().filter(modelType -> "GENERAL_MODEL".equals(modelType.getID())).findFirst().orElse(null);
                dataSource.createModel( general, reloadAllModelsPanel );
            });
        }

        @Override
        public void modelAdded(MTModel mtModel, MTWorkspace mtWorkspace, MTRepository mtRepository) {
            // Ignores events from other repositories; the Long id is compared by value through
            // longValue().
            if (dataSource.getRepositoryId().longValue() != mtRepository.getID()) {
                return;
            }
            // Reloads before the duplicate check, so the all-models list refreshes even when the
            // model is already in the recent list.
            this.reloadAllModelsPanel.run();

            final String uuid = mtModel.getUUID();
            if (uuids.contains(uuid)) {
                return;
            }
            // The new model goes to the front; with three entries plus one, the fourth, oldest
            // entry is dropped.
            uuids.add(0, uuid);
            names.add(0, mtModel.getTitle());
            if (names.size() > MAX_COUNT) {
                uuids.remove(uuids.size() - 1);
                names.remove(names.size() - 1);
            }
            rebuildContent();
        }

        @Override
        public void modelRemoved(String uuid, ModelType modelType, MTWorkspace mtWorkspace, MTRepository mtRepository) {
            if (dataSource.getRepositoryId().longValue() != mtRepository.getID()) {
                return;
            }

            this.reloadAllModelsPanel.run();

            // Removes only the first matching entry, and rebuilds only when an entry was actually
            // removed.
            for (int i = 0; i < uuids.size(); i++) {
                if (uuid.equals(uuids.get(i))) {
                    uuids.remove(i);
                    names.remove(i);
                    rebuildContent();
                    return;
                }
            }
        }

        @Override
        public void modelChanged(MTModelHeader mtModelHeader, ModelChangeEvent modelChangeEvent) {
            if (dataSource.getRepositoryId().longValue() != mtModelHeader.getRepositoryID()) {
                return;
            }
            this.reloadAllModelsPanel.run();
            // A renamed model keeps its position; only its stored name changes.
            for (int i = 0; i < uuids.size(); i++) {
                final String uuid = mtModelHeader.getUUID();
                if (uuid.equals(uuids.get(i))) {
                    names.set(i, mtModelHeader.getTitle());
                    rebuildContent();
                    return;
                }
            }
        }

        /**
         * Revision events do not affect either list.
         */
        @Override
        public void revisionCreated(MTModel mtModel, MTWorkspace mtWorkspace, MTRepository mtRepository) {
        }

        @Override
        public void revisionLocked(MTModel mtModel, MTWorkspace mtWorkspace, MTRepository mtRepository) {
        }

        @Override
        public void revisionChanged(MTModel mtModel, MTWorkspace mtWorkspace, MTRepository mtRepository) {
        }

        /**
         * Moves or inserts the model at the front. Example: opening C in [A, B, C] gives [C, A,
         * B], and opening a new D in [A, B, C] gives [D, A, B, C], trimmed to [D, A, B].
         */
        public void modelOpened(final String uuid, final String name) {
            if (uuids.contains(uuid)) {
                final int index = uuids.indexOf(uuid);
                uuids.remove(index);
                names.remove(index);
            }
            uuids.add(0, uuid);
            names.add(0, name);
            if (names.size() > MAX_COUNT) {
                uuids.remove(uuids.size() - 1);
                names.remove(names.size() - 1);
            }

            rebuildContent();
        }
    }
}
