/*
 * Tests the server user administration against a PostgreSQL database, giving each test a fresh
 * schema that setup creates and teardown drops. Setup writes an account file into a temporary home
 * and syncs its users into the schema. It sets the users' enabled and admin flags by SQL, creates
 * four repositories and two groups, and grants user management on three of the repositories. Tests
 * then open the editor, or one of its dialogs directly, and drive the tree, popups and tables with
 * clicks on the event thread. They read results both from the components and from the database
 * through the store's raw SQL. Saves and loads run in the background, so checks poll through
 * eventually for up to 10 seconds.
 */
package galvovan.repository.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege.MANAGE_LISTS;
import static se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege.MANAGE_USERS;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.mt.store.MTRepositoryImpl;
import se.pelrabex.mt.store.MTServerImpl;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.store.MTUserImpl;
import se.pelrabex.mt.store.ServerConnection;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox.State;
import se.pelrabex.mt.ui.dialog.UIPopup;

/** The server user administration on PostgreSQL (a schema per test), driven through the editor's tree, panels and popups. */
@SuppressWarnings({"unchecked", "rawtypes"})
class ServerUsersEditorTest {

	// An environment variable can point the tests at another database; otherwise a local one is
	// used.
	static final String URL = System.getenv().getOrDefault("GALVOVAN_TEST_PG_URL", "jdbc:postgresql://localhost:5432/galvovan_test");

	// Static, so all tests share one home directory; setup rewrites the account file each time.
	@TempDir
	static Path home;

	// A random name without hyphens per test instance, so tests and runs never share tables.
	final String schema = "users_" + UUID.randomUUID().toString().replace("-", "");
	final MTStoreImpl store = new MTStoreImpl();
	ServerConnection connection;
	MTServerImpl server;
	MTRepositoryImpl sales, purchasing, archive;
	MTGroup modelers, reviewers;
	ServerUsersEditor editor;
	JTree tree;

	/** Ada (signed in) may manage users in Sales, Purchasing and Archive, not in Secret; carl is an admin, dave is disabled. */
	@BeforeEach
	void server() throws Exception {
		System.setProperty("galvovan.home", home.toString());
		// The account lists the signed-in user and three others; the sync below brings them into
		// the schema's user table.
		Files.writeString(home.resolve("account.properties"), "user.id=ada\nuser.firstName=Ada\nuser.lastName=Lind\nusers=bob,carl,dave\nuser.bob.firstName=Bob\n"
				+ "user.bob.lastName=Berg\nuser.carl.firstName=carl\nuser.carl.lastName=Cole\nuser.dave.firstName=Dave\nuser.dave.lastName=Dahl\n");
		asOwner("create schema " + schema);
		connection = connect(schema);
		server = connection.getMTServer();
		store.setConnection(connection);
		connection.syncUsers();
		// Both flags come straight from comparisons on user_id, so one statement sets them for
		// every row.
		store.runUnsafeSQL("update mt_user set enabled = user_id <> 'dave', admin = user_id = 'carl'");
		String configuration = MTRepositoryImpl.loadConfigurationContent(MTRepositoryImpl.DEFAULT_CONFIGURATION);
		sales = server.createRepository("Sales", configuration);
		purchasing = server.createRepository("Purchasing", configuration);
		archive = server.createRepository("Archive", configuration);
		// The signed-in user may manage users in three repositories; Secret is granted to another
		// user only, so it stays out of the editor.
		Stream.of(sales, purchasing, archive).forEach(repository -> grant(repository, "ada", MANAGE_USERS));
		grant(server.createRepository("Secret", configuration), "bob", MANAGE_USERS);
		modelers = server.createGroup("modelers");
		reviewers = server.createGroup("Reviewers");
	}

	@AfterEach
	void close() throws Exception {
		// Windows are disposed on the event thread before the connection closes, and the cascade
		// then drops every table of the schema.
		SwingUtilities.invokeAndWait(() -> Stream.of(Window.getWindows()).forEach(Window::dispose));
		connection.close();
		asOwner("drop schema " + schema + " cascade");
	}

