/*
 * Stands in for the modeling tool's sign-in service (the account's identity and product ticket).
 * It makes no key and checks no licence: everything comes from account.properties in the
 * application home (system property galvovan.home, default ~/.galvovan), read fresh on each call:
 *
 *   user.id=jdoe                       the signed-in user (default: the OS user name)
 *   user.firstName=Jane                (default: the OS user name)
 *   user.lastName=Doe                  (default: empty)
 *   localRepositories=true             (default: true)
 *   multipleLocalRepositories=false    (default: false)
 *   servers=main,test                  (default: none)
 *   server.main.url=jdbc:postgresql://localhost/galvovan
 *   server.main.user=galvovan
 *   server.main.password=secret
 *   server.main.approveUrl=https://approve.example.com/model
 *                                      the server's Approve web application (default: none); "open in Approve"
 *                                      browses <approveUrl>?repository=<id>&workspace=<id>&model=<id>
 *   defaultServer=main                 (default: none)
 *   users=asmith,bjones                the account's other users
 *   user.asmith.firstName=Anna
 *   user.asmith.lastName=Smith
 *
 * forgetMe() removes user.id, user.firstName and user.lastName from the file.
 */
package se.pelrabex.mt.auth;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;

public class MTAuth {

	private static final Logger LOG = Logger.getLogger(MTAuth.class.getName());

	public static UserIdentity getUserIdentity() {
		Properties account = load();
		String firstName = account.getProperty("user.firstName", System.getProperty("user.name"));
		String lastName = account.getProperty("user.lastName", "");
		return new UserIdentity() {
			@Override
			public String getFirstName() {
				return firstName;
			}

			@Override
			public String getLastName() {
				return lastName;
			}

			@Override
			public void forgetMe() {
				if (Files.exists(file())) {
					Properties stored = load();
					stored.remove("user.id");
					stored.remove("user.firstName");
					stored.remove("user.lastName");
					save(stored);
				}
			}
		};
	}

	public static String getUserId() {
		return load().getProperty("user.id", System.getProperty("user.name"));
	}

	/** The account's users, the signed-in one first. */
	public static List<AccountUser> getAccountUsers() {
		Properties account = load();
		UserIdentity identity = getUserIdentity();
		Map<String, AccountUser> users = new LinkedHashMap<>();
		String userId = getUserId();
		users.put(userId, new AccountUser(userId, identity.getFirstName(), identity.getLastName()));
		for (String id : list(account, "users")) {
			users.putIfAbsent(id, new AccountUser(id, account.getProperty("user." + id + ".firstName", ""), account.getProperty("user." + id + ".lastName", "")));
		}
		return new ArrayList<>(users.values());
	}

	public static ProductTicket getProductTicket() {
		Properties account = load();
		List<Server> servers = new ArrayList<>();
		for (String name : list(account, "servers")) {
			String prefix = "server." + name + ".";
			servers.add(new AccountServer(name, account.getProperty(prefix + "url"), account.getProperty(prefix + "user"), account.getProperty(prefix + "password")));
		}
		String defaultName = account.getProperty("defaultServer");
		Optional<Server> defaultServer = servers.stream().filter(server -> server.getName().equals(defaultName)).findFirst();
		boolean local = Boolean.parseBoolean(account.getProperty("localRepositories", "true"));
		boolean multipleLocal = Boolean.parseBoolean(account.getProperty("multipleLocalRepositories", "false"));
		return new ProductTicket() {
			@Override
			public List<Server> getServers() {
				return servers;
			}

			@Override
			public Optional<Server> getDefaultServer() {
				return defaultServer;
			}

			@Override
			public boolean isLocalRepositoriesEnabled() {
				return local;
			}

			@Override
			public boolean isMultipleLocalReposEnabled() {
				return multipleLocal;
			}
		};
	}

	/** The address of the server's Approve web application; null if none is set. */
	public static String getApproveUrl(Server server) {
		return load().getProperty("server." + server.getName() + ".approveUrl");
	}

	/** Nothing to end: the stand-in keeps no session. */
	public static void shutdown() {
	}

	private static List<String> list(Properties account, String key) {
		List<String> values = new ArrayList<>();
		for (String value : account.getProperty(key, "").split(",")) {
			if (!value.isBlank()) {
				values.add(value.trim());
			}
		}
		return values;
	}

	private static Path file() {
		return Path.of(System.getProperty("galvovan.home", System.getProperty("user.home") + "/.galvovan"), "account.properties");
	}

	private static Properties load() {
		Properties account = new Properties();
		if (Files.exists(file())) {
			try (Reader reader = Files.newBufferedReader(file())) {
				account.load(reader);
			} catch (IOException ex) {
				LOG.log(Level.WARNING, "Could not read the account settings.", ex);
			}
		}
		return account;
	}

	private static void save(Properties account) {
		try (Writer writer = Files.newBufferedWriter(file())) {
			account.store(writer, null);
		} catch (IOException ex) {
			LOG.log(Level.WARNING, "Could not write the account settings.", ex);
		}
	}
}
