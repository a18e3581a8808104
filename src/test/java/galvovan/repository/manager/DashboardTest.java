/*
 * Checks the dashboard lists against a PostgreSQL database, in a schema made fresh for each test.
 * The framework and shell start once per class. Before each test a fixed set of repositories,
 * models and roles is written, and the store is connected to them. The tests drive the Swing
 * components directly on the event thread and wait for the lists to fill. Each test fails if any
 * thread left an uncaught error, which is collected through a default handler.
 */
package galvovan.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;
import static galvovan.repository.manager.Program.await;
import static galvovan.repository.manager.Program.edt;
import static galvovan.repository.manager.Program.find;

import galvovan.WorkspaceWindow;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.auth.AccountServer;
import se.pelrabex.mt.store.MTRepositoryImpl;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.store.ServerConnection;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.workflow.ImportDraftsPopup;

/**
 * The dashboards and their lists for Ada (signed in), on PostgreSQL in a schema per test. Ada may use Sales and
 * Purchasing; in Sales she maintains "Kept", reviews "Checked", approves "Signed" and "Done"; Bob maintains "Other".
 * In the lite repository "Mine" is Ada's draft, "Bobs" Bob's.
 */
@SuppressWarnings("unchecked")
class DashboardTest {

	/**
	 * An environment variable can point the tests at another database; without it a local one is
	 * used.
	 */
	static final String URL = System.getenv().getOrDefault("GALVOVAN_TEST_PG_URL", "jdbc:postgresql://localhost:5432/galvovan_test");
	/**
	 * Both server repositories are created with this one default configuration.
	 */
	static final String CONFIGURATION = MTRepositoryImpl.loadConfigurationContent(MTRepositoryImpl.DEFAULT_CONFIGURATION);

	@TempDir
	static Path home;
	static Shell shell;

	/**
	 * JUnit makes a new instance for each test method by default, so each test gets its own schema
	 * name and its own error list.
	 */
	final String schema = "dashboard_" + UUID.randomUUID().toString().replace("-", "");
	/**
	 * Copy-on-write because the uncaught-exception handler adds from any thread while the test
	 * thread reads and removes.
	 */
	final List<Throwable> errors = new CopyOnWriteArrayList<>();
	/**
	 * Cast to the implementation for setConnection, setDataSourceConnection and runUnsafeSQL.
	 */
	final MTStoreImpl store = (MTStoreImpl) ExtensionFramework.getStore();
	ServerRepositorySourceModel model;
	MTRepository sales, purchasing;

	@BeforeAll
	static void start() throws Exception {
		// Points the program's home at the temporary directory holding the account file written
		// next.
		System.setProperty("galvovan.home", home.toString());
		// Defines the signed-in user and two more users with their names; the user ids are what
		// the SQL below matches on.
		Files.writeString(home.resolve("account.properties"), "user.id=ada\nuser.firstName=Ada\nuser.lastName=Lind\nusers=bob,carl\n"
				+ "user.bob.firstName=Bob\nuser.bob.lastName=Berg\nuser.carl.firstName=Carl\nuser.carl.lastName=Cole\n");
		ExtensionFramework.close(); // another test class may have started it with another account
		ExtensionFramework.start();
		// The window is built on the event thread.
		shell = edt(WorkspaceWindow::new);
		ExtensionFramework.register(Shell.class, shell);
	}

