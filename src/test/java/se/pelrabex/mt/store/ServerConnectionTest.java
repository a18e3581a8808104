/*
 * Runs against PostgreSQL at a URL taken from the environment or a local default. A schema is
 * created as owner before each test, and the ServerConnection's URL selects it. The schema is
 * dropped again afterwards. An account file written once into a temporary home directory supplies
 * the users. The tests check that syncUsers merges the account's users into mt_user, that the lite
 * repository is created only once, and that findDraft looks only at that repository's models.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;

/** What a server adds, against PostgreSQL: each test in a schema of its own. */
class ServerConnectionTest {

	/**
	 * The GALVOVAN_TEST_PG_URL environment variable overrides the local default database.
	 */
	static final String URL = System.getenv().getOrDefault("GALVOVAN_TEST_PG_URL", "jdbc:postgresql://localhost:5432/galvovan_test");

	@TempDir
	static Path home;

	/**
	 * Hyphens are stripped so the name stays a plain unquoted SQL identifier.
	 */
	String schema = "test_" + UUID.randomUUID().toString().replace("-", "");
	ServerConnection connection;
	MTServerImpl server;
	MTStoreImpl store = new MTStoreImpl();

	@BeforeAll
	static void signIn() throws Exception {
		// Names the signed-in user and, under users, two further accounts with their names;
		// syncUsers below compares the database against this file.
		Files.writeString(home.resolve("account.properties"), "user.id=jdoe\nuser.firstName=Jane\nuser.lastName=Doe\n"
				+ "users=asmith,bjones\nuser.asmith.firstName=Anna\nuser.asmith.lastName=Smith\nuser.bjones.firstName=Bo\nuser.bjones.lastName=Jones\n");
		System.setProperty("galvovan.home", home.toString());
	}

	@BeforeEach
	void open() throws Exception {
		runAsOwner("create schema " + schema);
		// currentSchema is appended with & or ? depending on whether the URL already has a query,
		// so the connection's tables land in this test's schema.
		String url = URL + (URL.contains("?") ? "&" : "?") + "currentSchema=" + schema;
		connection = new ServerConnection(() -> "test", url, "galvovan", "galvovan");
		server = connection.getMTServer();
		store.setConnection(connection);
	}

	@AfterEach
	void close() throws Exception {
		// The test's connection is closed first; the schema is then dropped with cascade, taking
		// everything in it.
		connection.close();
		runAsOwner("drop schema " + schema + " cascade");
	}

	static void runAsOwner(String sql) throws Exception {
		// A separate JDBC connection without currentSchema creates and drops the schema, and
		// try-with-resources closes it.
		try (Connection jdbc = DriverManager.getConnection(URL, "galvovan", "galvovan")) {
			jdbc.createStatement().execute(sql);
		}
	}

	@Test
	void syncUsersAddsTheAccountsNewUsersAndUpdatesNamesButKeepsAdministrators() {
		MTUser current = store.getCurrentUser();
		assertFalse(current.isAdmin());
		// An account user already stored with other names and with admin set.
		store.runUnsafeSQL("insert into mt_user (user_id, first_name, last_name, admin) values ('asmith', 'Old', 'Name', TRUE)");

		connection.syncUsers();

		List<MTUser> users = server.findUsers(false);
		// The signed-in user comes first, then the account's users in listed order.
		assertEquals(List.of("jdoe", "asmith", "bjones"), users.stream().map(MTUserHeader::getUserId).toList());
		assertEquals(List.of("Jane Doe", "Anna Smith", "Bo Jones"), users.stream().map(MTUser::getFullName).toList());
		// Names were overwritten from the account file, but the stored admin flag stayed true.
		assertEquals(List.of(false, true, false), users.stream().map(MTUser::isAdmin).toList());
		assertTrue(users.stream().allMatch(MTUser::isEnabled));
	}

	@Test
	void theLiteRepositoryIsCreatedOnceAsADraftWithTheDefaultConfiguration() {
		MTRepositoryImpl lite = server.findLiteRepository();
		assertTrue(lite.isDraft());
		assertEquals("Lite Repository", lite.getTitle());
		assertEquals(MTRepositoryImpl.loadConfigurationContent(MTRepositoryImpl.DEFAULT_CONFIGURATION), lite.getConfigurationContent());
		assertEquals(List.of("English"), lite.findLanguages().stream().map(language -> ((MTLanguageImpl) language).getName()).toList());
		// A second lookup gives an equal repository rather than creating another.
		assertEquals(lite, server.findLiteRepository());
	}

	@Test
	void findDraftFindsTheLiteRepositorysModelByItsImportCode() {
		MTRepositoryImpl other = server.createRepository("Other", StoreTest.CONFIGURATION);
		saveModel(other, "elsewhere", "OTHER");
		saveModel(server.findLiteRepository(), "draft", "CODE1");

		assertEquals("draft", server.findDraft("CODE1").getUUID());
		assertEquals("draft", server.findDraft("CODE1").getTitle());
		// Import codes are matched only within the lite repository, so the other repository's
		// model is not found.
		assertNull(server.findDraft("OTHER"));
		assertNull(server.findDraft("unknown"));
	}

	/**
	 * Switches the store to the given repository first, so the model is created in that
	 * repository's current workspace; the import code is then written by raw SQL with the ID
	 * assigned on save.
	 */
	void saveModel(MTRepositoryImpl repository, String uuid, String importCode) {
		store.setDataSourceConnection(connection.connectTo(repository));
		MTLanguage language = store.getCurrentLanguage();
		MTModel model = store.getCurrentWorkspace().createModel(new UnknownModelType("GENERAL_MODEL"), uuid);
		model.setTitle(language, uuid);
		model.save();
		store.runUnsafeSQL("update model set import_code = '" + importCode + "' where model_id = " + model.getID());
	}
}
