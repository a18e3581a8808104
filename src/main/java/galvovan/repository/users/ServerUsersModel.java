/*
 * Exposes the users, groups and repositories of an MTStore as a lazily loaded Swing TreeModel, and
 * performs membership edits against the store. The tree is built from NodeImpl objects. A node
 * with a Loader fetches its children on a background thread the first time a tree asks for them,
 * then adds them on the event dispatch thread and fires insert events to the shared listener list.
 * The root holds server users, server groups and repositories, and each repository node holds an
 * accessors node and a permission groups node. Save, add and remove methods do the store work in a
 * SwingWorker and then patch only tree nodes that have already loaded, so unloaded branches pick
 * up the changes when they load.
 */
package galvovan.repository.users;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.connection.MTServerConnection;

public class ServerUsersModel implements TreeModel {
    /**
     * One listener list shared by the model and every node, so events fired by any node reach all
     * trees registered through addTreeModelListener.
     */
    private final EventListenerList listeners = new EventListenerList();
    private final MTStore store;
    private final ServerUserStore userStore;
    /**
     * Result of the optional user sync started in the constructor, or null when syncUsers is
     * false. The root's loader blocks on it before building children.
     */
    private final Future onLoad;
    private final NodeImpl<StaticNode> root;
    /**
     * Assigned by the root's loader on a background thread and null until the root has loaded,
     * which saveUsers checks before searching it.
     */
    private NodeImpl serverUsersNode;
    private NodeImpl serverGroupsNode;
    /**
     * Also assigned by the root loader. getRepositories and the find methods can only reach
     * repository nodes once it is non-null.
     */
    private NodeImpl<MTRepository> repositoriesNode;
    /**
     * Accessors node per repository, registered when that repository's node loads. saveUsers scans
     * these for accessor nodes that wrap saved users.
     */
    private final Map<MTRepository, NodeImpl> repoAccessNodes;
    /**
     * Permission groups node per repository, registered in the same way as the accessors nodes.
     */
    private final Map<MTRepository, NodeImpl> repoPermGroupNodes;

    /**
     * Read-only view of a tree node, implemented by NodeImpl below.
     */
    public interface Node<T> {

        public boolean isLoading();

        public boolean isLoaded();

        public Node getParent();

        public T getContent();

        public MTRepository getRepository();

        /**
         * Blocks the calling thread until the node's children have been added.
         */
        public void waitUntilLoaded() throws InterruptedException;
    }

    //
    // NODES
    //
    public static enum StaticNode {
        /**
         * Contents of the fixed grouping nodes. A repository node's two children are looked up by
         * the last two values.
         */
        SERVER,
        SERVER_USERS,
        SERVER_GROUPS,
        SERVER_REPOSITORIES,
        REPOSITORY_ACCESSORS,
        REPOSITORY_PERM_GROUPS;
        
    }

    /**
     * onLoad must be assigned before buildRootNode, because the root's loader reads it. With
     * syncUsers the sync starts at once on its own thread, while the tree itself loads only when
     * first queried.
     */
    public ServerUsersModel(MTStore store, boolean syncUsers) {
        this.store = store;
        userStore = new ServerUserStore(store);
        repoAccessNodes = new HashMap<>();
        repoPermGroupNodes = new HashMap<>();
        onLoad = syncUsers ? syncUsersAndGroups() : null;
        root = buildRootNode();
    }

    public MTUser getCurrentUser() {
        return store.getCurrentUser();
    }

    public ServerUserStore getUserStore() {
        return userStore;
    }

    /**
     * Runs on a new single-thread executor. Asking the root for its child count starts its load,
     * and the task then waits for the root and for the repositories node. Loads finish on the
     * event dispatch thread, so waiting on the returned future from that thread would block the
     * thread the load needs.
     */
    public Future<List<MTRepository>> getRepositories() {
        ExecutorService es = Executors.newSingleThreadExecutor();
        Future<List<MTRepository>> future = es.submit(() -> {
            root.getChildCount(); // loading the root makes the repositories node
            // The root loader assigns repositoriesNode and starts its load before returning, so
            // the field is non-null once this wait returns.
            root.waitUntilLoaded();
            repositoriesNode.waitUntilLoaded();
            List<MTRepository> allRepositories = new ArrayList<>();
            for (NodeImpl repoNode : repositoriesNode.getChildren()) {
                allRepositories.add((MTRepository) repoNode.getContent());
            }
            return allRepositories;
        });
        // Shutting down lets the executor's thread end after its single task.
        es.shutdown();
        return future;
    }

