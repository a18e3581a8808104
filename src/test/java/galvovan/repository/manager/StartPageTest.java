/*
 * Tests the start page's columns: the lite repository's models, the recent models and
 * repositories, and the help links. Each test mixes clicks on the page's links with changes made
 * straight through the store or the local database. They then check the column lists, the models
 * stored in the repositories and a page built anew from saved state. Repository opens are
 * sometimes simulated by setting the store's connection directly. One test races a thread that
 * keeps switching that connection. The two helpers count the lite repository's models and empty a
 * column through its menu.
 */
package galvovan.repository.manager;

import static galvovan.repository.manager.Program.*;
import static galvovan.repository.manager.RepositoryManagerTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTree;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.ExtendWith;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;

/** The single local start page (the Lite Local Repository's models) and the multiple local one (recent repositories, help). */
@ExtendWith(Program.class)
@Timeout(120)
class StartPageTest {

	@Test
	void yourModelsAreTheLiteRepositorysCreatedOpenedAndRemovedAndRecentModelsFollowThem() throws Exception {
		clearLocal();
		AbstractStartPage page = startPage(false);
		select(0);
		// The recent models column is emptied first, so its list starts from the Create model
		// entry alone.
		Component yours = column(page, "Your models"), recent = clear(column(page, "Recent models"));
		// Each creation is awaited before the next click, so each click accounts for exactly one
		// model.
		for (int i = 1; i <= 4; i++) {
			link(recent, "Create model", false);
			int count = i;
			await(() -> texts(yours).size() == count);
		}
		var lite = local(0);
		assertEquals(List.of("Lite Local Repository", CONFIGURATION), List.of(lite.getTitle(), lite.getConfigurationContent()));
		List<MTModel> models = store.getModelStore().findModels(lite.findWorkspaces().get(0).findModelIDs());
		// Sorting by ID makes each list index match creation order, so the titles M1 to M4 follow
		// creation.
		models.sort(Comparator.comparing(MTModel::getID));
		for (MTModel model : models) {
			assertEquals(List.of("GENERAL_MODEL", "New model"), List.of(model.getType().getID(), model.getTitle()));
			model.setTitle(store.getCurrentLanguage(), "M" + (models.indexOf(model) + 1) + " #;"); // the separators of the saved recent list
			model.save();
		}
		// Recent models lists the newest first and keeps three of the four (M1 drops off), while
		// the lite repository's column lists all four by title.
		await(() -> texts(recent).equals(List.of("Create model", "M4 #;", "M3 #;", "M2 #;")) && texts(yours).equals(List.of("M1 #;", "M2 #;", "M3 #;", "M4 #;")));
		link(yours, "M1 #;", false);
		await(() -> workspace().isShowing() && find(workspace(), JTabbedPane.class).get(0).getTitleAt(0).equals("M1 #;"));
		press(workspace(), "Repository manager");
		// Opening M1 puts it first among the recent models and pushes M2 out.
		await(() -> texts(recent).equals(List.of("Create model", "M1 #;", "M4 #;", "M3 #;")));
		link(recent, "M3 #;", true);
		popup("Remove");
		// Removing from the recent list also removes the model from the lite repository, so M3
		// leaves both columns.
		await(() -> texts(recent).equals(List.of("Create model", "M1 #;", "M4 #;")) && texts(yours).equals(List.of("M1 #;", "M2 #;", "M4 #;")));
		Component kept = column(startPage(false), "Recent models");
		// A new start page reads the same recent list back.
		await(() -> texts(kept).equals(List.of("Create model", "M1 #;", "M4 #;")));
	}

	@Test
	void createModelAddsToTheLiteRepositoryAlsoAfterAServerRepositoryWasOpened() throws Exception {
		// Created directly on the pg server, to become the store's current repository later.
		MTRepository sales = view("pg").getModel().getDatabase().getMTServer().createRepository("Sales", CONFIGURATION);
		Component recent = column(startPage(false), "Recent models");
		select(0);
		RepositorySourceModel pg = view("pg").getModel();
		await(() -> !pg.getAllRepositories().isEmpty()); // the default server is connected
		link(recent, "Create model", false);
		// The number of lite models after the first creation; the wait yields it once it is
		// positive.
		int count = await(() -> liteModels() > 0 ? liteModels() : null);
		select(tabs().indexOfComponent(view("pg")));
		store.setDataSourceConnection(pg.getDatabase().connectTo(sales)); // as the server's dashboard does
		select(0);
		link(recent, "Create model", false);
		await(() -> liteModels() + sales.findWorkspaces().get(0).findModelIDs().size() > count);
		// The second model must go to the lite repository, and none to Sales, although Sales was
		// the current connection.
		assertEquals(List.of(count + 1, 0), List.of(liteModels(), sales.findWorkspaces().get(0).findModelIDs().size()));
	}

