/*
 * Drives the repository manager window from start to finish. Each test reaches a start page or the
 * local tab and changes repositories, either directly through the local database's server object
 * or through menu items and answered dialogs. It then checks tree rows, menu enablement, dialogs,
 * the clipboard, backup files and stored state. The helpers at the end read tree rows by their
 * displayed text and select rows by name. They also encode the enablement of a fixed list of menu
 * items or buttons as a string of 1s and 0s, and approve a file chooser once one shows.
 */
package galvovan.repository.manager;

import static galvovan.repository.manager.Program.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.ExtendWith;

import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.store.BmtFile;
import se.pelrabex.mt.store.BmtRestorer;
import se.pelrabex.mt.store.MTRepositoryImpl;

/** The Repository Manager window and its source tabs, driven through the menu, the trees and the dialogs. */
@ExtendWith(Program.class)
@Timeout(120)
class RepositoryManagerTest {

	/**
	 * The default configuration text, loaded once; every repository the tests create gets it, and
	 * it is compared against a repository's stored configuration later.
	 */
	static final String CONFIGURATION = MTRepositoryImpl.loadConfigurationContent(MTRepositoryImpl.DEFAULT_CONFIGURATION);

	@Test
	void startShowsTheTicketsTabsConnectedSizedSignedInWithReleaseNotesOnce() throws Exception {
		startPage(true);
		// The expected text holds the titles of the first four tabs (the first one is empty), then
		// the selected tab's title, then the window size, so the server tab "pg" must be chosen at
		// start.
		assertEquals("[, Local repository, offline, pg] pg 700x500", edt(() -> IntStream.range(0, 4).mapToObj(tabs()::getTitleAt).toList() + " "
				+ tabs().getTitleAt(tabs().getSelectedIndex()) + " " + manager.getWidth() + "x" + manager.getHeight()));
		// An identity check: the store must hold the very database object of the pg tab, not
		// merely an equal one.
		await(() -> store.getConnection() == view("pg").getModel().getDatabase());
		assertEquals("Jane Doe", edt(() -> find(manager.getContentPane(), JLabel.class, "Jane Doe").getText()));
		assertFalse(Stream.of(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog));
		// The release notes window must come right after the manager window, and only once.
		assertEquals(List.of("Repository Manager", "What's new in version " + galvovan.Application.getVersion()), windowsAtStart);
	}

	@Test
	void aTabListsFoldersAndRepositoriesAndEnablesTheActionsForTheSelection() throws Exception {
		JTree tree = tree(localTab());
		var local = localDb.getMTServer();
		// Repositories are created directly in the local database, bypassing the UI, so the tree
		// shows them only after Refresh.
		local.createRepository("Orders", CONFIGURATION).setFolderID(local.createFolder("Sales", null).id());
		local.createRepository("Blueprint", CONFIGURATION).setTemplate(true);
		local.createRepository("Archive", CONFIGURATION);
		// With folders shown, the folder comes first with its repository beneath it, then the
		// loose repositories by name, the template marked by its suffix.
		String[] folders = { "Sales", "Orders", "Archive", "Blueprint (template)" };
		menu("Refresh");
		rows(tree, folders);
		// Hiding folders flattens the tree to the repositories alone, sorted by name, and New
		// folder is then disabled.
		menu("Show folders");
		rows(tree, "Archive", "Blueprint (template)", "Orders");
		assertFalse(edt(() -> enabled("New folder")));
		menu("Show folders");
		rows(tree, folders);
		// Open, Rename, Convert to template, Convert to repository, Snapshots, Copy ID, Remove, Backup, Rename folder, Remove folder
		assertEquals("1110111100", enabledFor(tree, "Archive"));
		assertEquals("1101111100", enabledFor(tree, "Blueprint (template)"));
		assertEquals("0000000011", enabledFor(tree, "Sales"));
		// Two repositories leave only Remove and Backup enabled; a folder mixed with a repository
		// enables nothing.
		assertEquals("0000001100", enabledFor(tree, "Archive", "Orders"));
		assertEquals("0000000000", enabledFor(tree, "Sales", "Orders"));
	}