	@BeforeEach
	void server() throws Exception {
		// Set again before each test because another test class in the same JVM may have pointed
		// it elsewhere.
		System.setProperty("galvovan.home", home.toString());
		// The schema is made over a separate owner connection, before the model's connection
		// selects it.
		asOwner("create schema " + schema);
		// PostgreSQL's currentSchema parameter keeps every statement of this connection inside the
		// test's schema.
		model = new ServerRepositorySourceModel(ExtensionFramework.getStore(), null, shell, new AccountServer("pg", URL + "?currentSchema=" + schema, "galvovan", "galvovan"));
		ServerConnection database = (ServerConnection) model.getDatabase();
		store.setConnection(database);
		// The SQL below looks users up in mt_user by user_id, so it must run after this.
		database.syncUsers();
		sales = database.getMTServer().createRepository("Sales", CONFIGURATION);
		purchasing = database.getMTServer().createRepository("Purchasing", CONFIGURATION);
		// Grants the signed-in user every repository in the schema, since the cross join pairs
		// each repository with that one user.
		sql("insert into repository_user (fk_repository, fk_user) select r.id, u.id from repository r, mt_user u where u.user_id = 'ada'");
		// One model per workflow state; each saved model also gets the role row inserted by save.
		save(sales, "Kept", WorkflowState.MAINTENANCE, "ada", "MAINTAINER");
		save(sales, "Checked", WorkflowState.REVIEW, "ada", "REVIEWER");
		save(sales, "Signed", WorkflowState.APPROVAL, "ada", "APPROVER");
		save(sales, "Done", WorkflowState.APPROVED, "ada", "APPROVER");
		save(sales, "Other", WorkflowState.MAINTENANCE, "bob", "MAINTAINER");
		// The draft models go into the lite repository, which save connects to like any other.
		MTRepository lite = database.getMTServer().findLiteRepository();
		save(lite, "Mine", WorkflowState.DRAFT, null, null);
		save(lite, "Bobs", WorkflowState.DRAFT, null, null);
		// Moves the role row of "Bobs" to the second user, so that draft belongs to someone else.
		sql("update model_user_role set fk_user = (select id from mt_user where user_id = 'bob') where fk_model = (select fk_model from model_title where title = 'Bobs')");
		// Connected again because each save left the store on the data source of a single
		// repository.
		store.setConnection(database);
		// Installed last, so setup errors fail at once and are not collected; close asserts the
		// list is empty.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
	}

	@AfterEach
	void close() throws Exception {
		// Disposing every window, frames and popups alike, keeps a later test from finding this
		// test's windows.
		edt(() -> {
			Stream.of(Window.getWindows()).forEach(Window::dispose);
			return null;
		});
		// Removed so threads of later tests do not feed this instance's list.
		Thread.setDefaultUncaughtExceptionHandler(null);
		model.getDatabase().close();
		// cascade drops the schema's tables along with it.
		asOwner("drop schema " + schema + " cascade");
		// Asserted only after the cleanup, so a leftover error still lets the schema be dropped.
		assertEquals(List.of(), errors);
	}

	/** Saved by Ada in that repository, with that user in that role (in the lite repository the store makes Ada the maintainer). */
	void save(MTRepository repository, String title, WorkflowState state, String user, String role) {
		// Points the store at that repository, so the current workspace, and the model created in
		// it, belong there.
		store.setDataSourceConnection(model.connectTo(repository));
		// Each model gets a new random UUID string as its second argument.
		MTModel saved = store.getCurrentWorkspace().createModel(new UnknownModelType("PROCESS_MODEL"), UUID.randomUUID().toString());
		saved.setTitle(store.getCurrentLanguage(), title);
		saved.setWorkflowState(state);
		saved.save();
		if (user != null) {
			// Adds one model_user_role row, the model's id, the user's id and the role, only when
			// that user id exists in mt_user.
			sql("insert into model_user_role select " + saved.getID() + ", id, '" + role + "' from mt_user where user_id = '" + user + "'");
		}
	}

	void sql(String sql) {
		store.runUnsafeSQL(sql);
	}

	static void asOwner(String sql) throws Exception {
		// Connects with the base URL, without currentSchema, so it can create and drop the test
		// schemas.
		try (var jdbc = DriverManager.getConnection(URL, "galvovan", "galvovan")) {
			jdbc.createStatement().execute(sql);
		}
	}

