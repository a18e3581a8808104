/*
 * Shows one server's users, groups and repositories as a tree on the left and a detail panel for
 * the selection on the right. Each selection change runs showSelection, which collects the
 * selected nodes and asks createPanel for a matching panel. Remove buttons come from removeAction
 * and call the model's remove methods directly. A JLayer around the split pane makes the
 * connection captured at construction current again on each mouse or key press.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.plaf.LayerUI;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/** The window that administers one server's users, groups and repository access. */
public class ServerUsersEditor extends JFrame {

    /**
     * Loaded once and reused for the remove button's label and the static node texts.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    /** The server's database, made current again on each mouse or key press: another server's tab or the start page may switch the store meanwhile. */
    private final MTConnection connection;
    private final ServerUsersModel model;
    private final JTree tree;
    private final JPanel detail = new JPanel(new BorderLayout());

    /** The store must have the server's database current. */
    public ServerUsersEditor(MTStore store) {
        // Instance fields are not yet set while super runs, so the bundle is fetched again here
        // instead of using langBundle.
        super(Babel.getInstance().getLanguageBundle().getString("ServerUsersEditor.title"));
        this.store = store;
        // Captured once here, so the window stays tied to whatever database the store has current
        // at this moment.
        this.connection = store.getConnection();
        this.model = new ServerUsersModel(store, true);
        tree = new JTree(model);
        // With the root hidden, the root handles are what let the top-level nodes be expanded.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Several selected nodes are needed for createPanel's case of several accessors of one
        // repository.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setCellRenderer(new NodeRenderer());
        tree.addTreeSelectionListener(evt -> showSelection());
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(detail));
        split.setDividerLocation(260);
        JLayer<JSplitPane> layer = new JLayer<>(split, new LayerUI<>() {
            @Override
            public void eventDispatched(AWTEvent e, JLayer<? extends JSplitPane> l) {
                if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == KeyEvent.KEY_PRESSED) {
                    ((MTStoreImpl) store).useConnection(connection);
                }
            }
        });
        // Without this mask eventDispatched receives no events; the presses are then picked out by
        // ID.
        layer.setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        getContentPane().add(layer);
        setSize(new Dimension(900, 600));
        // Only this window is disposed on close, not the whole program.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public ServerUsersModel getModel() {
        return model;
    }

    /** The panel for the selected node, or for several selected accessors of one repository. */
    private void showSelection() {
        // Clearing first means an empty selection, or one with no matching panel, leaves the
        // detail area blank.
        detail.removeAll();
        List<ServerUsersModel.Node> nodes = new ArrayList<>();
        // getSelectionPaths returns null when nothing is selected, so an empty array stands in for
        // it.
        for (TreePath path : tree.getSelectionPaths() == null ? new TreePath[0] : tree.getSelectionPaths()) {
            nodes.add((ServerUsersModel.Node) path.getLastPathComponent());
        }
        Component panel = nodes.isEmpty() ? null : createPanel(nodes);
        if (panel != null) {
            detail.add(panel);
        }
        // The container's children changed while it is shown, so it must lay out and paint again.
        detail.revalidate();
        detail.repaint();
    }

    private Component createPanel(List<ServerUsersModel.Node> nodes) {
        // The first node's repository is what all other nodes are compared against, by reference.
        ServerUsersModel.Node node = nodes.get(0);
        MTRepository repository = node.getRepository();
        // One accessor or many under the same repository share this path. Example: two users and
        // one group selected under one repository give one RepoAccessorsPanel, whose remove passes
        // the two users to removeUsers and the group to removeGroups.
        if (nodes.stream().allMatch(n -> n.getContent() instanceof RepoAccessor && n.getRepository() == repository)) {
            List<RepoAccessor> accessors = nodes.stream().map(n -> (RepoAccessor) n.getContent()).collect(Collectors.toList());
            return new RepoAccessorsPanel(this, repository, accessors, removeAction(() -> {
                model.removeUsers(repository, accessors.stream().filter(RepoAccessor::isUser).map(RepoAccessor::getUser).toList());
                model.removeGroups(repository, accessors.stream().filter(RepoAccessor::isGroup).map(RepoAccessor::getGroup).toList());
            }));
        }
        // A mixed multi-selection, such as an accessor together with a repository, gets no panel.
        if (nodes.size() > 1) {
            return null;
        }
        Object content = node.getContent();
        // MTPermissionGroup extends MTGroup, so this check must come first; a permission group
        // with no repository falls through to GroupPanel.
        if (content instanceof MTPermissionGroup group && repository != null) {
            return new PermissionGroupPanel(model, repository, group,
                    removeAction(() -> model.removePermGroups(repository, List.of(group))), store);
        } else if (content instanceof MTGroup group) {
            return new GroupPanel(group, model);
        } else if (content instanceof MTRepository) {
            // The node's repository is passed rather than the content itself.
            return new RepositoryPanel(repository, store, model);
        } else if (content == ServerUsersModel.StaticNode.REPOSITORY_ACCESSORS) {
            return new RepoAccessNodePanel(repository, store, model);
        } else if (content == ServerUsersModel.StaticNode.REPOSITORY_PERM_GROUPS) {
            return new RepoPermGroupNodePanel(repository, store, model);
        }
        // Any other content, such as a plain MTUser node, gets no panel.
        return null;
    }

    /**
     * The returned action runs the removal as soon as it fires, with no confirmation step.
     */
    private Action removeAction(Runnable remove) {
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.remove")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                remove.run();
            }
        };
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/trash.png")));
        return action;
    }

    /**
     * Maps each node's content to a text and lets the default renderer draw it. A StaticNode's
     * text is the bundle key built from its name, for example
     * "ServerUsersEditor.REPOSITORY_ACCESSORS". Any content that is not one of the checked types
     * reaches the final cast to MTRepository and throws ClassCastException.
     */
    private class NodeRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            Object content = ((ServerUsersModel.Node) value).getContent();
            String text;
            if (content instanceof ServerUsersModel.StaticNode staticNode) {
                text = langBundle.getString("ServerUsersEditor." + staticNode.name());
            } else if (content instanceof RepoAccessor accessor) {
                text = accessor.isUser() ? accessor.getUser().getFullName() : accessor.getGroup().getTitle();
            } else if (content instanceof MTUser user) {
                text = user.getFullName();
            } else if (content instanceof MTGroup group) {
                text = group.getTitle();
            } else {
                text = ((MTRepository) content).getTitle();
            }
            return super.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row, hasFocus);
        }
    }
}