	@Test
	void newRenameConvertAndRemoveChangeTheSource() throws Exception {
		JTree tree = tree(localTab());
		menu("New folder");
		answer("Team", "OK");
		rows(tree, "Team");
		// Each step gives the row to select, the menu item, the text typed into the asked dialog
		// (null when none is asked), and the two rows expected after it.
		for (String[] step : new String[][] { { "Team", "New repository", "Alpha", "Team", "Alpha" }, { "Alpha", "Rename repository", "Beta", "Team", "Beta" },
				{ "Beta", "Convert to template", null, "Team", "Beta (template)" }, { "Beta (template)", "Convert to repository", null, "Team", "Beta" },
				{ "Team", "Rename folder", "Crew", "Crew", "Beta" } }) {
			pick(tree, step[0]);
			menu(step[1]);
			// Only the steps with a name answer a prompt; the conversions act at once.
			if (step[2] != null) {
				answer(step[2], "OK");
			}
			rows(tree, step[3], step[4]);
		}
		MTRepositoryImpl beta = local(0);
		// After the renames and conversions, the repository must still be in the only folder and
		// keep the default configuration.
		assertEquals(List.of(localDb.getMTServer().findFolders().get(0).id(), CONFIGURATION), List.of(beta.getFolderID(), beta.getConfigurationContent()));
		pick(tree, "Beta");
		menu("Remove");
		answer(null, "No");
		// Answering No makes no visible change to wait for, so the pause gives a wrong removal
		// time to happen before the count is checked.
		Thread.sleep(500);
		assertEquals(1, localDb.getMTServer().findRepositories(false).size());
		menu("Remove");
		answer(null, "Yes");
		// Answering Yes removes the repository and leaves only the folder; removing the folder
		// then empties the tree.
		rows(tree, "Crew");
		pick(tree, "Crew");
		menu("Remove folder");
		rows(tree);
	}

	@Test
	void openShowsTheRepositorysModelsInTheWorkspaceWindowAndComesBack() throws Exception {
		JTree tree = demoTree();
		// The row bounds are read on the event thread, and the double click lands 2 pixels inside
		// the row's top-left corner.
		Rectangle row = edt(() -> tree.getRowBounds(0));
		click(tree, row.x + 2, row.y + 2, 2, false); // its first click selected the row
		JFrame frame = workspace();
		// Opening swaps the windows: the workspace shows while the manager hides.
		await(() -> frame.isShowing() && !manager.isShowing());
		assertEquals("Demo repository", store.getCurrentRepository().getTitle());
		JList<?> models = find(frame, JList.class).get(0);
		assertEquals(List.of("Business overview", "Handle order", "Who ships an order"), texts(models));
		run(() -> models.setSelectedIndex(1));
		click(models, 4, 4, 2, false);
		JTabbedPane tabs = find(frame, JTabbedPane.class).get(0);
		// Exactly one model tab must be open, titled with the second model.
		await(() -> tabs.getTabCount() == 1 && "Handle order".equals(tabs.getTitleAt(0)));
		// The workspace's button takes the user back, hiding the workspace and showing the manager
		// again.
		press(frame, "Repository manager");
		await(() -> !frame.isShowing() && manager.isShowing());
	}

	@Test
	void snapshotsCopyTheActiveWorkspaceAndLockUnlockAndRemove() throws Exception {
		demoTree();
		menu("Snapshots...");
		JDialog dialog = dialog("Snapshots of Demo repository");
		JList<?> list = find(dialog, JList.class).get(0);
		// A repository fresh from the demo backup has one workspace, listed as active.
		await(() -> texts(list).equals(List.of("Default (active)")));
		// "100": only Lock is enabled for the active snapshot.
		assertEquals("100", buttons(dialog, list, 0)); // Lock, Unlock, Remove
		press(dialog, "Create snapshot");
		answer("Q1", "OK");
		await(() -> texts(list).equals(List.of("Default (active)", "Q1")));
		List<MTWorkspace> workspaces = local(0).findWorkspaces();
		// The snapshot is the second workspace and holds all three models of the demo.
		assertEquals(3, workspaces.get(1).findModelIDs().size());
		// Each step gives the button to press ("" for none), the second row's expected label and
		// the expected Lock, Unlock and Remove flags; for example, "011" while locked means only
		// Unlock and Remove are enabled.
		for (String[] step : new String[][] { { "", "Q1", "101" }, { "Lock", "Q1 (locked)", "011" }, { "Unlock", "Q1", "101" } }) {
			if (!step[0].isEmpty()) {
				press(dialog, step[0]);
			}
			await(() -> texts(list).equals(List.of("Default (active)", step[1])));
			assertEquals(step[2], buttons(dialog, list, 1));
		}
		// Q1 is still selected after the unlock step, so Remove takes it out.
		press(dialog, "Remove");
		await(() -> texts(list).equals(List.of("Default (active)")));
	}