	@Test
	void theListsFollowTheUsersRolesAndDraftsWithACodeAreNewForThoseWhoAcceptDrafts() throws Exception {
		BlockingQueue<Object> reloaded = new LinkedBlockingQueue<>();
		// Registered before reloading so that the change fired by the reload cannot be missed.
		model.addPropertyChangeListener("meApprover", reloaded::add);
		model.reloadDashboard();
		// Waits up to 20 seconds for the change; the result is not checked, so a timeout only lets
		// the assertion run on what has loaded.
		reloaded.poll(20, TimeUnit.SECONDS);
		// In the order of lists(): drafts, new models, maintained, reviewer, approval, then the
		// three lists of models where the user holds a role. "Other" and the second user's draft
		// appear nowhere.
		assertEquals(List.of("[Mine]", "[]", "[Kept]", "[Checked]", "[Signed]", "[Kept]", "[Checked]", "[Done, Signed]"), edt(this::lists));

		// With this privilege the new-models list also takes other users' drafts, giving "[Bobs,
		// Mine]" where it was empty.
		sql("update mt_user set server_privileges = 'ACCEPT_DRAFTS' where user_id = 'ada'");
		model.reloadDashboard();
		reloaded.poll(20, TimeUnit.SECONDS);
		assertEquals("[Bobs, Mine]", edt(this::lists).get(1));
	}

	List<String> lists() {
		// Titles are sorted, so each string depends only on the list's contents and not on how it
		// orders them.
		return Stream.of(model.getDrafts(), model.getNewModels(), model.getMaintained(), model.getReview(), model.getApprove(), model.getMeMaintainer(),
				model.getMeReview(), model.getMeApprover()).map(list -> list.stream().map(ModelReference::getTitle).sorted().toList().toString()).toList();
	}

	@Test
	void theSingleRepositoryDashboardMarksLongWaitingModelsAsUrgentAndNewModelOrAFailedImportUnlocksTheShell() throws Exception {
		// Moves the status change of "Checked" eight days back; "Signed" keeps its recent time and
		// stays unmarked.
		sql("update model set status_changed = status_changed - interval '8 days' where model_id in (select fk_model from model_title where title = 'Checked')");
		Dashboard dashboard = show(new ServerSingleRepositoryDashboard(model));
		UIDashboardEditableList<ModelReference> drafts = list(dashboard, "My drafts"), review = list(dashboard, "For review");
		// titles() keeps display order, so the approved list must show "Done" before "Signed".
		await(() -> titles(drafts).equals(List.of("Mine")) && titles(list(dashboard, "Approved by me")).equals(List.of("Done", "Signed")));
		// The reviewer list holds only "Checked", the one model whose time was moved back.
		assertEquals(List.of(true), edt(() -> urgent(review)));
		assertEquals(List.of(false), edt(() -> urgent(list(dashboard, "For approval"))));

		// Reused: the second call runs after the configuration change below and takes another
		// path.
		Callable<Object> newModel = () -> {
			JLabel label = find(dashboard, JLabel.class).stream().filter(l -> "New model".equals(l.getText())).findFirst().get();
			// Dispatched straight to the label on the event thread, so no real mouse or focus is
			// needed.
			label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		};
		edt(newModel);
		// Looks through the menus on the current selection path; await retries until one with a
		// "Process model" item shows.
		AbstractButton processModel = await(() -> Stream.of(MenuSelectionManager.defaultManager().getSelectedPath()).flatMap(m -> find(m.getComponent(), JMenuItem.class).stream())
				.filter(item -> item.getText().equals("Process model")).findFirst().orElse(null));
		edt(() -> {
			processModel.doClick();
			return null;
		});
		// Both titles mean the new model was saved and the list reloaded.
		await(() -> titles(drafts).equals(List.of("Mine", "New model")));
		Thread.sleep(500); // the ticker stops 400 ms after the work is sent off

		// Removes every PROCESS_MODEL and SWIMLANE_MODEL entry ('g' flag) from the configuration
		// of draft repositories.
		sql("update repository set configuration = regexp_replace(configuration, '<model type=\"(PROCESS|SWIMLANE)_MODEL\"/>', '', 'g') where draft");
		store.setConnection(model.getDatabase()); // the lite repository allows one model type when opened again
		edt(newModel);
		// With one type left, clicking "New model" adds a third draft with no menu to choose from.
		await(() -> titles(drafts).size() == 3);
		Thread.sleep(500);
		// A visible glass pane would mean the shell stayed locked after the work ended.
		assertFalse(shell.getShellFrame().getGlassPane().isVisible());
		// Content that is not an export, so the import below fails.
		Path broken = Files.writeString(home.resolve("broken.bmt"), "no export");
		// press clicks later because the file chooser is modal and would block the event thread.
		Program.press(drafts, "Import");
		// The chooser may be in any showing window, so every window is searched.
		JFileChooser chooser = await(() -> Stream.of(Window.getWindows()).filter(Window::isShowing).flatMap(w -> find(w, JFileChooser.class).stream()).findFirst().orElse(null));
		edt(() -> {
			chooser.setSelectedFile(broken.toFile());
			chooser.approveSelection();
			return null;
		});
		// The import error surfaces as an uncaught exception and reaches the handler installed
		// during setup.
		await(() -> errors.size() == 1);
		// Removed here so close() does not fail on an error this test expects.
		assertEquals("The file that you tried to import contains errors.", errors.remove(0).getMessage());
		Thread.sleep(500);
		assertFalse(shell.getShellFrame().getGlassPane().isVisible());
	}

