package se.pelrabex.mt.store;

import java.nio.file.Path;

/** The embedded H2 database of the local repositories. */
public class LocalConnection extends DatabaseConnection {

	public LocalConnection(String jdbcUrl) {
		super(jdbcUrl, "sa", "");
	}

	/** The database in the application home: galvovan.home/local/repositories. */
	public static LocalConnection inHome() {
		Path home = Path.of(System.getProperty("galvovan.home", System.getProperty("user.home") + "/.galvovan"));
		return new LocalConnection("jdbc:h2:" + home.toAbsolutePath().resolve("local").resolve("repositories"));
	}

	@Override
	boolean isAdminByDefault() {
		return true;
	}
}