    /**
     * Forces the server connection to sync users, then fetches the server's users. If the
     * connection is not an MTServerConnection, the ClassCastException surfaces through the future,
     * and the root loader only logs it.
     */
    public Future syncUsersAndGroups() {
        ExecutorService es = Executors.newSingleThreadExecutor();
        Future<List<MTUser>> future = es.submit(() -> {
            ((MTServerConnection) store.getConnection()).syncUsers();
            return store.getServer().findUsers(false);
        });
        es.shutdown();
        return future;
    }

    /**
     * Saves each user off the event dispatch thread. Then, on that thread, it marks as changed
     * every loaded node showing one of the users, whether the node sits directly under server
     * users or wraps the user as an accessor in any repository's accessors node. If a save fails,
     * the error is rethrown from done and no change events fire.
     */
    public void saveUsers(Collection<MTUser> users) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                for (MTUser user : users) {
                    user.save();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // The root has not loaded yet, so there is no user node to refresh.
                    if (serverUsersNode == null) {
                        return;
                    }
                    // Collected in a set so a node found through more than one search is fired
                    // only once.
                    Set<NodeImpl<MTUser>> changeSet = findUserNodes(serverUsersNode, users);
                    for (NodeImpl node : repoAccessNodes.values()) {
                        changeSet.addAll(findUserNodes(node, users));
                    }
                    for (NodeImpl<MTUser> node : changeSet) {
                        node.fireChanged();
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Scans only the direct children of a loaded parent, and an unloaded parent yields an empty
     * set without starting a load. A child matches when its content is one of the users, or when
     * it is a user RepoAccessor whose user is one of them.
     */
    private Set<NodeImpl<MTUser>> findUserNodes(NodeImpl parent, Collection<MTUser> users) {
        Set<NodeImpl<MTUser>> result = new HashSet<>();
        if (parent.isLoaded()) {
            for (NodeImpl child : (List<NodeImpl>) parent.children) {
                if (users.contains(child.getContent())) {
                    result.add(child);
                }
                if (child.getContent() instanceof RepoAccessor) {
                    RepoAccessor acc = (RepoAccessor) child.getContent();
                    if (acc.isUser() && users.contains(acc.getUser())) {
                        result.add(child);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Wraps the user as a RepoAccessor and inserts it in natural order, which requires
     * RepoAccessor to be Comparable. The node inherits the parent's repository, as loaded accessor
     * nodes do.
     */
    private void insertUser(NodeImpl parent, MTUser user) {
        NodeImpl node = new NodeImpl(ServerUsersModel.this, listeners, parent, new RepoAccessor(user));
        node.setRepository(parent.getRepository());
        parent.insertSorted(node, Comparator.naturalOrder());
    }

    /**
     * Same as insertUser, for an access group.
     */
    private void insertAccessGroup(NodeImpl parent, MTAccessGroup group) {
        NodeImpl node = new NodeImpl(ServerUsersModel.this, listeners, parent, new RepoAccessor(group));
        node.setRepository(parent.getRepository());
        parent.insertSorted(node, Comparator.naturalOrder());
    }

    /**
     * Saves each access group in the background. Unlike saveUsers it fires no tree events, and a
     * failure is rethrown on the event dispatch thread.
     */
    public void saveAccessGroups(Collection<MTAccessGroup> groups) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                for (MTAccessGroup group : groups) {
                    group.save();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Orders permission groups by title, ignoring case. For example, inserting "beta" among
     * "Alpha" and "Gamma" places it at index 1.
     */
    private void insertPermissionGroup(NodeImpl parent, MTPermissionGroup group) {
        NodeImpl node = new NodeImpl(ServerUsersModel.this, listeners, parent, group);
        node.setRepository(parent.getRepository());
        parent.insertSorted(node, (Comparator<MTPermissionGroup>) (a, b) -> {
            return a.getTitle().compareToIgnoreCase(b.getTitle());
        });
    }

    /**
     * Same pattern as saveAccessGroups, for permission groups, and also without tree events.
     */
    public void savePermissionGroup(Collection<MTPermissionGroup> groups) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                for (MTPermissionGroup group : groups) {
                    group.save();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Passes the group and progress callback straight to the user store.
     */
    public void updateContentPermissions(MTPermissionGroup group, Consumer<Integer> progress) {
        userStore.updateContentPermissions(group, progress);
    }

    /**
     * Adds users to the repository and returns a future that completes on the event dispatch
     * thread once the store and, if loaded, the accessors node are updated. Users already shown in
     * a loaded accessors node are dropped up front; if that leaves none, the future completes at
     * once with no background work. For example, given a, b and c where a already has a node, only
     * b and c reach the worker.
     */
    public CompletableFuture<Void> addUsers(MTRepository repository, Collection<MTUser> users) {
        Set<MTUser> toAdd = new HashSet<>();
        final NodeImpl parent = findAccessorsNode(repository);
        CompletableFuture<Void> future = new CompletableFuture<>();
        for (MTUser user : users) {
            // getChild returns null when the accessors node is absent or not loaded, so in that
            // case every user is kept.
            if (parent != null && parent.getChild(user) != null) {
                // Already exists.
                continue;
            }
            toAdd.add(user);
        }
        if (!toAdd.isEmpty()) {
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // Drops users who are already members so their existing privileges are not
                    // touched. Because toAdd is changed here, done inserts only users that were
                    // actually added; with b already a member, only c is added and given the
                    // default privileges.
                    toAdd.removeAll(repository.findUsers()); // members keep their privileges
                    for (MTUser user : toAdd) {
                        repository.addUser(user);
                        MTUserHeader.RepositoryPrivilege.getDefault().forEach(priv
                                -> user.addPrivilege(repository, priv)
                        );
                    }
                    // A single save for the whole batch, after all users and privileges are set.
                    repository.save();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        if (parent != null && parent.isLoaded()) {
                            for (MTUser user : toAdd) {
                                // Skips users that already have a node, so no duplicate node is
                                // inserted.
                                if (parent.getChild(user) == null) {
                                    insertUser(parent, user);
                                }
                            }
                        }
                        future.complete(null);
                    } catch (InterruptedException | ExecutionException ex) {
                        // The future fails first so waiting callers see the error, and the
                        // exception is then rethrown on the event dispatch thread.
                        future.completeExceptionally(ex);
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        } else {
            future.complete(null);
        }
        return future;
    }

    /**
     * Unlike addUsers, always starts a worker, even for an empty collection, and saves the
     * repository afterwards. Nodes are removed only from a loaded accessors node, and users
     * without a node are skipped.
     */
    public CompletableFuture<Void> removeUsers(MTRepository repository, Collection<MTUser> users) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        new SwingWorker() {
            @Override
            protected Void doInBackground() throws Exception {
                for (MTUser user : users) {
                    repository.removeUser(user);
                }
                repository.save();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    NodeImpl parent = findAccessorsNode(repository);
                    if (parent != null && parent.isLoaded()) {
                        for (MTUser user : users) {
                            NodeImpl node = parent.getChild(user);
                            if (node != null) {
                                node.remove();
                            }
                        }
                    }
                    future.complete(null);
                } catch (InterruptedException | ExecutionException ex) {
                    future.completeExceptionally(ex);
                    throw new RuntimeException(ex);
                }
            }

        }.execute();
        return future;
    }

    /**
     * Makes the repository's users match the collection. Current members not in it are removed
     * first, and only after that succeeds is the whole collection passed to addUsers, which skips
     * those already present. repository.findUsers() runs on the caller's thread, and the method
     * returns before either step finishes.
     */
    public void setUsers(MTRepository repository, Collection<MTUser> users) {
        CompletableFuture<Void> future = removeUsers(repository, repository.findUsers().stream().filter(u -> !users.contains(u)).toList());
        future.handle((value, ex) -> {
            if (ex == null) {
                addUsers(repository, users);
            } else {
                // The failure is rethrown from a later event dispatch thread task, so it reaches
                // that thread instead of ending inside the future chain.
                SwingUtilities.invokeLater(() -> {
                    throw new RuntimeException(ex);
                });
            }
            return null;
        });
    }

    /**
     * Creates and saves an access group in the repository for each group not already shown in a
     * loaded accessors node, then inserts the created access groups there. If no group is left,
     * the future completes at once.
     */
    public CompletableFuture<Void> addGroups(MTRepository repository, Collection<MTGroup> groups) {
        Set<MTGroup> toAdd = new HashSet<>();
        final NodeImpl parent = findAccessorsNode(repository);
        CompletableFuture<Void> future = new CompletableFuture<>();
        for (MTGroup group : groups) {
            if (parent != null && parent.getChild(group) != null) {
                // Already exists.
                continue;
            }
            toAdd.add(group);
        }
        if (!toAdd.isEmpty()) {
            new SwingWorker<List<MTAccessGroup>, Void>() {

                @Override
                protected List<MTAccessGroup> doInBackground() throws Exception {
                    List<MTAccessGroup> result = new ArrayList<>();
                    for (MTGroup group : toAdd) {
                        // Each access group is saved as soon as it is created, so a failure
                        // partway through leaves the earlier ones stored.
                        MTAccessGroup accessGroup = repository.createAccessGroup(group);
                        result.add(accessGroup);
                        accessGroup.save();
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        List<MTAccessGroup> accessGroups = get();
                        if (parent != null && parent.isLoaded()) {
                            for (MTAccessGroup accessGroup : accessGroups) {
                                // The lookup uses the created access group, which getChild matches
                                // against children whose content is a group RepoAccessor.
                                if (parent.getChild(accessGroup) == null) {
                                    insertAccessGroup(parent, accessGroup);
                                }
                            }
                        }
                        future.complete(null);
                    } catch (InterruptedException | ExecutionException ex) {
                        future.completeExceptionally(ex);
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        } else {
            future.complete(null);
        }
        return future;
    }

    /**
     * Removes each access group through its own remove call, with no repository save step, unlike
     * removeUsers. It then removes their nodes from a loaded accessors node.
     */
    public CompletableFuture<Void> removeGroups(MTRepository repository, Collection<MTAccessGroup> groups) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        new SwingWorker() {
            @Override
            protected Void doInBackground() throws Exception {
                for (MTAccessGroup accessGroup : groups) {
                    accessGroup.remove();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    NodeImpl parent = findAccessorsNode(repository);
                    if (parent != null && parent.isLoaded()) {
                        for (MTAccessGroup group : groups) {
                            NodeImpl node = parent.getChild(group);
                            if (node != null) {
                                node.remove();
                            }
                        }
                    }
                    future.complete(null);
                } catch (InterruptedException | ExecutionException ex) {
                    future.completeExceptionally(ex);
                    throw new RuntimeException(ex);
                }
            }

        }.execute();
        return future;
    }

    /**
     * Removes the repository's current access groups that groups does not contain, then, on
     * success, adds groups. addGroups skips groups already shown in a loaded accessors node.
     */
    public void setGroups(MTRepository repository, Collection<MTGroup> groups) {
        CompletableFuture<Void> future = removeGroups(repository, repository.findAccessGroups().stream().filter(g -> !groups.contains(g)).toList());
        future.handle((value, ex) -> {
            if (ex == null) {
                addGroups(repository, groups);
            } else {
                SwingUtilities.invokeLater(() -> {
                    throw new RuntimeException(ex);
                });
            }
            return null;
        });
    }

    /**
     * Same flow as addGroups, but creates permission groups and updates the repository's
     * permission groups node.
     */
    public CompletableFuture<Void> addPermissionGroups(MTRepository repository, Collection<MTGroup> groups) {
        Set<MTGroup> toAdd = new HashSet<>();
        final NodeImpl parent = findPermGroupsNode(repository);
        CompletableFuture<Void> future = new CompletableFuture<>();
        for (MTGroup group : groups) {
            if (parent != null && parent.getChild(group) != null) {
                // Already exists.
                continue;
            }
            toAdd.add(group);
        }
        if (!toAdd.isEmpty()) {
            new SwingWorker<List<MTPermissionGroup>, Void>() {

                @Override
                protected List<MTPermissionGroup> doInBackground() throws Exception {
                    List<MTPermissionGroup> result = new ArrayList<>();
                    for (MTGroup group : toAdd) {
                        // Like access groups, each permission group is saved right after it is
                        // created.
                        MTPermissionGroup permGroup = repository.createPermissionGroup(group);
                        result.add(permGroup);
                        permGroup.save();
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        List<MTPermissionGroup> permGroups = get();
                        if (parent != null && parent.isLoaded()) {
                            for (MTPermissionGroup permGroup : permGroups) {
                                if (parent.getChild(permGroup) == null) {
                                    insertPermissionGroup(parent, permGroup);
                                }
                            }
                        }
                        future.complete(null);
                    } catch (InterruptedException | ExecutionException ex) {
                        future.completeExceptionally(ex);
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        } else {
            future.complete(null);
        }
        return future;
    }

    /**
     * Removes each permission group through its own remove call, then drops its node from a loaded
     * permission groups node.
     */
    public CompletableFuture<Void> removePermGroups(MTRepository repository, Collection<MTPermissionGroup> groups) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        new SwingWorker() {
            @Override
            protected Void doInBackground() throws Exception {
                for (MTPermissionGroup permGroup : groups) {
                    permGroup.remove();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    NodeImpl parent = findPermGroupsNode(repository);
                    if (parent != null && parent.isLoaded()) {
                        for (MTPermissionGroup group : groups) {
                            NodeImpl node = parent.getChild(group);
                            if (node != null) {
                                node.remove();
                            }
                        }
                    }
                    future.complete(null);
                } catch (InterruptedException | ExecutionException ex) {
                    future.completeExceptionally(ex);
                    throw new RuntimeException(ex);
                }
            }

        }.execute();
        return future;
    }

    /**
     * Removes the repository's permission groups that groups does not contain, then, on success,
     * adds groups through addPermissionGroups.
     */
    public void setPermissionGroups(MTRepository repository, Collection<MTGroup> groups) {
        CompletableFuture<Void> future = removePermGroups(repository, repository.findPermissionGroups().stream().filter(g -> !groups.contains(g)).toList());
        future.handle((value, ex) -> {
            if (ex == null) {
                addPermissionGroups(repository, groups);
            } else {
                SwingUtilities.invokeLater(() -> {
                    throw new RuntimeException(ex);
                });
            }
            return null;
        });
    }

    //
    // Navigation
    //
    private NodeImpl findRepositoryNode(MTRepository repository) {
        // Returns null until the root has loaded, and getChild also gives null while the
        // repositories node itself is unloaded.
        return repositoriesNode == null ? null : repositoriesNode.getChild(repository);
    }

    /**
     * Both lookups go only through loaded nodes, so null means the node is absent or not yet
     * loaded. Callers then update only the store.
     */
    private NodeImpl findAccessorsNode(MTRepository repository) {
        NodeImpl repoNode = findRepositoryNode(repository);
        return repoNode == null ? null : repoNode.getChild(StaticNode.REPOSITORY_ACCESSORS);
    }

    private NodeImpl findPermGroupsNode(MTRepository repository) {
        NodeImpl repoNode = findRepositoryNode(repository);
        return repoNode == null ? null : repoNode.getChild(StaticNode.REPOSITORY_PERM_GROUPS);
    }

    //
    // Tree construction
    //
    private NodeImpl<StaticNode> buildRootNode() {
        // The loader runs on a background thread. It first waits for the optional user sync, and
        // on failure it logs and continues, so the tree still loads with whatever the store holds.
        return new NodeImpl<>(ServerUsersModel.this, listeners, null, StaticNode.SERVER,
                new NodeImpl.Loader() {
            @Override
            public List<NodeImpl> load(NodeImpl parent) {
                if (onLoad != null) {
                    try {
                        onLoad.get();
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to load server users model.", ex);
                    }
                }
                serverUsersNode = buildServerUsersNode(parent);
                serverGroupsNode = buildServerGroupsNode(parent);
                repositoriesNode = buildRepositoriesNode(parent);
                // Starts the repositories load right away rather than waiting for a tree to expand
                // it, so getRepositories and the find methods can reach repository nodes.
                repositoriesNode.load();
                // The order of this list sets the displayed order: users, groups, then
                // repositories.
                return Arrays.asList(serverUsersNode, serverGroupsNode, repositoriesNode);
            }
        });
    }

    /**
     * Lists only enabled users from the user store. Disabled users never get a node here.
     */
    private NodeImpl buildServerUsersNode(NodeImpl parent) {
        return new NodeImpl(ServerUsersModel.this, listeners, parent, StaticNode.SERVER_USERS,
                (parentNode) -> {
                    List<NodeImpl> userNodes = new ArrayList<>();
                    for (MTUser user : userStore.getUsers(true)) {
                        if (!user.isEnabled()) {
                            continue;
                        }
                        userNodes.add(buildUserNode(parentNode, user));
                    }
                    return userNodes;
                });
    }

    /**
     * Every group from the user store becomes a leaf node, with no filtering.
     */
    private NodeImpl buildServerGroupsNode(NodeImpl parent) {
        return new NodeImpl(ServerUsersModel.this, listeners, parent, StaticNode.SERVER_GROUPS,
                (parentNode) -> {
                    List<NodeImpl> groupNodes = new ArrayList<>();
                    for (MTGroup group : userStore.getGroups()) {
                        groupNodes.add(buildGroupNode(parentNode, group));
                    }
                    return groupNodes;
                });
    }

    /**
     * Leaf node without a loader, so it counts as loaded from the start.
     */
    private NodeImpl buildUserNode(NodeImpl parent, MTUser user) {
        return new NodeImpl<>(ServerUsersModel.this, listeners, parent, user);
    }

    private NodeImpl buildGroupNode(NodeImpl parent, MTGroup group) {
        return new NodeImpl<>(ServerUsersModel.this, listeners, parent, group);
    }

    /**
     * One lazily loaded node per repository from the user store.
     */
    private NodeImpl buildRepositoriesNode(NodeImpl parent) {
        return new NodeImpl(ServerUsersModel.this, listeners, parent, StaticNode.SERVER_REPOSITORIES,
                (parentNode) -> {
                    List<NodeImpl> repoNodes = new ArrayList<>();
                    for (MTRepository repo : userStore.getRepositories()) {
                        repoNodes.add(buildRepositoryNode(parentNode, repo));
                    }
                    return repoNodes;
                });
    }

    /**
     * A repository node loads its two fixed children, accessors then permission groups. It records
     * its repository so descendants can inherit it.
     */
    private NodeImpl buildRepositoryNode(NodeImpl parent, MTRepository repo) {
        NodeImpl node = new NodeImpl<>(ServerUsersModel.this, listeners, parent, repo,
                (parentNode) -> Arrays.asList(
                        buildAccessorsNode(parentNode, repo),
                        buildPermGroupsNode(parentNode, repo)
                )
        );
        node.setRepository(repo);
        return node;
    }

    /**
     * Registration in repoAccessNodes happens when this node is built, which is when its
     * repository node loads and before the accessors themselves load. The loader keeps every group
     * accessor but only enabled users; for example, an accessor for a disabled user is skipped.
     */
    private NodeImpl buildAccessorsNode(NodeImpl parent, MTRepository repo) {
        NodeImpl node = new NodeImpl<>(ServerUsersModel.this, listeners, parent, StaticNode.REPOSITORY_ACCESSORS,
                (parentNode) -> {
                    List<NodeImpl> accessorNodes = new ArrayList<>();
                    for (RepoAccessor accessor : userStore.getAccessors(repo, true)) {
                        if (!accessor.isGroup() && !accessor.getUser().isEnabled()) {
                            continue;
                        }
                        NodeImpl accessorNode = buildAccessorNode(parentNode, accessor);
                        accessorNode.setRepository(repo);
                        accessorNodes.add(accessorNode);
                    }
                    return accessorNodes;
                });
        node.setRepository(repo);
        repoAccessNodes.put(repo, node);
        return node;
    }

    private NodeImpl buildAccessorNode(NodeImpl parent, RepoAccessor accessor) {
        NodeImpl node = new NodeImpl<>(ServerUsersModel.this, listeners, parent, accessor);
        node.setRepository(parent.getRepository());
        return node;
    }

    /**
     * Built and registered like the accessors node, and lists every permission group the user
     * store returns for the repository.
     */
    private NodeImpl buildPermGroupsNode(NodeImpl parent, MTRepository repo) {
        NodeImpl node = new NodeImpl<>(ServerUsersModel.this, listeners, parent, StaticNode.REPOSITORY_PERM_GROUPS,
                (parentNode) -> {
                    List<NodeImpl> groupNodes = new ArrayList<>();
                    for (MTPermissionGroup group : userStore.getPermissionGroups(repo)) {
                        NodeImpl groupNode = buildPermGroupNode(parentNode, group);
                        groupNode.setRepository(repo);
                        groupNodes.add(groupNode);
                    }
                    return groupNodes;
                });
        node.setRepository(repo);
        repoPermGroupNodes.put(repo, node);
        return node;
    }

    private NodeImpl buildPermGroupNode(NodeImpl parent, MTPermissionGroup group) {
        NodeImpl node = new NodeImpl<>(ServerUsersModel.this, listeners, parent, group);
        node.setRepository(parent.getRepository());
        return node;
    }

    //
    // Implementation of TreeModel
    //
    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public int getChildCount(Object parent) {
        // Asking for the count starts the load of an unloaded node and returns 0 until that load
        // finishes. The children then arrive through a treeNodesInserted event.
        return ((NodeImpl) parent).getChildCount();
    }

    @Override
    public Object getChild(Object parent, int index) {
        // getChildren starts a load in the same way getChildCount does.
        return ((NodeImpl) parent).getChildren().get(index);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Returns -1 when child is not among parent's current children.
        return ((NodeImpl) parent).getChildren().indexOf(child);
    }

    @Override
    public boolean isLeaf(Object node) {
        // Nodes with a loader report as non-leaves until loaded, so the tree shows an expand
        // handle and asks for their children.
        return ((NodeImpl) node).isLeaf();
    }

    /**
     * Edits made in a tree are discarded; changes go through the save, add and remove methods.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Ignore.
    }

    /**
     * Tree node holding content plus an optional Loader. Its children are guarded by synchronizing
     * on the children list, which is also the monitor that waitUntilLoaded waits on.
     */
    private static final class NodeImpl<T> implements Node<T> {

        public static interface Loader {
            /**
             * Called on a background thread with the node being loaded. The returned nodes become
             * its children in that order.
             */
            List<NodeImpl> load(NodeImpl parent);
        }

        /**
         * Each node has its own cached pool, used only by load to run the loader.
         */
        private final ExecutorService exec = Executors.newCachedThreadPool();
        private final ServerUsersModel model;
        private final EventListenerList listeners;
        private final T content;
        private final Loader loader;
        private final NodeImpl parent;
        private final List<NodeImpl> children = new ArrayList<>();
        /**
         * loading is set when a load starts and cleared, with loaded set, when it completes.
         * isLoaded and isLoading read both under the children lock.
         */
        private boolean loaded = false;
        private boolean loading = false;
        // META-DATA
        private MTRepository repository;
        private MTAccessGroup group;
        //
        // IMPLEMENTATION
        //

        public NodeImpl(ServerUsersModel model, EventListenerList listeners, NodeImpl parent, T content) {
            this(model, listeners, parent, content, null);
        }

        public NodeImpl(ServerUsersModel model, EventListenerList listeners, NodeImpl parent, T content, Loader loader) {
            this.model = model;
            this.listeners = listeners;
            this.parent = parent;
            this.content = content;
            this.loader = loader;
            // A node without a loader has nothing to fetch, so it starts as loaded with no
            // children until insertSorted adds some.
            if (loader == null) {
                loaded = true;
            }
        }

        @Override
        public MTRepository getRepository() {
            return repository;
        }

        public void setRepository(MTRepository repository) {
            this.repository = repository;
        }

        @Override
        public Node getParent() {
            return parent;
        }

        /**
         * After loading, a node with a loader is a leaf only if it received no children.
         */
        public boolean isLeaf() {
            if (loader == null) {
                return children.isEmpty();
            }
            return isLoaded() ? children.isEmpty() : false;
        }

        public List<NodeImpl> getChildren() {
            synchronized (children) {
                // Taking the children lock means two threads asking at once start only one load.
                if (!isLoaded() && !isLoading()) {
                    load();
                }
                // Unmodifiable view of the live list, so later inserts and removals show through
                // it.
                return Collections.unmodifiableList(children);
            }
        }

        public int getChildCount() {
            synchronized (children) {
                if (!isLoaded() && !isLoading()) {
                    load();
                }
                return children.size();
            }
        }

        /**
         * Unlike getChildren, this never starts a load and takes no lock, and an unloaded node
         * always answers null. Besides plain equality, an MTUser or MTAccessGroup matches a
         * RepoAccessor child that wraps it, so callers can find accessor nodes by the underlying
         * user or group.
         */
        public NodeImpl getChild(Object content) {
            if (loaded) {
                for (NodeImpl child : children) {
                    Object childContent = child.getContent();

                    // content.equals is called first, so content must be non-null.
                    if (content.equals(child.getContent())) {
                        return child;
                    } else if (content instanceof MTUser && childContent instanceof RepoAccessor) {
                        RepoAccessor acc = (RepoAccessor) childContent;
                        if (acc.isUser() && acc.getUser().equals(content)) {
                            return child;
                        }
                    } else if (content instanceof MTAccessGroup && childContent instanceof RepoAccessor) {
                        RepoAccessor acc = (RepoAccessor) childContent;
                        if (acc.isGroup() && acc.getGroup().equals(content)) {
                            return child;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public T getContent() {
            return content;
        }

        @Override
        public boolean isLoaded() {
            synchronized (children) {
                return loaded;
            }
        }

        @Override
        public boolean isLoading() {
            synchronized (children) {
                return loading;
            }
        }

        @Override
        public void waitUntilLoaded() throws InterruptedException {
            synchronized (children) {
                if (isLoaded()) {
                    return;
                }
                children.wait();
            }
        }

        /**
         * The root has no parent index, so it reports a change with a null path. Any other node
         * reports its own index under its parent's path.
         */
        public void fireChanged() {
            if (parent == null) {
                TreeModelEvent evt = new TreeModelEvent(model, (TreePath) null);
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesChanged(evt);
                }
            } else {
                synchronized (parent.children) {
                    int index = parent.children.indexOf(this);
                    TreeModelEvent evt = new TreeModelEvent(model, parent.getPath(), new int[]{index}, new Object[]{this});
                    for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                        l.treeNodesChanged(evt);
                    }
                }
            }
        }

        /**
         * Same as remove but without its checks. If the node is missing from its parent, indexOf
         * gives -1 and List.remove throws IndexOutOfBoundsException.
         */
        public void removeFromParent() {
            if (parent != null) {
                synchronized (parent.children) {
                    int index = parent.children.indexOf(this);
                    parent.children.remove(index);
                    TreeModelEvent evt = new TreeModelEvent(model, parent.getPath(), new int[]{index}, new Object[]{this});
                    for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                        l.treeNodesRemoved(evt);
                    }
                }
            }
        }

        /**
         * Scans linearly to the first child the new one does not sort after, so equal contents go
         * before existing equal ones. For example, comparing by title, inserting "Beta" into
         * "alpha" and "delta" stops at index 1. comp is applied to node contents, not nodes. No
         * lock is taken here; the callers in this class run it from done on the event dispatch
         * thread.
         */
        public void insertSorted(NodeImpl child, Comparator comp) {
            int index = 0;
            while (index < children.size() &&
                    comp.compare(child.getContent(), children.get(index).getContent()) > 0) {
                index += 1;
            }
            children.add(index, child);
            TreeModelEvent evt = new TreeModelEvent(model, getPath(), new int[]{index}, new Object[]{child});
            for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                l.treeNodesInserted(evt);
            }
        }

        /**
         * Refuses the root and any node whose parent has not loaded, then removes the node and
         * reports its old index.
         */
        public void remove() {
            if (parent == null) {
                throw new IllegalStateException("Cannot remove the root");
            }
            if (!parent.isLoaded()) {
                throw new IllegalStateException("Parent is not loaded");
            }
            synchronized (parent.children) {
                int index = parent.children.indexOf(this);
                parent.children.remove(index);
                TreeModelEvent evt = new TreeModelEvent(model, parent.getPath(), new int[]{index}, new Object[]{this});
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesRemoved(evt);
                }
            }
        }

        /**
         * Walks parent links up to the root, prepending each node, so the path runs root first as
         * TreePath expects.
         */
        private TreePath getPath() {
            // Assemble the path to root.
            List<NodeImpl> nodes = new ArrayList<>();
            NodeImpl current = this;
            while (current != null) {
                nodes.add(0, current);
                current = current.parent;
            }
            return new TreePath(nodes.toArray());
        }

        /**
         * loading is set before the work is queued, so later calls from getChildren and
         * getChildCount do not start a second load. A SwingWorker is a Runnable, so the pool
         * thread runs doInBackground and done is then queued on the event dispatch thread.
         */
        private void load() {
            loading = true;
            exec.submit(new SwingWorker<List<NodeImpl>, Void>() {
                @Override
                protected List<NodeImpl> doInBackground() throws Exception {
                    return loader.load(NodeImpl.this);
                }

                @Override
                protected void done() {
                    try {
                        // If the loader fails, the node stays marked as loading and never loads,
                        // and the error is rethrown on the event dispatch thread.
                        loadCompleted(get());
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });
        }

        /**
         * Runs on the event dispatch thread. Every child is reported as inserted at indices 0 to
         * n-1, for example [0, 1, 2] for three children, which matches the new children when the
         * list was empty before the load.
         */
        private void loadCompleted(List<NodeImpl> result) {
            synchronized (children) {
                loading = false;
                loaded = true;
                children.addAll(result);
                int[] childIndices = new int[children.size()];
                for (int i = 0; i < children.size(); i++) {
                    childIndices[i] = i;
                }
                TreeModelEvent evt = new TreeModelEvent(model, getPath(), childIndices, children.toArray());
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesInserted(evt);
                }
                // Wakes every thread blocked in waitUntilLoaded, under the same lock they wait on.
                children.notifyAll();
            }
            // Outside the lock, the node also reports itself as changed so a tree can redraw it,
            // for instance after its isLeaf answer has changed.
            fireChanged();
        }
    }
}