	static ServerConnection connect(String schema) {
		// The schema is added as the first or as an extra query parameter, depending on whether
		// the URL already has one; the default URL thus ends in
		// "galvovan_test?currentSchema=users_…".
		return new ServerConnection(() -> "test", URL + (URL.contains("?") ? "&" : "?") + "currentSchema=" + schema, "galvovan", "galvovan");
	}

	static void asOwner(String sql) throws Exception {
		// A separate plain JDBC connection, without the schema parameter, creates and drops the
		// schemas.
		try (var jdbc = DriverManager.getConnection(URL, "galvovan", "galvovan")) {
			jdbc.createStatement().execute(sql);
		}
	}

	// Adds the user to the repository, then each given privilege; called with none, it only gives
	// access.
	void grant(MTRepositoryImpl repository, String userId, RepositoryPrivilege... privileges) {
		MTUserImpl user = server.findUser(userId);
		repository.addUser(user);
		Stream.of(privileges).forEach(privilege -> user.addPrivilege(repository, privilege));
		repository.save();
	}

	@Test
	void theEditorShowsEnabledUsersGroupsAndManageableRepositoriesLoadingThemWhenExpanded() throws Exception {
		open();
		// Before anything is expanded, only the three top nodes show.
		eventually("[Users, Groups, Repositories]", () -> rows().keySet().toString());
		// These changes come after the editor is open, so the tree must load them when expanded.
		grant(sales, "bob");
		grant(sales, "dave");
		sales.createAccessGroup(modelers).save();
		purchasing.createPermissionGroup(reviewers).save();
		eventually("""
				Users
				  Ada Lind
				  Bob Berg
				  carl Cole
				Groups
				  modelers
				  Reviewers
				Repositories
				  Archive
				    Accessors
				      Ada Lind
				    Permission groups
				  Purchasing
				    Accessors
				      Ada Lind
				    Permission groups
				      Reviewers
				  Sales
				    Accessors
				      modelers
				      Ada Lind
				      Bob Berg
				    Permission groups
				""", () -> rows("*").keySet().stream().map(row -> row.replaceAll("[^/]*/", "  ") + "\n").collect(Collectors.joining()));
	}

	@Test
	void aPressInTheEditorMakesItsServerCurrentAgainWhenAnotherServerBecameCurrentMeanwhile() throws Exception {
		open();
		eventually("[Users, Groups, Repositories]", () -> rows().keySet().toString());
		String other = "users_" + UUID.randomUUID().toString().replace("-", "");
		asOwner("create schema " + other);
		ServerConnection second = connect(other);
		try {
			store.setConnection(second); // another server's tab became current
			// A synthetic left-button press at (1, 1) on the tree.
			SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
			// The listed users are this schema's, showing that the press switched the store back
			// to the editor's server.
			eventually("Ada Lind, Bob Berg, carl Cole", () -> children("Users"));
		} finally {
			second.close();
			asOwner("drop schema " + other + " cascade");
		}
	}

