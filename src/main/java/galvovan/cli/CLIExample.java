/*
 * Runs headless. It starts the extension framework, registers a CLIShell as the Shell and connects
 * the store to the local repository named Example Repository. When no connection of that name
 * exists, it creates that repository with the default configuration. It prints the repository
 * title and the shell's current language. It then closes the connection, the local database and
 * the framework, in that order.
 */
package galvovan.cli;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.store.LocalConnection;
import se.pelrabex.mt.store.MTRepositoryImpl;
import se.pelrabex.mt.store.MTStoreImpl;

/** Opens a local repository without a window and prints what the CLIShell answers for the current language. */
public class CLIExample {

	private static final String REPOSITORY = "Example Repository";

	public static void main(String[] args) throws Exception {
		ExtensionFramework.start();
		MTStoreImpl store = (MTStoreImpl) ExtensionFramework.getStore();
		CLIShell shell = new CLIShell(store);
		ExtensionFramework.register(Shell.class, shell);

		LocalConnection local = LocalConnection.inHome();
		MTRepositoryConnection connection = local.getRepositoryConnections().stream()
				.filter(c -> REPOSITORY.equals(c.getName()))
				.findFirst()
				.orElseGet(() -> {
					MTRepositoryImpl repository = local.getMTServer().createRepository(REPOSITORY,
							MTRepositoryImpl.loadConfigurationContent(MTRepositoryImpl.DEFAULT_CONFIGURATION));
					return local.connectTo(repository);
				});
		// The store is given the connection before the connection is opened.
		store.setDataSourceConnection(connection);
		connection.open();

		MTLanguage language = shell.getCurrentLanguage();
		System.out.println("Repository: " + store.getCurrentRepository().getTitle());
		// The language is used without a null check, so the shell must report a current language
		// once the connection is open.
		System.out.println("Current language: " + language + " (" + language.getUUID() + ")");

		connection.close();
		local.close();
		ExtensionFramework.close();
	}
}
