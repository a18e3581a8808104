/*
 * Builds one Swing action for each ActionID and hands them out by ID so menus and toolbars can
 * share them. Each action only keeps the manager reference and asks it for its current view when
 * the action fires, not when it is built. That lets the manager construct this object from inside
 * its own constructor. Every action gets the same localized text as label and tooltip, an optional
 * 24-pixel icon, and starts disabled. Because each action dereferences getCurrentView() without a
 * null check, it should only be enabled while the manager has a current view.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RepositoryActions {

	public enum ActionID {

		NEW_REPOSITORY,
		NEW_FOLDER,
		OPEN_REPOSITORY,
		CONVERT_TO_TEMPLATE,
		CONVERT_TO_REPOSITORY,
		RENAME_REPOSITORY,
		RENAME_FOLDER,
		REMOVE_REPOSITORIES,
		REMOVE_FOLDER,
		TOGGLE_FOLDERS,
		REFRESH,
		WORKSPACES,
		BACKUP_REPOSITORIES,
		RESTORE_REPOSITORIES,
		RESTORE_DEMO_REPOSITORY,
		COPY_REPOSITORY_ID;

	}

	/**
	 * Loaded once when the class initializes; getString throws MissingResourceException if a key
	 * is absent, which would abort the constructor.
	 */
	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	/**
	 * The constructor fills all sixteen IDs, so getAction never returns null for a declared
	 * constant.
	 */
	private Map<ActionID, Action> map = new EnumMap<>(ActionID.class);

	public RepositoryActions(RepositoryManager manager) {
		// The single local variable is reused: each action is stored in the map before the
		// variable is reassigned to the next one.
		Action action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().createRepository();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.new"), "plus.png", false);
		map.put(ActionID.NEW_REPOSITORY, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().createFolder();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.newFolder"),
				"folder_add.png", false);
		map.put(ActionID.NEW_FOLDER, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().openRepository();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.open"), "box_open.png",
				false);
		map.put(ActionID.OPEN_REPOSITORY, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().renameRepository();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.rename"), "pencil.png",
				false);
		map.put(ActionID.RENAME_REPOSITORY, action);

		// This action and CONVERT_TO_REPOSITORY share an icon and differ only in the flag passed
		// to setTemplate: true here, false there.
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().setTemplate(true);
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.convertRepository"),
				"objects_exchange.png", false);
		map.put(ActionID.CONVERT_TO_TEMPLATE, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().setTemplate(false);
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.convertTemplate"),
				"objects_exchange.png", false);
		map.put(ActionID.CONVERT_TO_REPOSITORY, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().renameFolder();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.renameFolder"),
				"folder_edit.png", false);
		map.put(ActionID.RENAME_FOLDER, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().removeRepositories();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.remove"), "trash.png",
				false);
		map.put(ActionID.REMOVE_REPOSITORIES, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().removeFolder();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.removeFolder"),
				"folder_delete.png", false);
		map.put(ActionID.REMOVE_FOLDER, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The view's own getCurrentView() string picks the reload: "dashboard" reloads
				// only the dashboard, and any other value reloads the whole view.
				if ("dashboard".equals(manager.getCurrentView().getCurrentView())) {
					manager.getCurrentView().reloadDashboard();
				} else {
					manager.getCurrentView().reload();
				}
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.refreshView"), "refresh.png",
				false);
		map.put(ActionID.REFRESH, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().editWorkspaces();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.editSnapshots"),
				"clock.png", false);
		map.put(ActionID.WORKSPACES, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().backupRepositories();
			}
		};

		// Backup, restore and demo restore pass a null icon, so they show text only.
		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.backup"), null, false);
		map.put(ActionID.BACKUP_REPOSITORIES, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().restoreRepositories();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.restore"), null, false);
		map.put(ActionID.RESTORE_REPOSITORIES, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().restoreDemoRepository();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.restoreDemo"), null, false);
		map.put(ActionID.RESTORE_DEMO_REPOSITORY, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().toggleFolderView();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.switchLocalView"),
				"folders.png", false);
		map.put(ActionID.TOGGLE_FOLDERS, action);

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().copyRepositoryId();
			}
		};

		setActionProperties(action, langBundle.getString("galvovan.repository.viewer.menu.copyId"), "id_card.png",
				false);
		map.put(ActionID.COPY_REPOSITORY_ID, action);
	}

	public Action getAction(ActionID id) {
		return map.get(id);
	}

	/**
	 * Sets the title as both NAME and SHORT_DESCRIPTION, so the tooltip always equals the label.
	 */
	private void setActionProperties(Action action, String title, String icon, boolean enabled) {
		action.putValue(Action.NAME, title);
		action.putValue(Action.SHORT_DESCRIPTION, title);
		if (icon != null) {
			try {
				// Uses a custom "icon:" URL scheme, for example "icon:t24/plus.png". If
				// java.net.URL has no handler for it, MalformedURLException is swallowed and the
				// action simply has no icon.
				action.putValue(Action.SMALL_ICON, new HiDpiIcon(new URL("icon:t24/" + icon)));
			} catch (MalformedURLException ignore) {
			}
		}
		// Every call in this class passes false, so all actions start disabled until other code
		// enables them.
		action.setEnabled(enabled);
	}

}
