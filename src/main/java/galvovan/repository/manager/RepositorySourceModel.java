/*
 * Exposes one database's folders and repositories as a Swing TreeModel. reload runs load through a
 * WorkChain, then swaps in the new root and tells tree listeners the whole structure changed. load
 * rebuilds the tree from the server's folders and repositories, or builds a flat list under the
 * root when folders are hidden. The create, rename and remove methods write through the server or
 * the repository directly and do not reload the tree. The repository ones notify
 * RepositorySourceModelListeners later, on the EDT. The subclass's openDatabase opens the database
 * once, lazily.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.store.DatabaseConnection;
import se.pelrabex.mt.store.Folder;
import se.pelrabex.mt.store.MTRepositoryImpl;
import se.pelrabex.mt.store.MTServerImpl;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * The folders and repositories of one database, as a tree (or, with folders hidden, a flat list of repositories).
 * The changing methods write the database on the calling thread; reload() reads it again off the EDT.
 */
public abstract class RepositorySourceModel implements TreeModel {

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private static final Logger LOG = Logger.getLogger(RepositorySourceModel.class.getName());

	private final MTStore store;
	private final UIProgressBar progress;
	private final Shell shell;
	/**
	 * Copy-on-write lists let listeners be added or removed while events are being delivered.
	 */
	private final List<TreeModelListener> treeListeners = new CopyOnWriteArrayList<>();
	private final List<RepositorySourceModelListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Opened on the first getDatabase call and kept afterwards; guarded by this object's lock.
	 */
	private DatabaseConnection database;
	/**
	 * Volatile because reload's callback replaces it while readers may run on other threads; an
	 * empty root stands until the first load finishes.
	 */
	private volatile Node root = new Node(null, null, null);
	private volatile Throwable loadError;
	/**
	 * Read only by load, so a change takes effect at the next reload.
	 */
	private volatile boolean showFolders = true;

	protected RepositorySourceModel(MTStore store, UIProgressBar progress, Shell shell) {
		this.store = store;
		this.progress = progress;
		this.shell = shell;
	}

	/** Opens the database; called the first time it is needed. */
	protected abstract DatabaseConnection openDatabase();

	synchronized DatabaseConnection getDatabase() {
		if (database == null) {
			// Synchronized so concurrent first calls open only one database.
			database = openDatabase();
		}
		return database;
	}

	public MTStore getStore() {
		return store;
	}

	public Shell getShell() {
		return shell;
	}

	UIProgressBar getProgress() {
		return progress;
	}

	public Node getRootNode() {
		return root;
	}

	/** The error of the last reload, null if it succeeded. */
	Throwable getLoadError() {
		return loadError;
	}

	boolean isShowFolders() {
		return showFolders;
	}

	void setShowFolders(boolean showFolders) {
		this.showFolders = showFolders;
	}

	public List<MTRepositoryConnection> getAllRepositories() {
		List<MTRepositoryConnection> connections = new ArrayList<>();
		// Walks the current tree, so the result reflects the last reload rather than the database.
		getRepositoryNodes(root).forEach(node -> connections.add(node.connection));
		return connections;
	}

	List<Node> getRepositoryNodes(Node parent) {
		List<Node> nodes = new ArrayList<>();
		// Recurses into folders, collecting repository nodes depth-first in tree order; folder
		// nodes themselves are left out.
		for (Node child : parent.children) {
			if (child.repository != null) {
				nodes.add(child);
			} else {
				nodes.addAll(getRepositoryNodes(child));
			}
		}
		return nodes;
	}

	public String loadConfigurationContent(String configurationUUID) {
		return MTRepositoryImpl.loadConfigurationContent(configurationUUID);
	}

	public CreateRepositoryResult createRepository(Node parentNode, String name, boolean template, String configurationContent) {
		MTRepositoryImpl repository = getDatabase().getMTServer().createRepository(name, configurationContent);
		// getFolderID gives null for the root node.
		repository.setFolderID(parentNode.getFolderID());
		repository.setTemplate(template);
		// The new repository is connected at once, but the tree shows it only after a reload.
		return new CreateRepositoryResult(getDatabase().connectTo(repository));
	}

	void createFolder(Node parentNode, String title) {
		getDatabase().getMTServer().createFolder(title, parentNode.getFolderID());
	}

	void renameFolder(Node folderNode, String title) {
		getDatabase().getMTServer().renameFolder(folderNode.folder.id(), title);
	}

	void removeFolder(Node folderNode) {
		getDatabase().getMTServer().removeFolder(folderNode.folder.id());
	}

	void renameRepository(Node node, String title) {
		node.repository.setTitle(title);
		// Listeners receive the event later on the EDT, after the title has already been written.
		fire(RepositorySourceModelListener::repositoryRenamed, node, node.repository.getTitle(), title);
	}

