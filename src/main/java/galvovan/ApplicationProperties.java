/*
 * Holds the application's settings in one static Properties object, read once from
 * application.properties when the class is first used. The file lies under the galvovan.home
 * system property, or else under .galvovan in the user's home. Getters and setters work in memory
 * only; storeProperties writes everything back, creating the directory first.
 */
package galvovan;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The application's settings, application.properties in the application home (read on first use). */
public class ApplicationProperties {

	private static final Logger LOG = Logger.getLogger(ApplicationProperties.class.getName());

	/**
	 * The path is fixed when the class loads, so setting galvovan.home afterwards has no effect.
	 */
	private static final Path FILE = Path.of(System.getProperty("galvovan.home", System.getProperty("user.home") + "/.galvovan"), "application.properties");

	/**
	 * Declared after FILE because static fields initialize in textual order, and load() needs the
	 * path already set.
	 */
	private static final Properties properties = load();

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public static void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public static void storeProperties() {
		try {
			Files.createDirectories(FILE.getParent());
			try (Writer writer = Files.newBufferedWriter(FILE)) {
				properties.store(writer, null);
			}
		} catch (IOException ex) {
			LOG.log(Level.WARNING, "Could not write " + FILE, ex);
		}
	}

	private static Properties load() {
		Properties loaded = new Properties();
		// A missing or unreadable file leaves the settings empty, so every key falls back to null
		// or to the caller's default.
		if (Files.exists(FILE)) {
			try (Reader reader = Files.newBufferedReader(FILE)) {
				loaded.load(reader);
			} catch (IOException ex) {
				LOG.log(Level.WARNING, "Could not read " + FILE, ex);
			}
		}
		return loaded;
	}
}