	@Test
	void givingAccessSetsARepositorysChosenAccessorsOrAGroupsTickedRepositories() throws Exception {
		grant(sales, "bob");
		open();
		eventually("Ada Lind, Bob Berg, carl Cole", () -> children("Users")); // the tree has asked for the disabled users too
		// Selecting the Sales accessors node brings up its panel, whose button opens the access
		// popup.
		click(select(RepoAccessNodePanel.class, "Repositories/Sales/Accessors"), "Give access to repositories");
		UIPopup popup = window(UIPopup.class);
		// Groups come before users, and current accessors are ticked.
		eventually("[-modelers, -Reviewers, +Ada Lind, +Bob Berg, -carl Cole]", () -> items(popup).toString());
		// Ticking toggles: the group and the unticked user are added, and the ticked one is taken
		// out.
		Stream.of("modelers", "Bob Berg", "carl Cole").forEach(item -> tick(popup, item));
		click(popup, "OK");
		eventually("modelers, Ada Lind, carl Cole", () -> children("Repositories/Sales/Accessors"));
		eventually("[ada, carl] [modelers]", () -> accessors(sales));
		// The signed-in user's own privilege survives the popup's save.
		assertEquals(true, server.findUser("ada").hasPrivileges(sales, new RepositoryPrivilege[] {MANAGE_USERS}));

		click(select(GroupPanel.class, "Groups/modelers"), "Give access to repositories");
		AddAccessorsDialog dialog = window(AddAccessorsDialog.class);
		// The dialog lists the manageable repositories and ticks Sales, where the group is now an
		// accessor.
		eventually("[-Archive, -Purchasing, +Sales]", () -> items(dialog).toString());
		// Toggling takes the group out of Sales and into Purchasing.
		Stream.of("Purchasing", "Sales").forEach(item -> tick(dialog, item));
		eventually("[-Archive, +Purchasing, -Sales]", () -> items(dialog).toString());
		click(dialog, "OK");
		eventually("Ada Lind, carl Cole", () -> children("Repositories/Sales/Accessors"));
		eventually("modelers, Ada Lind", () -> children("Repositories/Purchasing/Accessors"));
		// Each repository reads as its user IDs followed by its group titles.
		eventually("[ada, carl] [] [ada] [modelers]", () -> accessors(sales) + " " + accessors(purchasing));
	}

	@Test
	void confirmingThePopupsUnchangedKeepsTheAccessorsPrivilegesAndThePermissionGroupsScheme() throws Exception {
		grant(sales, "bob", MANAGE_LISTS);
		permissionGroup(sales, reviewers, MTPermissions.getGroupPrivate());
		String kept = privileges("bob") + " " + permissionGroups(sales);
		open();
		RepositoryPanel panel = select(RepositoryPanel.class, "Repositories/Sales");
		for (String button : List.of("Give access to repositories", "Add permission groups")) {
			click(panel, button);
			UIPopup popup = window(UIPopup.class);
			// OK is clicked only after loading has ticked some item, so the popup is not confirmed
			// half loaded.
			eventually(true, () -> items(popup).stream().anyMatch(item -> item.startsWith("+")));
			click(popup, "OK");
			eventually(false, popup::isShowing);
		}
		Thread.sleep(1000); // the popups' changes are saved in the background
		// The stored privilege and the scheme value set up above, recorded before the editor
		// opened.
		assertEquals("MANAGE_LISTS [Reviewers 2]", kept);
		assertEquals(kept, privileges("bob") + " " + permissionGroups(sales));
	}

	@Test
	void permissionGroupsAreChosenForARepositoryOrAGroupBecomesOneInTheTickedRepositories() throws Exception {
		permissionGroup(sales, reviewers, MTPermissions.getGroupPrivate());
		permissionGroup(purchasing, modelers, MTPermissions.getGroupWrite());
		open();
		click(select(RepositoryPanel.class, "Repositories/Sales"), "Add permission groups");
		UIPopup popup = window(UIPopup.class);
		// The Sales popup ticks the group that is already its permission group.
		eventually("[-modelers, +Reviewers]", () -> items(popup).toString());
		Stream.of("modelers", "Reviewers").forEach(item -> tick(popup, item));
		click(popup, "OK");
		eventually("modelers", () -> children("Repositories/Sales/Permission groups"));
		// A newly added permission group is stored with the value 0.
		eventually("[modelers 0]", () -> permissionGroups(sales));

		// a ticked repository where the group already is one keeps its scheme
		click(select(GroupPanel.class, "Groups/modelers"), "Use as permission group");
		AddAccessorsDialog dialog = window(AddPermGroupsDialog.class);
		// The dialog ticks Sales and Purchasing, where the group is already a permission group.
		eventually("[-Archive, +Purchasing, +Sales]", () -> items(dialog).toString());
		// Toggling adds Archive and takes Sales out.
		Stream.of("Archive", "Sales").forEach(item -> tick(dialog, item));
		click(dialog, "OK");
		eventually("", () -> children("Repositories/Sales/Permission groups"));
		eventually("modelers", () -> children("Repositories/Archive/Permission groups"));
		// Archive gets the new group with value 0, Purchasing keeps its value 1, and Sales has
		// none.
		eventually("[modelers 0] [modelers 1] []", () -> permissionGroups(archive) + " " + permissionGroups(purchasing) + " " + permissionGroups(sales));
	}

