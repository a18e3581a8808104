/*
 * Builds the Repository Manager's menu bar from the shared RepositoryActions, so each menu item
 * uses the same action object as the rest of the manager. When the manager's current view is a
 * server tab, an extra Tools item connects to that server through a WorkChain and opens a users
 * editor for it. At most one editor is kept; the previous one is disposed when another opens, and
 * dispose closes the last one.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryActions.ActionID;
import galvovan.repository.users.ServerUsersEditor;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import se.pelrabex.mt.store.DatabaseConnection;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.tools.concurrent.WorkChain;

/** The repository manager's menu bar: the shared RepositoryActions, and the server users editor while a server tab is current. */
public class RepositoryMenu {

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private static final Logger LOG = Logger.getLogger(RepositoryMenu.class.getName());

	private final RepositoryManager manager;
	private final RepositoryActions actions;
	private ServerUsersEditor usersEditor;

	public RepositoryMenu(RepositoryManager manager, RepositoryActions actions) {
		this.manager = manager;
		this.actions = actions;
	}

	/** A new menu bar for the current view. */
	public JMenuBar createMenu() {
		JMenuBar bar = new JMenuBar();
		// A null entry in the id list becomes a separator.
		bar.add(menu("RepositoryMenu.repository", ActionID.NEW_REPOSITORY, ActionID.NEW_FOLDER, ActionID.OPEN_REPOSITORY, null,
				ActionID.RENAME_REPOSITORY, ActionID.RENAME_FOLDER, ActionID.CONVERT_TO_TEMPLATE, ActionID.CONVERT_TO_REPOSITORY,
				ActionID.WORKSPACES, ActionID.COPY_REPOSITORY_ID, null, ActionID.REMOVE_REPOSITORIES, ActionID.REMOVE_FOLDER));
		bar.add(menu("RepositoryMenu.view", ActionID.TOGGLE_FOLDERS, ActionID.REFRESH));
		JMenu tools = menu("RepositoryMenu.tools", ActionID.BACKUP_REPOSITORIES, ActionID.RESTORE_REPOSITORIES, ActionID.RESTORE_DEMO_REPOSITORY);
		// Checked each time a bar is built, so the users item appears only in bars created while a
		// server tab is current.
		if (manager.getCurrentView() instanceof ServerRepositorySourceView view) {
			tools.addSeparator();
			JMenuItem users = new JMenuItem(langBundle.getString("RepositoryMenu.serverUsers"));
			users.addActionListener(e -> openUsersEditor(view.getModel()));
			tools.add(users);
		}
		bar.add(tools);
		return bar;
	}

	private JMenu menu(String key, ActionID... ids) {
		JMenu menu = new JMenu(langBundle.getString(key));
		for (ActionID id : ids) {
			if (id == null) {
				menu.addSeparator();
			} else {
				menu.add(actions.getAction(id));
			}
		}
		return menu;
	}

	/** Opens the server users editor with the server's database current in the store. */
	private void openUsersEditor(ServerRepositorySourceModel model) {
		MTStoreImpl store = (MTStoreImpl) model.getStore();
		// getDatabase is the chain's work step, and its result or error reaches the callback. A
		// failure is logged and shown in a dialog titled with the server name, and nothing else
		// changes.
		WorkChain.<DatabaseConnection>start().make(model::getDatabase).send((database, error) -> {
			if (error.isPresent()) {
				LOG.log(Level.WARNING, "Could not connect to " + model.getServer().getName(), error.get());
				JOptionPane.showMessageDialog(manager, String.valueOf(error.get().getMessage()), model.getServer().getName(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The editor is given the store, so the store is pointed at this server's database
			// before the editor is built.
			store.useConnection(database);
			if (usersEditor != null) {
				usersEditor.dispose();
			}
			usersEditor = new ServerUsersEditor(store);
			usersEditor.setLocationRelativeTo(manager);
			usersEditor.setVisible(true);
		}).done();
	}

	public void dispose() {
		if (usersEditor != null) {
			usersEditor.dispose();
		}
	}
}
