/*
 * Builds a panel for picking which groups and users may access one repository, plus a second
 * picker for permission groups. Construction creates the two holder panels and then places a
 * MultiSelector in each. Both selectors are backed by the inner data sources and viewers, which
 * read the model's user store. Callers then run executeWorkers, whose two background workers load
 * the repository's current accessors and permission groups and, back on the event thread, mark
 * them as preselected. The returned futures let a caller wait until both loads have finished.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.checklist.GroupSelector;
import se.pelrabex.mt.ui.checklist.GroupUserSelector;
import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class GroupUserAccessPanel extends JPanel {
    private final MTStore store;
    private final ServerUsersModel model;
    private final MTRepository repository;
    /**
     * Holds both MTGroup and MTUser items, so its element types are Object and readers must tell
     * them apart with instanceof.
     */
    private MultiSelector<Object, Object> groupUserSelector;
    private MultiSelector<String, MTPermissionGroup> groupSelector;
    private final String groupUserSelectorTitle;
    private final String groupSelectorTitle;
    private JPanel groupUserSelectorPanel;
    private JPanel groupSelectorPanel;

    public GroupUserAccessPanel(MTStore store, ServerUsersModel model, String groupUserSelectorTitle, String groupSelectorTitle, MTRepository repository) {
        super();
        this.store = store;
        this.model = model;
        this.repository = repository;
        this.groupUserSelectorTitle = groupUserSelectorTitle;
        this.groupSelectorTitle = groupSelectorTitle;

        // initComponents must run first because setupSelectors adds into the holder panels it
        // creates; those panels would still be null otherwise.
        initComponents();
        setupSelectors();
    }

    public void setupSelectors() {
        // One group source and one group viewer are shared by both selectors, so groups are listed
        // and drawn the same way in each.
        final var groupData = new GroupDataSource();
        final var groupViewer = new GroupItemViewer();
        final var userData = new UserDataSource();
        final var userViewer = new UserItemViewer();

        groupUserSelector = new MultiSelector<>(
            new GroupUserSelector<>(groupData, groupViewer, userData, userViewer),
            groupUserSelectorTitle,
            new HiDpiIcon(URLS.createURL("icon:t24/object_cube.png"))
        );
        groupUserSelectorPanel.add(groupUserSelector);

        groupSelector = new MultiSelector<>(
            new GroupSelector<>(groupData, groupViewer),
            groupSelectorTitle,
            new HiDpiIcon(URLS.createURL("icon:t24/lock_options.png"))
        );
        groupSelectorPanel.add(groupSelector);
    }

    /**
     * Starts both loads and returns at once without waiting; a caller that needs the loaded data
     * waits on the returned futures.
     */
    public List<Future> executeWorkers() {
        final SwingWorker<Set<RepoAccessor>, Void> accessors = new AccessorsWorker();
        final SwingWorker<Set<MTPermissionGroup>, Void> permissionGroups = new PermGroupsWorker();
        accessors.execute();
        permissionGroups.execute();
        return List.of(accessors, permissionGroups);
    }

    /**
     * Loads the users and groups that already have access to the repository and preselects them in
     * the group-and-user selector.
     */
    private class AccessorsWorker extends SwingWorker<Set<RepoAccessor>, Void> {

        @Override
        protected HashSet<RepoAccessor> doInBackground() throws Exception {
            // The true argument is passed to getAccessors as given. The result goes into a new
            // HashSet, so equal accessors collapse into one.
            return new HashSet<>(model.getUserStore().getAccessors(repository, true));
        }

        @Override
        protected void done() {
            // done runs on the event thread after doInBackground has finished, so get returns at
            // once and the selector is changed on the Swing thread.
            try {
                final Set<RepoAccessor> accessors = get();
                final Set<Object> groupsAndUsers = new HashSet<>();
                accessors.forEach(a -> {
                    // An accessor that is neither a group nor a user is dropped.
                    if (a.isGroup()) {
                        groupsAndUsers.add(a.getGroup());
                    } else if (a.isUser()) {
                        groupsAndUsers.add(a.getUser());
                    }
                });
                // An empty result leaves the selector's current preselection untouched.
                if (!groupsAndUsers.isEmpty()) {
                    groupUserSelector.setPreSelected(groupsAndUsers);
                }
            } catch (ExecutionException ex) {
                // Shows the cause's message in an error dialog; String.valueOf turns a null
                // message into the text null instead of passing null on.
                JOptionPane.showMessageDialog(groupUserSelectorPanel, String.valueOf(ex.getCause().getMessage()), Babel.getInstance().getLanguageBundle().getString("ServerUsersEditor.title"), JOptionPane.ERROR_MESSAGE);
            } catch (InterruptedException ex) {
                // Interruption is rethrown unchecked because done cannot declare checked
                // exceptions.
                throw new RuntimeException("Interrupted", ex);
            }
        }
    }

    private class PermGroupsWorker extends SwingWorker<Set<MTPermissionGroup>, Void> {

        @Override
        protected Set<MTPermissionGroup> doInBackground() throws Exception {
            return new HashSet<>(model.getUserStore().getPermissionGroups(repository));
        }

        @Override
        protected void done() {
            try {
                final Set<MTPermissionGroup> permGroups = get();
                // As with accessors, an empty set leaves the existing preselection in place.
                if (!permGroups.isEmpty()) {
                    groupSelector.setPreSelected(permGroups);
                }

            } catch (ExecutionException ex) {
                // A failed load is only printed to standard error; no dialog is shown and the
                // selector gets no preselection.
                ex.printStackTrace();
            } catch (InterruptedException ex) {
                throw new RuntimeException("Interrupted", ex);
            }
        }
    }

    public MultiSelector<Object, Object> getGroupUserSelector() {
        return groupUserSelector;
    }

    public MultiSelector<String, MTPermissionGroup> getGroupSelector() {
        return groupSelector;
    }

    public JPanel getGroupUserSelectorPanel() {
        return groupUserSelectorPanel;
    }

    public JPanel getGroupSelectorPanel() {
        return groupSelectorPanel;
    }

    private void initComponents() {
        groupUserSelectorPanel = new JPanel();
        groupUserSelectorPanel.setLayout(new BorderLayout());
        // GroupLayout arranges this panel itself: the holder prefers 455 by 498 pixels and may
        // stretch up to Short.MAX_VALUE in both directions.
        GroupLayout groupUserSelectorLayout = new GroupLayout(this);

        setLayout(groupUserSelectorLayout);
        groupUserSelectorLayout.setHorizontalGroup(
            groupUserSelectorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(groupUserSelectorPanel, GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE));
        groupUserSelectorLayout.setVerticalGroup(
            groupUserSelectorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(groupUserSelectorPanel, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE));

        groupSelectorPanel = new JPanel();
        groupSelectorPanel.setLayout(new BorderLayout());
        GroupLayout groupSelectorLayout = new GroupLayout(this);

        setLayout(groupSelectorLayout);
        groupSelectorLayout.setHorizontalGroup(
            groupSelectorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(groupSelectorPanel, GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE));
        groupSelectorLayout.setVerticalGroup(
            groupSelectorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(groupSelectorPanel, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE));
    }

    /**
     * Feeds the checklist with groups, keyed by their UUID strings; every method rereads the user
     * store rather than caching.
     */
    private class GroupDataSource implements UIChecklistDataSource<String, MTGroup> {

        public List<String> loadAllIDs() throws Exception {
            final List<String> ids = new ArrayList<>();
            // Keeps the order in which the store returns groups, so the checklist lists them in
            // that order.
            model.getUserStore().getGroups().forEach(group -> ids.add(group.getUUID()));
            return ids;
        }

        /**
         * Reports every group the store returns as selected.
         */
        public Set<String> loadSelectedIDs() throws Exception {
            return model.getUserStore()
                .getGroups()
                .stream()
                .map(MTGroupHeader::getUUID)
                .collect(Collectors.toSet());
        }

        /**
         * Each call fetches all groups again and keeps the UUIDs of those that filter accepts.
         */
        public Set<String> loadFilteredIDs(String pattern) throws Exception {
            Set<String> ids = new HashSet<>();
            model.getUserStore()
                .getGroups()
                .stream()
                .filter(group -> filter(group, pattern))
                .forEach(group -> ids.add(group.getUUID()));
            return ids;
        }

        /**
         * Case-insensitive substring match on the title: pattern "adm" matches "Site Admins", and
         * an empty pattern matches every group.
         */
        @Override
        public boolean filter(MTGroup group, String pattern) {
            return group.getTitle()
                .toLowerCase()
                .contains(pattern.toLowerCase());
        }

        /**
         * Does one store lookup per ID and keeps the input order, giving exactly one result per
         * ID.
         */
        public List<MTGroup> loadItemsFromIDs(List<String> ids) throws Exception {
            final List<MTGroup> result = new ArrayList<>();
            ids.forEach(id -> result.add(model.getUserStore().getGroup(id)));
            return result;
        }

        @Override
        public String getIDFromItem(MTGroup group) {
            return group.getUUID();
        }
    }

    /**
     * Same contract as the group source, but keyed by user ID and matched on full name; getUsers
     * and getUser are always called with false.
     */
    private class UserDataSource implements UIChecklistDataSource<String, MTUser> {

        public List<String> loadAllIDs() throws Exception {
            final List<String> ids = new ArrayList<>();
            model.getUserStore()
                .getUsers(false)
                .forEach(user -> ids.add(user.getUserId()));
            return ids;
        }

        public Set<String> loadSelectedIDs() throws Exception {
            return model.getUserStore()
                .getUsers(false)
                .stream()
                .map(MTUserHeader::getUserId)
                .collect(Collectors.toSet());
        }

        public Set<String> loadFilteredIDs(String pattern) throws Exception {
            Set<String> ids = new HashSet<>();
            model.getUserStore()
                .getUsers(false)
                .stream()
                .filter(user -> filter(user, pattern))
                .forEach(user -> ids.add(user.getUserId()));
            return ids;
        }

        /**
         * Case-insensitive match on the full name: pattern "SMI" matches any name containing
         * "smi", and an empty pattern matches everyone.
         */
        @Override
        public boolean filter(MTUser user, String pattern) {
            return user.getFullName()
                .toLowerCase()
                .contains(pattern.toLowerCase());
        }

        public List<MTUser> loadItemsFromIDs(List<String> ids) throws Exception {
            final List<MTUser> result = new ArrayList<>();
            ids.forEach(id -> result.add(model.getUserStore().getUser(id, false)));
            return result;
        }

        @Override
        public String getIDFromItem(MTUser user) {
            return user.getUserId();
        }
    }

    /**
     * Draws groups as read-only entries: a fixed users icon, the title, an empty tooltip and
     * description, and no edit or remove actions.
     */
    private class GroupItemViewer implements UIChecklistItemViewer<MTGroup> {

        @Override
        public Icon getIcon(MTGroup group) {
            // A new icon object is built on each call.
            return new HiDpiIcon(URLS.createURL("icon:t24/users.png"));
        }

        @Override
        public String getTitle(MTGroup group) {
            return group.getTitle();
        }

        @Override
        public String getTooltip(MTGroup group) {
            return "";
        }

        @Override
        public String getDescription(MTGroup group) {
            return "";
        }

        @Override
        public boolean isEditable(MTGroup group) {
            return false;
        }

        @Override
        public boolean isRemovable(MTGroup group) {
            return false;
        }
    }

    /**
     * Draws each user with their 24-pixel avatar and full name; these entries also cannot be
     * edited or removed.
     */
    private class UserItemViewer implements UIChecklistItemViewer<MTUser> {
        @Override
        public Icon getIcon(MTUser user) {
            return user.getAvatar24();
        }

        @Override
        public String getTitle(MTUser user) {
            return user.getFullName();
        }

        @Override
        public String getTooltip(MTUser user) {
            // Delegates to getDescription, so the tooltip always matches the description.
            return getDescription(user);
        }

        @Override
        public String getDescription(MTUser user) {
            // Falls back to an empty string when the user has no global ID.
            return user.getGlobalID().orElse("");
        }

        @Override
        public boolean isEditable(MTUser user) {
            return false;
        }

        @Override
        public boolean isRemovable(MTUser item) {
            return false;
        }
    }
}