	@Test
	void aPermissionGroupsSchemeIsSavedAndGivenToItsContentOnlyAfterConfirmation() throws Exception {
		permissionGroup(sales, reviewers, MTPermissions.getGroupWrite());
		// Four contents: two of the group in Sales, one of another group in Sales, and one of the
		// group in Purchasing.
		content(sales, reviewers, 1);
		content(sales, reviewers, 0);
		content(sales, modelers, 0);
		content(purchasing, reviewers, 0);
		open();
		PermissionGroupPanel panel = select(PermissionGroupPanel.class, "Repositories/Sales/Permission groups/Reviewers");
		// The panel flags the differing content and selects no scheme.
		eventually("flagged, none selected", () -> scheme(panel));
		click(panel, "Group private");
		click(window(JDialog.class), UIManager.getString("OptionPane.okButtonText"));
		// The progress bar shows while the content is updated, then hides.
		eventually("Group private, updating", () -> scheme(panel));
		eventually("Group private", () -> scheme(panel));
		// The group value, then models, symbols and documents with four each: only the two Sales
		// contents of the group change to 2, and the others keep 0.
		String updated = "[Reviewers 2] 2 2 0 0 2 2 0 0 2 2 0 0";
		assertEquals(updated, permissionGroups(sales) + contentPermissions());

		PermissionGroupPanel again = select(PermissionGroupPanel.class, "Repositories/Sales/Permission groups/Reviewers");
		eventually("Group private", () -> scheme(again));
		click(again, "No access control");
		// Cancelling the confirmation leaves both the panel and the database as they were.
		click(window(JDialog.class), UIManager.getString("OptionPane.cancelButtonText"));
		eventually("Group private", () -> scheme(again));
		assertEquals(updated, permissionGroups(sales) + contentPermissions());
	}

	@Test
	void accessorsPrivilegesAreShownAndSavedOnEachChangeAndRemoveTakesThemOut() throws Exception {
		// The user gets every default privilege.
		grant(sales, "bob", RepositoryPrivilege.getDefault().toArray(RepositoryPrivilege[]::new));
		grant(sales, "carl");
		var group = sales.createAccessGroup(modelers);
		group.addPrivilege(MANAGE_LISTS);
		group.save();
		open();
		String bob = "Repositories/Sales/Accessors/Bob Berg";
		RepoAccessorsPanel panel = select(RepoAccessorsPanel.class, bob);
		// Only the default privileges show ticked, since unticked editable boxes are left out.
		eventually("+Create snapshots, +Export data", () -> privileges(panel));
		click(panel, "Manage users");
		eventually("MANAGE_USERS,SNAPSHOT_CREATE,EXPORT_DATA", () -> privileges("bob"));
		click(panel, "Edit languages");
		// After Edit languages is ticked, the stored set also holds THROW_OUT, which the panel
		// then shows ticked and fixed.
		eventually("MANAGE_USERS,LANGUAGE_EDIT,SNAPSHOT_CREATE,THROW_OUT,EXPORT_DATA", () -> privileges("bob"));
		eventually("+Manage users, +Edit languages, +Create snapshots, +Throw out(fixed), +Export data", () -> privileges(panel));

		RepoAccessorsPanel admin = select(RepoAccessorsPanel.class, "Repositories/Sales/Accessors/carl Cole");
		// An admin shows exactly 13 boxes, every one ticked and fixed.
		eventually(true, () -> privileges(admin).matches("(\\+[\\w ]+\\(fixed\\)(, |$)){13}"));

		RepoAccessorsPanel both = select(RepoAccessorsPanel.class, bob, "Repositories/Sales/Accessors/modelers");
		// With a user and a group selected, a privilege only one of them holds is indefinite.
		eventually("?Manage users, ?Edit languages, ?Manage lists, ?Create snapshots, ?Throw out, ?Export data", () -> privileges(both));
		click(both, "Publish");
		// Publish goes to both: the user's stored privileges and the group's.
		eventually("MANAGE_USERS,LANGUAGE_EDIT,SNAPSHOT_CREATE,THROW_OUT,EXPORT_DATA,PUBLISH [MANAGE_LISTS, PUBLISH]",
				() -> privileges("bob") + " " + sales.findAccessGroups().get(0).getPrivileges());
		// Remove takes out both selected accessors.
		click(both, "Remove");
		eventually("Ada Lind, carl Cole", () -> children("Repositories/Sales/Accessors"));
		eventually("[ada, carl] []", () -> accessors(sales));
	}