	@Test
	void importingANewDraftMovesItIntoMaintenanceWithTheChosenRolesAndTheListsFollow() throws Exception {
		// Lets the user see other users' drafts under "New drafts".
		sql("update mt_user set server_privileges = 'ACCEPT_DRAFTS' where user_id = 'ada'");
		Dashboard dashboard = show(new ServerMultipleRepositoryDashboard(model, null));
		UIDashboardEditableList<ModelReference> drafts = list(dashboard, "New drafts");
		await(() -> titles(drafts).equals(List.of("Bobs", "Mine")));
		// The editable list wraps a JList; its first one holds the rows.
		JList<?> rows = edt(() -> find(drafts, JList.class).get(0));
		SwingUtilities.invokeLater(() -> { // the popup is modal
			Rectangle row = rows.getCellBounds(0, 0);
			rows.dispatchEvent(new MouseEvent(rows, MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 5, row.y + 5, 1, false, MouseEvent.BUTTON1));
		});
		// Waits for all nine check boxes, so the popup is fully built before its boxes are used.
		ImportDraftsPopup popup = await(() -> Stream.of(Window.getWindows()).filter(w -> w.isShowing() && w instanceof ImportDraftsPopup).map(ImportDraftsPopup.class::cast)
				.filter(p -> find(p, JCheckBox.class).size() == 9).findFirst().orElse(null));
		edt(() -> {
			assertEquals("Import Bobs", popup.getTitle());
			List<JCheckBox> boxes = find(popup, JCheckBox.class); // Ada, Bob, Carl as maintainers, reviewers, approvers
			// Indexes 0, 4 and 8 pick the first user as maintainer, the second as reviewer and the
			// third as approver.
			boxes.get(0).setSelected(true);
			boxes.get(4).setSelected(true);
			boxes.get(8).setSelected(true);
			// The first combo box picks the repository the draft moves into.
			find(popup, JComboBox.class).get(0).setSelectedItem("Sales");
			find(popup, AbstractButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().doClick();
			return null;
		});
		await(() -> titles(list(dashboard, "Under maintenance")).equals(List.of("Bobs", "Kept")) && titles(drafts).equals(List.of("Mine")));
		// Result rows start at index 1, as in the import-code query, so subList(1, 2) is the first
		// row. string_agg orders roles descending, so REVIEWER comes before MAINTAINER, then
		// APPROVER.
		assertEquals(List.of(List.of("Sales", "MAINTENANCE", "REVIEWER bob,MAINTAINER ada,APPROVER carl")), store.runUnsafeSQL("select r.title, m.workflow_state, "
				+ "(select string_agg(u.model_role || ' ' || mu.user_id, ',' order by u.model_role desc) from model_user_role u join mt_user mu on mu.id = u.fk_user where u.fk_model = m.model_id) "
				+ "from model m join repository r on r.id = m.fk_repository join model_title t on t.fk_model = m.model_id where t.title = 'Bobs'").subList(1, 2));
	}

	@Test
	void aWrongImportCodeShowsTheErrorPopupAndARightOneOffersTheImport() throws Exception {
		Dashboard dashboard = show(new ServerMultipleRepositoryDashboard(model, null));
		// Reads the import code stored for the user's own draft "Mine".
		String code = (String) store.runUnsafeSQL("select import_code from model m join model_title t on t.fk_model = m.model_id where t.title = 'Mine'").get(1).get(0);
		JTextField input = edt(() -> find(dashboard, JTextField.class).get(0));
		// A wrong code first, then the right one, through the same input field.
		for (String typed : List.of("WRONG1", code)) {
			Thread.sleep(600); // the input slides out
			edt(() -> {
				JLabel label = find(dashboard, JLabel.class).stream().filter(l -> "Import a draft by its code".equals(l.getText())).findFirst().get();
				label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				return null;
			});
			Thread.sleep(600); // the input slides in
			edt(() -> {
				input.setText(typed);
				// Enter sent as a key release is what submits the code here.
				input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
				return null;
			});
			// Any showing window other than the dashboard's own frame: the error popup or the
			// import popup.
			Window shown = await(() -> Stream.of(Window.getWindows()).filter(w -> w.isShowing() && w != dashboard.getTopLevelAncestor()).findFirst().orElse(null));
			boolean right = typed.equals(code);
			// Only the wrong code may show an "Unknown code" label.
			assertEquals(right ? List.of() : List.of("Unknown code"), edt(() -> find(shown, JLabel.class).stream().map(JLabel::getText).filter("Unknown code"::equals).toList()));
			// Only the right code opens an ImportDraftsPopup, titled after the draft.
			assertEquals(right ? "Import Mine" : null, shown instanceof ImportDraftsPopup p ? p.getTitle() : null);
			if (!right) { // the whole message shows
				JTextArea message = edt(() -> find(shown, JTextArea.class).get(0));
				// Equal heights mean the message area is not cut off.
				assertEquals(message.getPreferredSize().height, message.getHeight());
			}
			edt(() -> {
				// Disposed so that the next round's await finds only the new window.
				shown.dispose();
				return null;
			});
		}
	}

	/** Builds the dashboard as the view does, shows it in a window and loads its lists. */
	Dashboard show(Dashboard dashboard) throws Exception {
		// The dashboard is built in this order on the event thread, then shown in a 1000 by 700
		// frame.
		edt(() -> {
			dashboard.createViews();
			dashboard.initDashboardUI(store);
			JFrame frame = new JFrame();
			frame.add(dashboard);
			frame.setSize(1000, 700);
			frame.setVisible(true);
			return null;
		});
		// Runs off the event thread; callers wait for the lists because they fill later.
		model.reloadDashboard();
		return dashboard;
	}

	static UIDashboardEditableList<ModelReference> list(Component dashboard, String title) {
		// A list is found by a JLabel inside it carrying that title; the first match wins, and no
		// match throws.
		return find(dashboard, UIDashboardEditableList.class).stream().filter(l -> find(l, JLabel.class).stream().anyMatch(label -> title.equals(label.getText())))
				.findFirst().orElseThrow();
	}

	static List<String> titles(UIDashboardEditableList<ModelReference> list) {
		// Kept in the list's own order, unlike lists(), which sorts.
		return list.getElements().stream().map(ModelReference::getTitle).toList();
	}

	/** Per row, whether its renderer shows an icon at the right: the urgent mark. */
	static List<Boolean> urgent(UIDashboardEditableList<ModelReference> list) {
		JList<ModelReference> rows = find(list, JList.class).get(0);
		List<Boolean> marks = new ArrayList<>();
		for (int i = 0; i < rows.getModel().getSize(); i++) {
			Component row = rows.getCellRenderer().getListCellRendererComponent(rows, rows.getModel().getElementAt(i), i, false, false);
			// skip(1) passes over the row's first label; any later label with an icon counts as
			// the urgent mark.
			marks.add(find(row, JLabel.class).stream().skip(1).anyMatch(label -> label.getIcon() != null));
		}
		return marks;
	}
}
