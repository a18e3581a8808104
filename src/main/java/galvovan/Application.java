package galvovan;

import galvovan.repository.manager.RepositoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.Properties;

import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.tools.Version;

public class Application {

	/**
	 * Starts the extension framework, registers the workspace window as the Shell and opens the Repository Manager
	 * (whose static initializer reads the Shell service). The sign-in stand-in and ApplicationProperties read their
	 * files on first use; the icon: URL handler is a URLStreamHandlerProvider service.
	 */
	public static void main(String[] args) {
		ExtensionFramework.start();
		SwingUtilities.invokeLater(() -> {
			ExtensionFramework.register(Shell.class, new WorkspaceWindow());
			RepositoryManager.instance().open();
		});
	}

	/** The Shell service; empty while the extension framework has none. */
	public static Optional<Shell> getShell() {
		return Optional.ofNullable(ExtensionFramework.getService(Shell.class));
	}

	/** This program's version, from galvovan/version.properties. */
	public static Version getVersion() {
		Properties properties = new Properties();
		try (InputStream in = Application.class.getResourceAsStream("version.properties")) {
			properties.load(in);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		return new Version(properties.getProperty("version"));
	}

	/**
	 * Shows the workspace window (the registered Shell) for the store's current repository connection.
	 *
	 * @param keepRepositoryManager false hides the Repository Manager
	 * @param openModel opens the model whose UUID the connection's string property openedModelsUUID holds, if any
	 */
	public static void startupWorkspace(boolean keepRepositoryManager, boolean openModel) {
		MTStoreImpl store = (MTStoreImpl) ExtensionFramework.getStore();
		((WorkspaceWindow) ExtensionFramework.getService(Shell.class)).showRepository(openModel ? store.getRepositoryConnection().getStringProperty("openedModelsUUID") : null);
		if (!keepRepositoryManager) {
			RepositoryManager.instance().close();
		}
	}
}