	@Test
	void theUserStoreSortsIgnoringCaseAndCachesAndTheModelSyncsUsersOnlyWhenAsked() throws Exception {
		// The stored first name differs from the account file, so an unsynced model shows the old
		// one.
		store.runUnsafeSQL("update mt_user set first_name = 'Old' where user_id = 'bob'");
		Files.writeString(home.resolve("account.properties"), "users=bob,carl,dave,erik\nuser.erik.firstName=erik\nuser.erik.lastName=Ek\n", StandardOpenOption.APPEND);
		ServerUsersModel plain = new ServerUsersModel(store, false);
		eventually(3, () -> plain.getChildCount(plain.getRoot()));
		String loaded = plain.getUserStore().getUsers(false).stream().map(MTUser::getFullName).toList().toString();
		// Sorted ignoring case, so lowercase "carl" comes between "Ada" and "Old". The disabled
		// user is absent, and the newly listed user is not yet on the server.
		assertEquals("[Ada Lind, carl Cole, Old Berg] null", loaded + " " + server.findUser("erik"));

		new ServerUsersModel(store, true);
		// A model made with syncing on adds the new user and restores the name from the account
		// file.
		eventually("erik Ek, Bob Berg", () -> Stream.of("erik", "bob").map(server::findUser).map(user -> user == null ? "" : user.getFullName()).collect(Collectors.joining(", ")));
		// The first model's user store still returns the list it loaded before.
		assertEquals(loaded, plain.getUserStore().getUsers(false).stream().map(MTUser::getFullName).toList().toString());
	}

	@Test
	void aGroupsDialogOpenedBeforeTheTreeLoadedTakesAllItsGroupsOutOfAnUntickedRepositoryAndShowsAFailedSave() throws Exception {
		Stream.of(modelers, reviewers).forEach(group -> sales.createAccessGroup(group).save());
		ServerUsersModel model = new ServerUsersModel(store, false);
		// The dialog gets the model's repository future before any tree has loaded.
		AddAccessorsDialog dialog = dialog(model.getRepositories(), model, modelers, reviewers);
		eventually("[-Archive, -Purchasing, +Sales]", () -> items(dialog).toString());
		// Unticking Sales takes both of the dialog's groups out of it.
		tick(dialog, "Sales");
		click(dialog, "OK");
		eventually("[ada] []", () -> accessors(sales));

		AddAccessorsDialog again = dialog(model.getRepositories(), model, modelers);
		eventually("[-Archive, -Purchasing, -Sales]", () -> items(again).toString());
		store.runUnsafeSQL("delete from mt_group where title = 'modelers'"); // by another administrator meanwhile
		tick(again, "Archive");
		click(again, "OK");
		// The failed save shows a message dialog, closed with OK.
		click(window(JDialog.class), "OK");
	}

