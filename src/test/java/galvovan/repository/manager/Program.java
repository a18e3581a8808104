/*
 * JUnit extension that the manager tests share. The first class to use it makes the temporary
 * home, the schema and the local database, then stores itself in the root context so that close
 * runs once at the end of the run. For each later class it only restarts the framework when the
 * store has changed, and then reopens the start page of the existing manager. The static helpers
 * run work on the event thread, poll for states and search component trees by type and text.
 */
package galvovan.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import galvovan.ApplicationProperties;
import galvovan.WorkspaceWindow;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.*;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.store.LocalConnection;
import se.pelrabex.mt.store.MTRepositoryImpl;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.ui.UIHyperlinkLabel;

/**
 * Starts the program as Application.main does (again if another class restarted the framework) in a temporary home:
 * several local repositories, servers "pg" (the default; a schema of its own) and "offline" (does not answer).
 * After each test only the manager shows and no uncaught error remains.
 */
class Program implements BeforeAllCallback, AfterEachCallback, ExtensionContext.Store.CloseableResource, AutoCloseable {

	static final String PG = System.getenv().getOrDefault("GALVOVAN_TEST_PG_URL", "jdbc:postgresql://localhost:5432/galvovan_test");
	/**
	 * One schema per JVM run, shared by every class that uses the extension.
	 */
	static final String SCHEMA = "manager_" + UUID.randomUUID().toString().replace("-", "");
	/**
	 * Filled from any thread by the uncaught-exception handler, read and cleared after each test.
	 */
	static final List<Throwable> errors = new CopyOnWriteArrayList<>();
	static final List<String> windowsAtStart = new ArrayList<>();
	static Path home;
	static MTStore store;
	static RepositoryManager manager;
	static LocalConnection localDb;

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		if (home == null) {
			home = Files.createTempDirectory("galvovan");
			System.setProperty("galvovan.home", home.toString());
			sql("create schema " + SCHEMA);
			ApplicationProperties.setProperty("repoWindowSize", "700x500");
			localDb = LocalConnection.inHome();
			// JUnit closes a CloseableResource in the root store when the whole run ends.
			context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(Program.class, this);
		}
		System.setProperty("galvovan.home", home.toString());
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
		// Another class that restarts the framework gives it a new store, which this identity
		// check catches.
		if (store != null && store == ExtensionFramework.getStore()) {
			return;
		}
		// The account file must be in place before the framework starts.
		account(true);
		ExtensionFramework.close();
		ExtensionFramework.start();
		store = ExtensionFramework.getStore();
		// Each restart gets a new shell, registered on the event thread.
		run(() -> ExtensionFramework.register(Shell.class, new WorkspaceWindow()));
		// The manager outlives restarts; it is reopened on a new start page instead of being
		// created again.
		if (manager != null) {
			startPage(true);
			return;
		}
		run(() -> {
			manager = RepositoryManager.instance();
			manager.open();
			Stream.of(Window.getWindows()).filter(Window::isShowing).forEach(w -> {
				// Titles of the windows shown at start; any window that is not a dialog is taken
				// to be a frame.
				windowsAtStart.add(w instanceof Dialog d ? d.getTitle() : ((Frame) w).getTitle());
				w.setVisible(w == manager);
			});
		});
	}

	@Override
	public void afterEach(ExtensionContext context) throws Exception {
		// Every window but the manager is hidden, so each test starts from the manager alone.
		run(() -> Stream.of(Window.getWindows()).forEach(w -> w.setVisible(w == manager)));
		// Copied and cleared before the assert, so the next test starts empty even when this one
		// fails.
		List<Throwable> seen = List.copyOf(errors);
		errors.clear();
		assertEquals(List.of(), seen);
	}

	@Override
	public void close() throws Exception {
		sql("drop schema " + SCHEMA + " cascade");
		try (Stream<Path> files = Files.walk(home)) {
			// Reverse order deletes the files in a directory before the directory itself.
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	static void sql(String sql) throws Exception {
		try (var jdbc = DriverManager.getConnection(PG, "galvovan", "galvovan")) {
			jdbc.createStatement().execute(sql);
		}
	}

	static void account(boolean multipleLocal) throws Exception {
		// Rewrites the whole file; the argument only switches multipleLocalRepositories.
		Files.writeString(home.resolve("account.properties"), "user.id=jdoe\nuser.firstName=Jane\nuser.lastName=Doe\nmultipleLocalRepositories=" + multipleLocal
				+ "\nservers=pg,offline\ndefaultServer=pg\nserver.pg.url=" + PG + "?currentSchema=" + SCHEMA + "\nserver.pg.user=galvovan\nserver.pg.password=galvovan\n"
				+ "server.offline.url=jdbc:postgresql://localhost:1/none\n");
	}

	/** The start page of a new start with that ticket (nothing open in the store), after the old page kept its recent list. */
	static AbstractStartPage startPage(boolean multipleLocal) throws Exception {
		account(multipleLocal);
		return edt(() -> {
			((MTStoreImpl) ExtensionFramework.getStore()).setConnection(localDb);
			manager.open();
			return (AbstractStartPage) tabs().getComponentAt(0);
		});
	}

	/** The local tab of a new start, reloaded after its database was emptied. */
	static RepositorySourceView localTab() throws Exception {
		startPage(true);
		// the single start page of an earlier test may still create its Lite Local Repository: clear until none comes
		for (int quiet = 0; quiet < 3; Thread.sleep(300)) {
			// quiet counts consecutive checks that found nothing and drops to 0 whenever a
			// repository appears, so the loop ends after three empty checks 300 ms apart.
			quiet = localDb.getMTServer().findRepositories(true).isEmpty() ? quiet + 1 : 0;
			clearLocal();
		}
		// Tab 1 is the local tab.
		RepositorySourceView view = (RepositorySourceView) select(1);
		menu("Refresh");
		// Waits for the refresh to show no repositories and for "New repository" to be enabled.
		await(() -> view.getModel().getAllRepositories().isEmpty() && enabled("New repository"));
		return view;
	}

	/** The local repository at that index, by title. */
	static MTRepositoryImpl local(int index) {
		return (MTRepositoryImpl) localDb.getMTServer().findRepositories(false).get(index);
	}

	static void clearLocal() {
		// Repositories first, then folders, each removed one by one.
		localDb.getMTServer().findRepositories(true).forEach(repository -> ((MTRepositoryImpl) repository).remove());
		localDb.getMTServer().findFolders().forEach(folder -> localDb.getMTServer().removeFolder(folder.id()));
	}

	static RepositorySourceView view(String title) {
		return manager.getViews().stream().filter(v -> v.getTitle().equals(title)).findFirst().orElseThrow();
	}

	static JFrame workspace() {
		return ExtensionFramework.getService(Shell.class).getShellFrame();
	}

	static JTabbedPane tabs() {
		return find(manager.getContentPane(), JTabbedPane.class).get(0);
	}

	static Component select(int tab) throws Exception {
		return edt(() -> {
			tabs().setSelectedIndex(tab);
			return tabs().getComponentAt(tab);
		});
	}

	static void run(Runnable work) throws Exception {
		edt(() -> {
			work.run();
			return null;
		});
	}

	static <T> T edt(Callable<T> work) throws Exception {
		// invokeAndWait throws an Error when called on the event thread, so work there runs
		// directly.
		if (SwingUtilities.isEventDispatchThread()) {
			return work.call();
		}
		// A FutureTask returns the result, and task.get rethrows any exception wrapped in an
		// ExecutionException.
		FutureTask<T> task = new FutureTask<>(work);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** Polls the probe on the EDT until it gives neither null nor false. */
	static <T> T await(Callable<T> probe) throws Exception {
		// Polls every 50 ms for at most 20 seconds.
		for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T value = edt(probe);
			// A Boolean probe acts as a condition; any other non-null value is returned as found.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		// fail throws, so nothing is returned; its generic type only fits T.
		return fail("Timed out waiting.");
	}

	static <T> List<T> find(Component root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		// A JMenu's items are in its popup menu, not its children, so getMenuComponents is used;
		// the search is depth first and lists the root first.
		Component[] children = root instanceof JMenu menu ? menu.getMenuComponents() : root instanceof Container c ? c.getComponents() : new Component[0];
		Stream.of(children).forEach(child -> found.addAll(find(child, type)));
		return found;
	}

	static <T extends JComponent> T find(Component root, Class<T> type, String text) {
		// type must be a JLabel or an AbstractButton, since any other component is cast to
		// AbstractButton.
		return find(root, type).stream().filter(c -> text.equals(c instanceof JLabel l ? l.getText() : ((AbstractButton) c).getText())).findFirst()
				.orElseThrow(() -> new AssertionError("No " + text));
	}

	static String flags(Component root, String... buttons) throws Exception {
		// One digit per button: with the first enabled and the second not, it gives "10".
		return edt(() -> Stream.of(buttons).map(b -> find(root, AbstractButton.class, b).isEnabled() ? "1" : "0").reduce("", String::concat));
	}

	static boolean enabled(String item) {
		return find(manager.getJMenuBar(), JMenuItem.class, item).isEnabled();
	}

	/** Later: what it does may block the EDT in a dialog. */
	static void press(Component root, String text) throws Exception {
		SwingUtilities.invokeLater(edt(() -> find(root, AbstractButton.class, text))::doClick);
	}

	static void menu(String item) throws Exception {
		press(manager.getJMenuBar(), item);
	}

	static void popup(String item) throws Exception {
		// The item is found on the event thread and clicked later, as the click may open a modal
		// dialog.
		SwingUtilities.invokeLater(await(() -> Stream.of(Window.getWindows()).flatMap(w -> find(w, JMenuItem.class).stream())
				.filter(i -> i.isShowing() && item.equals(i.getText())).findFirst().orElse(null))::doClick);
	}

	static void click(Component c, int x, int y, int count, boolean right) {
		// A right click sets both the BUTTON3 mask and the button; a left click sends no
		// modifiers.
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				right ? InputEvent.BUTTON3_DOWN_MASK : 0, x, y, count, false, right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
	}

	/** The showing dialog with that title (null: with an option pane). */
	static JDialog dialog(String title) throws Exception {
		return await(() -> Stream.of(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog).map(JDialog.class::cast)
				.filter(d -> title == null ? !find(d, JOptionPane.class).isEmpty() : title.equals(d.getTitle())).findFirst().orElse(null));
	}

	/** Types the text, if any, into the option pane that shows and presses the button. */
	static void answer(String text, String pressed) throws Exception {
		JDialog dialog = dialog(null);
		if (text != null) {
			// The text goes into the option pane's first text field.
			run(() -> find(dialog, JTextField.class).get(0).setText(text));
		}
		// Pressed later because the option pane is modal.
		press(dialog, pressed);
	}

	/** The texts a list's renderer shows, or the links of a start page column. */
	static List<String> texts(Component c) throws Exception {
		// The list's renderer must return a JLabel, since its component is cast to one.
		return edt(() -> c instanceof JList<?> list ? IntStream.range(0, list.getModel().getSize()).mapToObj(i -> ((JLabel) ((JList<Object>) list).getCellRenderer()
				.getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false)).getText()).toList()
				: find(c, UIHyperlinkLabel.class).stream().map(JLabel::getText).toList());
	}

	static Component column(Component page, String title) throws Exception {
		// A column is the parent of its title label's parent.
		return edt(() -> find(page, JLabel.class, title).getParent().getParent());
	}

	static void link(Component column, String text, boolean right) throws Exception {
		// Clicks at 4,4, inside the link's bounds.
		click(edt(() -> find(column, UIHyperlinkLabel.class, text)), 4, 4, 1, right);
	}
}