	void setTemplate(Node node, boolean template) {
		node.repository.setTemplate(template);
		fire(RepositorySourceModelListener::repositoryConverted, node, null, null);
	}

	void removeRepository(Node node) {
		node.repository.remove();
		// The node stays in the tree until the next reload; listeners hear of the removal on the
		// EDT.
		fire(RepositorySourceModelListener::repositoryRemoved, node, null, null);
	}

	/** Reads the folders and repositories again off the EDT, then fires treeStructureChanged on it (also when reading failed). */
	public void reload() {
		// The callback gets either the loaded node or an error. A failed load still replaces the
		// tree with an empty root, so the view drops stale entries and can read getLoadError.
		WorkChain.<Node>start().make(this::load).send((node, error) -> {
			error.ifPresent(ex -> LOG.log(Level.WARNING, "Could not load the repositories.", ex));
			loadError = error.orElse(null);
			// The root is swapped before the event fires, so listeners read the new tree.
			root = node != null ? node : new Node(null, null, null);
			TreeModelEvent event = new TreeModelEvent(this, new Object[] { root });
			treeListeners.forEach(l -> l.treeStructureChanged(event));
		}).done();
	}

	/** Reads the tree off the EDT. */
	protected Node load() {
		DatabaseConnection database = getDatabase();
		MTServerImpl server = database.getMTServer();
		Node top = new Node(null, null, null);
		Map<Long, Node> folders = new LinkedHashMap<>();
		if (showFolders) {
			server.findFolders().forEach(folder -> folders.put(folder.id(), new Node(folder, null, null)));
			// Runs after all folder nodes exist. Each folder is hung under its parent folder, or
			// under the top node when its parent id is no known folder, for example null for a
			// top-level folder.
			folders.values().forEach(node -> folders.getOrDefault(node.folder.parentID(), top).add(node));
		}
		// With folders hidden the map is empty, so every repository lands under the top node and
		// the tree becomes a flat list.
		for (MTRepository repository : server.findRepositories(false)) {
			MTRepositoryImpl impl = (MTRepositoryImpl) repository;
			// Each repository gets its own connection at load time, kept in its node for
			// getAllRepositories and the events.
			folders.getOrDefault(impl.getFolderID(), top).add(new Node(null, impl, database.connectTo(impl)));
		}
		return top;
	}

	private void fire(BiConsumer<RepositorySourceModelListener, RepositorySourceModelEvent> call, Node node, String oldName, String newName) {
		RepositorySourceModelEvent event = new RepositorySourceModelEvent(this, node.connection, oldName, newName);
		// Delivery is deferred to the EDT, so listeners may run after the change method has
		// returned.
		SwingUtilities.invokeLater(() -> listeners.forEach(l -> call.accept(l, event)));
	}

	public void addRepositorySourceModelListener(RepositorySourceModelListener l) {
		listeners.add(l);
	}

	public void removeRepositorySourceModelListener(RepositorySourceModelListener l) {
		listeners.remove(l);
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((Node) parent).children.get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((Node) parent).children.size();
	}

	@Override
	public boolean isLeaf(Object node) {
		// Only repository nodes are leaves, so an empty folder still shows as a folder rather than
		// a leaf.
		return ((Node) node).repository != null;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// Node keeps Object's equals, so the child must be the very object from the current tree.
		return ((Node) parent).children.indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		treeListeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		treeListeners.remove(l);
	}

	/** A folder, a repository (with its connection), or the root, which has neither. */
	public static class Node {

		final Folder folder;
		final MTRepositoryImpl repository;
		final MTRepositoryConnection connection;
		final List<Node> children = new ArrayList<>();
		/**
		 * Set by add when the node is attached; it stays null for the root.
		 */
		Node parent;

		Node(Folder folder, MTRepositoryImpl repository, MTRepositoryConnection connection) {
			this.folder = folder;
			this.repository = repository;
			this.connection = connection;
		}

		private void add(Node child) {
			child.parent = this;
			children.add(child);
		}

		/** The folder's id; null for the root. */
		Long getFolderID() {
			return folder == null ? null : folder.id();
		}

		@Override
		public String toString() {
			if (repository != null) {
				// A template gets the bundle's template label after a space; for example "Sales"
				// becomes "Sales " followed by that label.
				return repository.isTemplate() ? repository.getTitle() + " " + langBundle.getString("RepositorySourceView.template") : repository.getTitle();
			}
			// The root has neither a repository nor a folder, so it renders as empty text.
			return folder == null ? "" : folder.title();
		}
	}

	/**
	 * Carries the new repository's connection back to createRepository's caller.
	 */
	public static class CreateRepositoryResult {

		private final MTRepositoryConnection repository;

		CreateRepositoryResult(MTRepositoryConnection repository) {
			this.repository = repository;
		}

		public MTRepositoryConnection getRepository() {
			return repository;
		}
	}
}