	@Test
	void confirmingTheGroupsDialogWhileItLoadsOrAfterItsAccessorsCouldNotBeReadChangesNothing() throws Exception {
		sales.createAccessGroup(modelers).save();
		ServerUsersModel model = new ServerUsersModel(store, false);
		// With a future that never completes, OK leaves the popup showing.
		assertEquals(true, confirm(dialog(new CompletableFuture<>(), model, modelers)));
		// Waits for the repositories to load before the user table is broken.
		model.getRepositories().get();
		store.runUnsafeSQL("alter table mt_user rename column global_id to gid"); // the users cannot be read
		AddAccessorsDialog failed = dialog(model.getRepositories(), model, modelers);
		Thread.sleep(1000); // the accessors are looked up in the background
		// OK again keeps the popup, and the group stays an accessor of Sales.
		assertEquals(true, confirm(failed));
		assertEquals(List.of("modelers"), sales.findAccessGroups().stream().map(MTGroup::getTitle).toList());
	}

	@Test
	void aFailedSaveOfARepositorysPermissionGroupsIsShown() throws Exception {
		open();
		click(select(RepositoryPanel.class, "Repositories/Sales"), "Add permission groups");
		UIPopup popup = window(UIPopup.class);
		eventually("[-modelers, -Reviewers]", () -> items(popup).toString());
		store.runUnsafeSQL("alter table permission_group rename column permissions to p"); // the server fails
		click(popup, "OK");
		// The failure shows a message dialog, closed with OK.
		click(window(JDialog.class), "OK");
	}

	/** Shows the dialog giving the groups access to the repositories. */
	AddAccessorsDialog dialog(Future<List<MTRepository>> repositories, ServerUsersModel model, MTGroup... groups) throws Exception {
		// Built on the event thread and shown later, since showing a modal dialog would block; the
		// method returns once it shows.
		AddAccessorsDialog dialog = onEdt(() -> new AddAccessorsDialog(model, MTAccessGroup.class, List.of(groups), repositories));
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		eventually(true, dialog::isShowing);
		return dialog;
	}

