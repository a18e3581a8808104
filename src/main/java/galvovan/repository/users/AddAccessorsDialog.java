/*
 * Shows a popup where the user ticks the repositories that a list of users, access groups or
 * permission groups should be able to use, then applies the ticks to the server. The constructor
 * puts a one-cell loading model in the table and starts RepositoriesWorker, which waits for the
 * repository list off the event thread and passes it to setRepositories. That method builds a
 * RepositoriesModel and asks it to pre-tick the repositories where the first accessor is already
 * present. Only after that does it swap the model into the table, which is also what makes
 * isInputValid true. On OK, onConfirm adds the accessors to every ticked repository and removes
 * them from every unticked one through saveToRepos and removeRepos, which a subclass may override.
 */
package galvovan.repository.users;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class AddAccessorsDialog extends UIPopup {

        /**
         * Localized strings for the description, the error title and the error messages, looked up
         * once per dialog.
         */
        private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

        /**
         * Store model that runs every add and remove call and supplies the user store used for
         * pre-selection.
         */
        private final ServerUsersModel model;
        /**
         * Compared by identity against MTUser, MTAccessGroup and MTPermissionGroup to pick the
         * store calls and the RepositoriesModel constructor; in the base saveToRepos and
         * removeRepos, any other class starts no calls.
         */
        private final Class accessorType;
        /**
         * Raw list whose elements must match accessorType and which must hold at least one
         * element, since setRepositories reads element 0; all elements are added or removed on OK.
         */
        private final List accessors;
        /**
         * Null until setRepositories runs; it is replaced, not mutated, if repositories are set
         * again.
         */
        private RepositoriesModel tableModel;
        // indicates whether the table selection is empty or not
        private boolean empty = true;
        /**
         * True only when the accessors are permission groups, so the model reads each repository's
         * permission groups instead of its accessors.
         */
        private final boolean saveToPermissions;

        /**
         * @param model the user store model
         * @param accessorType the accessor type
         * @param accessors the list of user(s)/group(s) to give access to the selected repositories
         * @param repositories a task to perform to obtain the repositories
         */
        public AddAccessorsDialog(ServerUsersModel model, Class accessorType, List accessors, Future<List<MTRepository>> repositories) {
                super(true, true);
                this.model = model;
                this.accessorType = accessorType;
                this.accessors = accessors;
                this.saveToPermissions = accessorType == MTPermissionGroup.class;
                initComponents();
                // Replaces the fixed English text set by initComponents with the localized
                // description; setDescription can replace it again.
                description.setText(langBundle.getString("ServerUsersAddToRepo.description"));
                // This single loading row stays until setRepositories swaps in the real model, and
                // isInputValid compares against that swap.
                table.setModel(new LoadingModel());
                table.setRowHeight(25);
                // The worker blocks on the future off the event thread, so a slow repository query
                // does not freeze the dialog.
                new RepositoriesWorker(repositories).execute();
        }

        /**
         * Compares by identity, so it turns true only once the pre-selection callback has
         * installed tableModel in the table.
         */
        protected boolean isInputValid() {
                // OK does nothing while the repositories load
                return table.getModel() == tableModel;
        }

        @Override
        protected void onConfirm() {
                // Marks the main shell busy, if there is one, until both batches below finish,
                // whether they succeed or fail.
                Application.getShell().ifPresent(shell -> shell.setBusy(true));
                // Removal and addition run at the same time on disjoint sets, since every row is
                // either ticked or not. Example: with rows A, B, C and only B ticked, the
                // accessors are removed from A and C and added to B.
                var removeFuture = removeRepos(tableModel.getUnselected());
                var saveFuture = saveToRepos(tableModel.getSelected());
                // allOf completes exceptionally if either batch fails; the message shown is that
                // of the error handed to whenComplete, and String.valueOf turns a null message
                // into the text null.
                CompletableFuture.allOf(removeFuture, saveFuture).whenComplete((value, error) -> {
                        Application.getShell().ifPresent(shell -> shell.setBusy(false));
                        if (error != null) {
                                JOptionPane.showMessageDialog(null, String.valueOf(error.getMessage()), langBundle.getString("ServerUsersEditor.title"), JOptionPane.ERROR_MESSAGE);
                        }
                });
        }

        @Override
        protected void onCancel() {
                // NO-OP
        }

        @Override
        protected void onHide() {
                // NO-OP
        }

        /**
         * Lets a caller such as the permission-group button put its own wording in place after
         * construction.
         */
        public void setDescription(String description) {
                this.description.setText(description);
        }

        /**
         * Starts one add call per ticked repository and joins them; with no ticked repositories,
         * allOf returns an already completed future. Only users and access groups are handled
         * here, and AddPermGroupsDialog overrides this for permission groups.
         */
        protected CompletableFuture<Void> saveToRepos(Set<MTRepository> repositories) {
                List<CompletableFuture<Void>> futures = new ArrayList<>();
                for (MTRepository repository : repositories) {
                        if (accessorType == MTUser.class) {
                                futures.add(model.addUsers(repository, this.accessors));
                        } else if (accessorType == MTAccessGroup.class) {
                                futures.add(model.addGroups(repository, this.accessors));
                        }
                }
                return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
        }

        /**
         * Counterpart of saveToRepos for the unticked repositories: one remove call per
         * repository, joined into a single future.
         */
        protected CompletableFuture<Void> removeRepos(Set<MTRepository> repositories) {
                List<CompletableFuture<Void>> futures = new ArrayList<>();
                for (MTRepository repository : repositories) {
                        if (accessorType == MTUser.class) {
                                futures.add(model.removeUsers(repository, this.accessors));
                        } else if (accessorType == MTAccessGroup.class) {
                                // Groups are not passed directly: each is turned into the
                                // repository's own access-group object with createAccessGroup,
                                // while users go to removeUsers unchanged.
                                List<MTAccessGroup> groups = ((List<MTGroup>) this.accessors).stream().map(repository::createAccessGroup).toList();
                                futures.add(model.removeGroups(repository, groups));
                        }
                }
                return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
        }

        /**
         * Builds the real table model for the loaded repositories and installs it only after
         * pre-selection has finished, so the table goes straight from the loading row to rows with
         * their current ticks.
         */
        private void setRepositories(List<MTRepository> repositories) {
                // detach
                if (tableModel != null) {
                        // Stops an earlier model from still updating the empty flag.
                        tableModel.removePropertyChangeListener(emptyListener);
                }
                // Only element 0 of accessors is wrapped, so when several users are chosen, the
                // pre-ticks reflect the first user alone.
                if (accessorType.equals(MTUser.class)) {
                        tableModel = new RepositoriesModel(repositories, new RepoAccessor((MTUser)accessors.get(0)),
                                saveToPermissions, model);
                } else if (accessorType.equals(MTAccessGroup.class)) {
                        tableModel = new RepositoriesModel(repositories, new RepoAccessor((MTAccessGroup) accessors.get(0)),
                                saveToPermissions, model);
                } else {
                        // Any accessor type other than MTUser and MTAccessGroup lands here and is
                        // cast to MTPermissionGroup.
                        tableModel = new RepositoriesModel(repositories, (MTPermissionGroup) accessors.get(0), saveToPermissions, model);
                }
                // Column settings are applied inside the callback, after setModel, because JTable
                // rebuilds its column model from the new table model and would drop widths and
                // renderers set earlier.
                tableModel.preSelectRepositories(() -> {
                        table.setModel(tableModel);
                        // The checkbox column is capped at 25 pixels, matching the 25-pixel row
                        // height set in the constructor.
                        table.getColumnModel().getColumn(0).setMaxWidth(25);
                        // The header of column 0 becomes a select-all control.
                        table.getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(table.getTableHeader()));
                        table.getColumnModel().getColumn(1).setCellRenderer(new RepositoryRenderer());
                        // attach
                        tableModel.addPropertyChangeListener(emptyListener);
                        // Single selection plus the listener below turns a click anywhere on a row
                        // into a toggle of that row's checkbox.
                        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                                @Override
                                public void valueChanged(ListSelectionEvent e) {
                                        ListSelectionModel lsm = (ListSelectionModel) e.getSource();

                                        // Skips intermediate events while the selection is still
                                        // adjusting, so each change toggles only once.
                                        if (!e.getValueIsAdjusting()) {
                                                if (!lsm.isSelectionEmpty()) {
                                                        // Column 0 holds a Boolean, so equals(false) means
                                                        // the row is unticked and gets ticked, while a
                                                        // ticked row gets unticked; with single selection,
                                                        // getMinSelectionIndex and getSelectedRow name the
                                                        // same row.
                                                        if (table.getModel().getValueAt(lsm.getMinSelectionIndex(), 0).equals(false)) {
                                                                table.getModel().setValueAt(true, table.getSelectedRow(), 0);
                                                        } else {
                                                                table.getModel().setValueAt(false, table.getSelectedRow(), 0);
                                                        }
                                                }
                                        }

                                }
                        });
                        // use the background color for selection to prevent row highlight on selection
                        table.setSelectionBackground(table.getBackground());
                });
        }

        /**
         * Shows each repository title in a 14-point font with a cube icon, creating the icon again
         * for every cell painted.
         */
        private class RepositoryRenderer extends UITableCellRenderer {

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        label.setFont(label.getFont().deriveFont(14f));
                        label.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/object_cube.png")));
                        return label;
                }

        }

        /**
         * Creates the three components and lays them out; the constructor replaces the placeholder
         * model and the English text set here.
         */
        private void initComponents() {

                jScrollPane1 = new JScrollPane();
                table = new JTable();
                description = new JLabel();

                setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

                table.setModel(new javax.swing.table.DefaultTableModel());
                table.setShowHorizontalLines(false);
                table.setShowVerticalLines(false);
                jScrollPane1.setViewportView(table);
                description.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
                description.setText("Select the repositories the selected user(s) should be added to.");

                // No outer insets; the description sits 20 pixels above the scrolling table, each
                // on its own row.
                MigLayout layout = new MigLayout("insets 0");
                getContentPane().setLayout(layout);
                getContentPane().add(description, "gapbottom 20px, wrap");
                getContentPane().add(jScrollPane1, "wrap");
                // Sizes the popup to the content present at this point, before any repositories
                // are loaded.
                pack();

        }

        /**
         * Waits on the given future in the background and hands the list to setRepositories on the
         * event thread.
         */
        private class RepositoriesWorker extends SwingWorker<List<MTRepository>, Integer> {

                private final Future<List<MTRepository>> future;

                public RepositoriesWorker(Future<List<MTRepository>> future) {
                        this.future = future;
                }

                @Override
                protected List<MTRepository> doInBackground() throws Exception {
                        // Blocks a worker thread, not the event thread, until the repository query
                        // ends.
                        return future.get();
                }

                @Override
                protected void done() {
                        try {
                                // get does not block here because doInBackground has finished; an
                                // exception thrown there arrives wrapped in ExecutionException,
                                // and its cause's message is shown before the popup hides.
                                setRepositories(get());
                        } catch (ExecutionException ex) {
                                JOptionPane.showMessageDialog(AddAccessorsDialog.this, String.valueOf(ex.getCause().getMessage()), langBundle.getString("ServerUsersEditor.title"), JOptionPane.ERROR_MESSAGE);
                                setVisible(false);
                        } catch (InterruptedException ex) {
                                // An interruption hides the popup without showing a message.
                                setVisible(false);
                        }
                }

        }

        /**
         * Placeholder model with one read-only cell holding the localized loading text and no
         * header name.
         */
        private static class LoadingModel extends AbstractTableModel {

                private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

                @Override
                public int getRowCount() {
                        return 1;
                }

                @Override
                public int getColumnCount() {
                        return 1;
                }

                @Override
                public String getColumnName(int columnIndex) {
                        return null;
                }

                @Override
                public Class<?> getColumnClass(int columnIndex) {
                        return String.class;
                }

                @Override
                public boolean isCellEditable(int rowIndex, int columnIndex) {
                        return false;
                }

                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                        return langBundle.getString("ServerUsersAddToRepo.loading");
                }
        }

        /**
         * Two-column model: column 0 is a tick per repository and column 1 its title, with rows in
         * the order of the given list. Ticks live in the selected set, keyed by repository, and a
         * change between no ticks and some ticks is published as the empty property.
         */
        private static class RepositoriesModel extends AbstractTableModel {

                /**
                 * Defines the row order; the list is kept by reference, not copied.
                 */
                private final List<MTRepository> repos;
                /**
                 * Ticked repositories, relying on MTRepository equals and hashCode for add, remove
                 * and contains.
                 */
                private final Set<MTRepository> selected = new HashSet<>();
                private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
                /**
                 * Set by the first constructor and compared against each repository's accessors;
                 * null in the permission-group form.
                 */
                private RepoAccessor accessor;
                private final boolean saveToPermissions;
                /**
                 * Set only by the second constructor and compared against each repository's
                 * permission groups.
                 */
                private MTGroup group;
                private final ServerUsersModel model;

                public RepositoriesModel(List<MTRepository> repos, RepoAccessor accessor, boolean saveToPermissions, ServerUsersModel model) {
                        // A null list is rejected here because the row count and the pre-selection
                        // both read it.
                        if (repos == null) {
                                throw new IllegalArgumentException("repos can not be null");
                        }
                        this.model = model;
                        this.repos = repos;
                        this.accessor = accessor;
                        this.saveToPermissions = saveToPermissions;
                }

                /**
                 * Permission-group form: it leaves accessor null, so saveToPermissions has to be
                 * true for the lookup to compare against group.
                 */
                public RepositoriesModel(List<MTRepository> repos, MTPermissionGroup group, boolean saveToPermissions, ServerUsersModel model) {
                        if (repos == null) {
                                throw new IllegalArgumentException("repos can not be null");
                        }
                        this.model = model;
                        this.repos = repos;
                        this.group = group;
                        this.saveToPermissions = saveToPermissions;
                }

                /**
                 * Obtain pre-selected repositories, that is, use the ones the accessor is saved in as pre-selected
                 * @param updateTable update table, after we have all data
                 */
                public void preSelectRepositories(Runnable updateTable) {
                        // Uses one thread per repository so all lookups run at once; Math.max
                        // keeps the pool size at least 1, because a fixed pool of 0 threads is
                        // rejected for an empty list. Example: 5 repositories start 5 threads.
                        ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, repos.size()));
                        // The two branches differ only in what they fetch and compare: accessors
                        // for users and access groups, permission groups otherwise.
                        if (!saveToPermissions) {

                                Map<MTRepository, Future<List<RepoAccessor>>> futures = new HashMap<>();

                                for (MTRepository repo : repos) {
                                        futures.put(repo, executorService.submit(() -> model.getUserStore().getAccessors(repo, true)));
                                }

                                // make collects the results by waiting on each future in turn,
                                // then send applies them; the pool is shut down once all results
                                // are in, or just before a failure is rethrown.
                                WorkChain.start()
                                    .make(() -> {
                                            Map<MTRepository, List<RepoAccessor>> result = new HashMap<>();
                                            futures.forEach((repo, future) -> {
                                                    try {
                                                            result.put(repo, future.get());
                                                    } catch (InterruptedException | ExecutionException e) {
                                                            // not known: shown unticked, OK would take the accessor out
                                                            executorService.shutdown();
                                                            throw new IllegalStateException(e);
                                                    }
                                            });
                                            executorService.shutdown();
                                            return result;
                                    })
                                    .send(result -> {
                                            result.forEach((repo, accessors) -> {
                                                    // Ticks go through setValueAt, so each one fires
                                                    // table and empty events even before the table shows
                                                    // this model. Repositories are found by title, so
                                                    // two with the same title both resolve to the later
                                                    // row.
                                                    if (!accessors.isEmpty() && accessors.contains(accessor)) {
                                                            setValueAt(true, getRowByValue(repo.getTitle()), 0);
                                                    }
                                            });
                                            // Runs only after every repository in the result has
                                            // been checked.
                                            updateTable.run();
                                    })
                                    .done();
                        } else {
                                Map<MTRepository, Future<List<MTPermissionGroup>>> futures = new HashMap<>();

                                for (MTRepository repo : repos) {
                                        futures.put(repo, executorService.submit(() -> model.getUserStore().getPermissionGroups(repo)));
                                }

                                WorkChain.start()
                                    .make(() -> {
                                            Map<MTRepository, List<MTPermissionGroup>> result = new HashMap<>();
                                            futures.forEach((repo, future) -> {
                                                    try {
                                                            result.put(repo, future.get());
                                                    } catch (InterruptedException | ExecutionException e) {
                                                            // not known: shown unticked, OK would take the group out
                                                            executorService.shutdown();
                                                            throw new IllegalStateException(e);
                                                    }
                                            });
                                            executorService.shutdown();
                                            return result;
                                    })
                                    .send(result -> {
                                            result.forEach((repo, permissionGroups) -> {
                                                    // A repository is ticked when its permission groups
                                                    // contain this model's group.
                                                    if (!permissionGroups.isEmpty() && permissionGroups.contains(group)) {
                                                            setValueAt(true, getRowByValue(repo.getTitle()), 0);
                                                    }
                                            });
                                            updateTable.run();
                                    })
                                    .done();
                        }
                }

                /**
                 * Searches from the last row up and returns the first row whose title equals
                 * value, or -1 if none does. Example: titles A, B, A and value A give 2.
                 */
                public int getRowByValue(Object value) {
                        for (int i = getRowCount() -1; i >= 0; i--) {
                                if (Objects.equals(getValueAt(i, 1), value)) {
                                        return i;
                                }
                        }
                        return -1;
                }

                @Override
                public int getRowCount() {
                        return repos.size();
                }

                @Override
                public int getColumnCount() {
                        return 2;
                }

                @Override
                public String getColumnName(int columnIndex) {
                        // Both columns get blank header text; the header of column 0 is later
                        // replaced by the select-all renderer.
                        return " ";
                }

                /**
                 * Boolean in column 0 makes JTable draw and edit that column as checkboxes.
                 */
                @Override
                public Class<?> getColumnClass(int columnIndex) {
                        switch(columnIndex) {
                                case 0:
                                        return Boolean.class;
                                case 1:
                                        return String.class;
                                default:
                                        return Object.class;
                        }
                }

                @Override
                public boolean isCellEditable(int rowIndex, int columnIndex) {
                        // only first column is editable
                        return columnIndex == 0;
                }

                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                        // Column 0 is computed from the selected set, not stored per row.
                        MTRepository row = repos.get(rowIndex);
                        switch(columnIndex) {
                                case 0 :
                                        return isSelected(row);
                                case 1 :
                                        return row.getTitle();
                                default:
                                        return null;
                        }
                }

                @Override
                public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                        // Only column 0 changes anything, so titles in column 1 stay read-only.
                        if (columnIndex == 0) {
                                // keep track if this is a table where all values where unselected
                                boolean oldEmpty = isEmpty();
                                MTRepository repo = repos.get(rowIndex);
                                // The value must be a Boolean; checkbox edits and the row-click
                                // toggle both pass one.
                                boolean checked = (Boolean) aValue;
                                if (checked) {
                                        selected.add(repo);
                                } else {
                                        selected.remove(repo);
                                }
                                // Fires a whole-table change, so every row repaints after a single
                                // tick.
                                fireTableDataChanged();
                                // PropertyChangeSupport drops events whose old and new values are
                                // equal, so listeners hear only the first tick and the last
                                // untick. Example: with nothing ticked, ticking a row sends true
                                // to false, and ticking a second row sends nothing.
                                pcs.firePropertyChange("empty", oldEmpty, isEmpty());
                        }
                }

                public boolean isSelected(MTRepository repo) {
                        return selected.contains(repo);
                }

                public Set<MTRepository> getSelected() {
                        // Returns the live set itself, so later ticks show up in it.
                        return selected;
                }

                public Set<MTRepository> getUnselected() {
                        // Builds a new set on each call from the rows that are not in the selected
                        // set.
                        return repos.stream().filter(r -> ! selected.contains(r)).collect(Collectors.toSet());
                }

                public boolean isEmpty() {
                        return selected.isEmpty();
                }

                public void addPropertyChangeListener(PropertyChangeListener l) {
                        pcs.addPropertyChangeListener(l);
                }

                public void removePropertyChangeListener(PropertyChangeListener l) {
                        pcs.removePropertyChangeListener(l);
                }

        }

        /**
         * Copies each empty event into the dialog's empty field; field initializers run before the
         * constructor body, so this listener exists when setRepositories attaches it.
         */
        private final PropertyChangeListener emptyListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                        if ("empty".equals(evt.getPropertyName())) {
                                empty = (boolean) evt.getNewValue();
                        }
                }
        };

        /**
         * Created in initComponents and used by the constructor right after that call.
         */
        private javax.swing.JLabel description;
        private javax.swing.JScrollPane jScrollPane1;
        private javax.swing.JTable table;

}