	@Test
	void theServerTabLaysOutItsDashboardForTheServersUserWhileTheStartPageUsesTheLocalDatabase() throws Exception {
		AtomicBoolean starting = new AtomicBoolean(true);
		// Switches the store to the local database every tenth of a millisecond while the page
		// starts, racing the server tab's own connection.
		Thread local = new Thread(() -> { // as the start page connects the store to its lite repository, from its own thread
			while (starting.get()) {
				((MTStoreImpl) store).setConnection(localDb);
				LockSupport.parkNanos(100_000);
			}
		});
		local.start();
		try {
			startPage(false);
			RepositorySourceView pg = view("pg"); // Jane may not accept drafts there; in the local database she is an administrator
			String layout = await(() -> find(pg, JLabel.class).stream().map(JLabel::getText)
					.filter(t -> List.of("Import a draft by its code", "New drafts").contains(t)).findFirst().orElse(null));
			// The expected label belongs to the server user's layout; the other would show the
			// layout was chosen from the local database that the thread keeps setting.
			assertEquals("Import a draft by its code", layout);
		} finally {
			// Runs even when an assertion fails, stopping and joining the thread so it no longer
			// changes the shared store.
			starting.set(false);
			local.join();
		}
	}

	@Test
	void recentRepositoriesFollowOpenedRenamedAndRemovedOnesAndOpenInTheirTabThenCreateAsksTheSource() throws Exception {
		JTree tree = tree(localTab());
		// The recent repositories column of the page is emptied before anything is opened.
		Component recent = clear(column(select(0), "Recent repositories"));
		select(1);
		List.of("A", "B", "C", "D").forEach(title -> localDb.getMTServer().createRepository(title, CONFIGURATION));
		menu("Refresh");
		// Each repository is opened and left in turn, so the recent list ends newest first: D, C,
		// B, A.
		for (String title : List.of("A", "B", "C", "D")) {
			rows(tree, "A", "B", "C", "D");
			pick(tree, title);
			menu("Open repository");
			await(() -> workspace().isShowing() && store.getCurrentRepository().getTitle().equals(title));
			press(workspace(), "Repository manager");
			await(manager::isShowing);
		}
		RepositorySourceModel pg = view("pg").getModel();
		MTRepositoryConnection ledger = pg.getDatabase().connectTo(pg.getDatabase().getMTServer().createRepository("Ledger", CONFIGURATION));
		store.setDataSourceConnection(ledger); // as opening it from its tab does
		// Opening through the connection records the server repository as recent, shown with its
		// source name after "@".
		ledger.open();
		// Three repositories are listed after the Create entry: the server repository newest, then
		// D and C.
		await(() -> texts(recent).equals(List.of("Create repository", "Ledger @ pg", "D", "C")));
		pick(tree, "C");
		menu("Rename repository");
		answer("C2", "OK");
		// The rename must reach the recent list as C2.
		rows(tree, "A", "B", "C2", "D");
		pick(tree, "D");
		menu("Remove");
		answer(null, "Yes");
		// Removing D drops it, and B does not come back to fill its place.
		await(() -> texts(recent).equals(List.of("Create repository", "Ledger @ pg", "C2")));
		select(0);
		link(recent, "C2", false);
		// A local recent repository opens from its own tab, index 1, and shows the workspace.
		await(() -> tabs().getSelectedIndex() == 1 && workspace().isShowing() && store.getCurrentRepository().getTitle().equals("C2"));
		Component page = startPage(true), kept = column(page, "Recent repositories");
		// A page built from the saved list keeps the reopened C2 in front.
		await(() -> texts(kept).equals(List.of("Create repository", "C2", "Ledger @ pg"))); // opened again: first
		select(0);
		link(kept, "Create repository", false);
		popup("Local repository"); // one of the sources
		answer("E", "OK");
		// E is created in the local source, which then holds A, B, C2 and E.
		await(() -> tabs().getSelectedIndex() == 1 && localDb.getMTServer().findRepositories(false).size() == 4);
		select(0);
		// Each help link opens a dialog titled like the link.
		for (String item : List.of("Shortcuts", "Support")) {
			link(column(page, "Help and support"), item, false);
			dialog(item);
		}
	}

	static int liteModels() {
		// Sums the models in the first workspace of every local repository titled Lite Local
		// Repository; the sum is 0 when there is none.
		return localDb.getMTServer().findRepositories(false).stream().filter(r -> r.getTitle().equals("Lite Local Repository"))
				.mapToInt(r -> r.findWorkspaces().get(0).findModelIDs().size()).sum();
	}

	/** Clears the column's list through its settings menu. */
	static Component clear(Component column) throws Exception {
		// Opens the column's drop-down settings button, the first one found, through its ellipsis
		// item.
		press(edt(() -> find(column, UIDropDownButton.class).get(0)), "\u2026");
		popup("Clear list");
		// Only the column's fixed first entry remains once the list is cleared.
		await(() -> texts(column).size() == 1);
		return column;
	}
}