	/** Clicks OK at once: whether the popup still shows after. */
	static boolean confirm(UIPopup popup) throws Exception {
		return onEdt(() -> {
			// The click and the visibility check run in the same event thread task, so "true"
			// means OK did not close the popup.
			find(popup, AbstractButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow().doClick();
			return popup.isShowing();
		});
	}

	/** The privilege check boxes but the unticked editable ones: "+" ticked, "?" indefinite, "(fixed)" disabled. */
	static String privileges(Container panel) {
		// Lists the boxes that are ticked, indefinite or disabled; a "-" thus appears only before
		// an unticked, disabled box.
		return find(panel, UIMultiValueCheckBox.class).stream().filter(box -> box.getState() != State.UNSELECTED || !box.isEnabled())
				.map(box -> (box.getState() == State.SELECTED ? "+" : box.getState() == State.INDEFINITE ? "?" : "-") + box.getText() + (box.isEnabled() ? "" : "(fixed)"))
				.collect(Collectors.joining(", "));
	}

	/** The user's privileges in Sales as stored. */
	String privileges(String userId) {
		// Takes the first value of the second result row; contentPermissions likewise skips the
		// first row.
		return String.valueOf(store.runUnsafeSQL("select privileges from repository_user r join mt_user u on u.id = r.fk_user where u.user_id = '" + userId
				+ "' and r.fk_repository = " + sales.getID()).get(1).get(0));
	}

	/** A model of the group in the repository with that permission value, with a symbol and an external document. */
	void content(MTRepository repository, MTGroup group, int permissions) {
		// Repository ID, a literal, the group ID and the permission value, shared by all three
		// inserts.
		String values = repository.getID() + ", 'X', " + ((MTPermissionGroup) group).getID() + ", " + permissions;
		// The model goes into the repository's newest workspace, and the symbol points at the
		// highest model ID, the model just inserted.
		store.runUnsafeSQL("insert into model (fk_repository, uuid, fk_group, permissions, type_id, fk_workspace) select " + values + ", 'X', max(id) from workspace where fk_repository = " + repository.getID()
				+ "; insert into symbol (fk_repository, type_id, fk_group, permissions, fk_model) select " + values + ", max(model_id) from model"
				+ "; insert into external_doc (fk_repository, title, fk_group, permissions) values (" + values + ")");
	}

	/** The content's permission values: models, symbols, then documents, each in the order they were made. */
	String contentPermissions() {
		// Ordered by table (1 models, 2 symbols, 3 documents) and then by ID; the first result row
		// is skipped.
		return store.runUnsafeSQL("select permissions, 1, model_id from model union all select permissions, 2, id from symbol union all "
				+ "select permissions, 3, id from external_doc order by 2, 3").stream().skip(1).map(row -> " " + row.get(0)).collect(Collectors.joining());
	}

	/** The selected scheme, after "flagged, " if differing content is flagged, before ", updating" while the progress bar shows. */
	static String scheme(Container panel) {
		// A visible "other permissions" label adds the flag, the selected radio button names the
		// scheme, and a visible progress bar adds the updating mark.
		return (find(panel, JLabel.class).stream().anyMatch(label -> label.isVisible() && label.getText().contains("other permissions")) ? "flagged, " : "")
				+ find(panel, JRadioButton.class).stream().filter(JRadioButton::isSelected).map(JRadioButton::getText).findFirst().orElse("none selected")
				+ (find(panel, JProgressBar.class).get(0).isVisible() ? ", updating" : "");
	}

	void permissionGroup(MTRepository repository, MTGroup group, MTPermissions permissions) {
		MTPermissionGroup permissionGroup = repository.createPermissionGroup(group);
		permissionGroup.setPermissions(permissions);
		permissionGroup.save();
	}

	String permissionGroups(MTRepository repository) {
		// Each permission group as its title and the numeric value of its scheme.
		return repository.findPermissionGroups().stream().map(group -> group.getTitle() + " " + group.getPermissions().getValue()).toList().toString();
	}

	String accessors(MTRepository repository) {
		// User IDs first, then access group titles.
		return repository.findUsers().stream().map(MTUser::getUserId).toList() + " " + repository.findAccessGroups().stream().map(MTGroup::getTitle).toList();
	}

	void open() throws Exception {
		// The editor is built on the event thread, shown through invokeAndWait, and its first tree
		// found afterwards.
		editor = onEdt(() -> new ServerUsersEditor(store));
		SwingUtilities.invokeAndWait(() -> editor.setVisible(true));
		tree = find(editor.getContentPane(), JTree.class).get(0);
	}

	/** The rows, named by the rendered texts along their paths, expanding those on the way to the given ones ("*": all). */
	Map<String, TreePath> rows(String... open) {
		Map<String, TreePath> rows = new LinkedHashMap<>();
		// The row count is read again each round, so children of a row expanded here are visited
		// in the same pass.
		for (int row = 0; row < tree.getRowCount(); row++) {
			StringJoiner name = new StringJoiner("/");
			for (Object node : tree.getPathForRow(row).getPath()) {
				if (node != tree.getModel().getRoot()) {
					// The root is skipped; each node is named by the text its renderer gives it.
					name.add(((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, false, 0, false)).getText());
				}
			}
			// The appended slash makes a row match only whole segments: asking for
			// "Repositories/Sales/Accessors" expands "Repositories" and "Repositories/Sales" and
			// the row itself, but never a "Repositories/Sa" row.
			if (Stream.of(open).anyMatch(path -> path.equals("*") || (path + "/").startsWith(name + "/"))) {
				tree.expandRow(row);
			}
			rows.put(name.toString(), tree.getPathForRow(row));
		}
		return rows;
	}

	String children(String parent) {
		// Keeps the direct children only: "Repositories/Sales/Accessors/Bob Berg" yields "Bob
		// Berg" for the parent "Repositories/Sales/Accessors", while deeper rows are dropped.
		return rows(parent).keySet().stream().filter(row -> row.startsWith(parent + "/") && !row.substring(parent.length() + 1).contains("/"))
				.map(row -> row.substring(parent.length() + 1)).collect(Collectors.joining(", "));
	}

	/** Selects the rows and returns the panel the editor shows for them. */
	<T extends Component> T select(Class<T> panel, String... rows) throws Exception {
		// Waits until every named row exists, expanding along the way, then selects the fresh
		// paths and returns the first panel of the asked type.
		eventually(true, () -> rows(rows).keySet().containsAll(List.of(rows)));
		return onEdt(() -> {
			tree.setSelectionPaths(Stream.of(rows).map(rows(rows)::get).toArray(TreePath[]::new));
			return find(editor.getContentPane(), panel).get(0);
		});
	}

	static <T extends Window> T window(Class<T> type) throws Exception {
		// The first showing window of the type, found again on the event thread once the poll sees
		// it.
		Callable<Window> showing = () -> Stream.of(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).findFirst().orElse(null);
		eventually(true, () -> showing.call() != null);
		return (T) onEdt(showing);
	}

	/** Clicks the button later: it may open a modal dialog. */
	static void click(Container container, String text) throws Exception {
		// Looked up on the event thread, but clicked later, so a modal dialog it opens does not
		// block the test thread.
		AbstractButton button = onEdt(() -> find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow());
		SwingUtilities.invokeLater(button::doClick);
	}

	/** The popup's check list or the dialog's repositories table: "+" before a ticked item, "-" before the others. */
	static List<String> items(Container window) {
		List<String> items = new ArrayList<>();
		for (JTable table : find(window, JTable.class)) {
			// Only two-column tables count: column 0 holds the tick and column 1 the label.
			for (int row = 0; table.getColumnCount() == 2 && row < table.getRowCount(); row++) {
				items.add((Boolean.TRUE.equals(table.getValueAt(row, 0)) ? "+" : "-") + table.getValueAt(row, 1));
			}
		}
		for (JList list : find(window, JList.class)) {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				// A list's items are read from each rendered cell's first check box and first
				// label.
				Container cell = (Container) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
				items.add((find(cell, JCheckBox.class).get(0).isSelected() ? "+" : "-") + find(cell, JLabel.class).get(0).getText());
			}
		}
		return items;
	}