	@Test
	void backupRestoreDemoAndCopyId() throws Exception {
		JTree tree = demoTree();
		MTRepositoryImpl demo = local(0);
		menu("Copy repository ID");
		// The clipboard must hold the repository ID as plain decimal text.
		await(() -> String.valueOf(demo.getID()).equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
		menu("Backup...");
		// The chooser is given a name without extension; the file checked below shows that ".bmt"
		// is appended.
		choose(home.resolve("backup").toFile());
		File file = home.resolve("backup.bmt").toFile();
		// A non-empty file and a hidden glass pane together show that the background backup has
		// finished.
		await(() -> file.length() > 0 && !manager.getGlassPane().isVisible());
		// The backup holds exactly one repository, the demo.
		assertEquals(List.of("Demo repository"), BmtFile.read(file).stream().map(BmtFile.Repository::title).toList());
		// The removal bypasses the UI, so Refresh is needed before the tree shows the empty
		// source.
		demo.remove();
		menu("Refresh");
		rows(tree);
		menu("Restore...");
		choose(file);
		rows(tree, "Demo repository");
		// The restored repository brings its three models back into its first workspace.
		assertEquals(3, local(0).findWorkspaces().get(0).findModelIDs().size());
		menu("Restore demo repository");
		// Restoring the demo again adds a second copy beside the restored one rather than
		// replacing it.
		rows(tree, "Demo repository", "Demo repository");
	}

	@Test
	void aServerTabListsItsRepositoriesAndItsMenuOpensItsUsersEditorOrAMessageIfItDoesNotAnswer() throws Exception {
		startPage(true);
		RepositorySourceView pg = view("pg");
		// Created directly on the pg server so that selecting its tab must load it.
		pg.getModel().getDatabase().getMTServer().createRepository("Ledger", CONFIGURATION);
		select(1);
		// On the local tab (index 1), the menu bar offers no Server users item.
		assertTrue(edt(() -> find(manager.getJMenuBar(), JMenuItem.class).stream().noneMatch(i -> "Server users...".equals(i.getText()))));
		select(edt(() -> tabs().indexOfComponent(pg)));
		// The new repository appears only after the tab is selected and its list is read from the
		// server.
		await(() -> pg.getModel().getAllRepositories().stream().anyMatch(r -> r.getName().equals("Ledger")));
		await(() -> store.getConnection() == pg.getModel().getDatabase());
		menu("Server users...");
		// The users editor opens as its own frame.
		await(() -> Stream.of(Frame.getFrames()).anyMatch(w -> w.isShowing() && w.getTitle().equals("Server users")));
		RepositorySourceView offline = view("offline"); // does not answer
		select(edt(() -> tabs().indexOfComponent(offline)));
		// The wait yields the first label text that mentions the refused connection.
		String message = await(() -> find(offline, JLabel.class).stream().map(JLabel::getText).filter(t -> t != null && t.contains("refused")).findFirst().orElse(null));
		// The message is shown to the user and must not carry an exception class name.
		assertFalse(message.contains("Exception"), message);
		// An unreachable source disables New repository.
		assertFalse(edt(() -> enabled("New repository")));
		menu("Server users...");
		// On the unreachable tab, Server users shows a message dialog instead, closed with OK.
		answer(null, "OK");
	}

	static JTree tree(RepositorySourceView view) {
		// The first tree found in the view's component hierarchy.
		return find(view, JTree.class).get(0);
	}

	/** The local tab with only the demo repository, selected. */
	static JTree demoTree() throws Exception {
		// The tree is taken before restoring, so the restored repository must arrive through
		// Refresh.
		JTree tree = tree(localTab());
		try (var in = Program.class.getResourceAsStream("/galvovan/demo/demo.bmt")) {
			// The first repository in the bundled demo backup is restored straight into the local
			// database.
			BmtRestorer.restore(localDb, BmtFile.read(in).get(0));
		}
		menu("Refresh");
		rows(tree, "Demo repository");
		pick(tree, "Demo repository");
		return tree;
	}

	static void rows(JTree tree, String... expected) throws Exception {
		// Compares the text of every visible row, in order; called with no names, it waits for an
		// empty tree.
		await(() -> IntStream.range(0, tree.getRowCount()).mapToObj(i -> "" + tree.getPathForRow(i).getLastPathComponent()).toList().equals(List.of(expected)));
	}

	static void pick(JTree tree, String... names) throws Exception {
		// Selects every row whose text is among the names in one call, replacing the earlier
		// selection; names that match no row are ignored, and a name shared by several rows
		// selects all of them.
		run(() -> tree.setSelectionRows(IntStream.range(0, tree.getRowCount()).filter(i -> List.of(names).contains("" + tree.getPathForRow(i).getLastPathComponent())).toArray()));
	}

	static String enabledFor(JTree tree, String... names) throws Exception {
		pick(tree, names);
		// These ten items are in the order of the digits the tests compare against.
		return flags(manager.getJMenuBar(), "Open repository", "Rename repository", "Convert to template", "Convert to repository", "Snapshots...", "Copy repository ID",
				"Remove", "Backup...", "Rename folder", "Remove folder");
	}

	static String buttons(JDialog dialog, JList<?> list, int row) throws Exception {
		// The row is selected before the flags are read, so the buttons reflect that selection.
		run(() -> list.setSelectedIndex(row));
		return flags(dialog, "Lock", "Unlock", "Remove");
	}

	static void choose(File file) throws Exception {
		// The first showing window that contains a file chooser; the wait yields the chooser
		// itself.
		JFileChooser chooser = await(() -> Stream.of(Window.getWindows()).filter(Window::isShowing).flatMap(w -> find(w, JFileChooser.class).stream()).findFirst().orElse(null));
		run(() -> {
			// The file is set before approval, so approving returns this file.
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}
}