	/** Clicks the item of the popup's check list or the dialog's table. */
	static void tick(Container window, String item) {
		SwingUtilities.invokeLater(() -> {
			// The item's index, with its "+" or "-" marker stripped; -1 when absent.
			int index = items(window).stream().map(text -> text.substring(1)).toList().indexOf(item);
			List<JTable> tables = find(window, JTable.class);
			JComponent list = tables.isEmpty() ? find(window, JList.class).get(0) : tables.get(0);
			// For a table, the cell in column 0, the tick column; the click lands 9 pixels inside
			// its top-left corner.
			Rectangle cell = tables.isEmpty() ? ((JList) list).getCellBounds(index, index) : tables.get(0).getCellRect(index, 0, false);
			// Press, release and click in order, as a real mouse click sends them.
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
				list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), 0, cell.x + 9, cell.y + 9, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	static <T extends Component> List<T> find(Container container, Class<T> type) {
		// Depth first: each component comes before its own descendants.
		return Stream.of(container.getComponents()).flatMap(component -> Stream.concat(Stream.of(component).filter(type::isInstance).map(type::cast),
				component instanceof Container inner ? find(inner, type).stream() : Stream.empty())).toList();
	}

	static <T> T onEdt(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<>(work);
		// Blocks until the event thread has run the work; called from the event thread itself, it
		// would wait forever.
		SwingUtilities.invokeLater(task);
		return task.get();
	}

	/** Polls on the event dispatch thread until the actual value is the expected one; 10 s at most. */
	static <T> void eventually(T expected, Callable<T> actual) throws Exception {
		T last = null;
		// Recomputes the value on the event thread until it matches or 10 seconds pass, 50 ms
		// apart; the assertion then reports the last value seen.
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && !expected.equals(last = onEdt(actual)); ) {
			Thread.sleep(50);
		}
		assertEquals(expected, last);
	}
}
