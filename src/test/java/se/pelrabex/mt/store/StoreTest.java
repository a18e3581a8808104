/*
 * Each test gets its own in-memory H2 database through a LocalConnection, and the store reaches it
 * through setConnection or a repository connection from connectTo. The tests check how
 * repositories report their languages and workspaces. They check that the store's current
 * repository, workspace and language follow the repository connection. They check how models keep
 * per-language titles, revisions and symbols while RecordingListener notes the model store events.
 * The last test checks which state events opening and closing connections fire.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.type.ModelType;

/** Repositories, workspaces, languages, models and the listeners, on H2 in memory. */
class StoreTest {

	/**
	 * Two languages in the order en, sv; ServerConnectionTest reuses this configuration.
	 */
	static final String CONFIGURATION = "<configuration uuid=\"c1\" name=\"Test\">"
			+ "<language uuid=\"en\" name=\"English\"/><language uuid=\"sv\" name=\"Svenska\"/></configuration>";

	@TempDir
	static Path home;

	LocalConnection local;
	MTServerImpl server;
	MTStoreImpl store = new MTStoreImpl();

	@BeforeAll
	static void signIn() throws Exception {
		// Only the signed-in user is declared here.
		Files.writeString(home.resolve("account.properties"), "user.id=jdoe\nuser.firstName=Jane\nuser.lastName=Doe\n");
		System.setProperty("galvovan.home", home.toString());
	}

	@BeforeEach
	void open() {
		// A random name gives each test its own database; DB_CLOSE_DELAY=-1 keeps it until close()
		// runs after the test.
		local = new LocalConnection("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		server = local.getMTServer();
	}

	@AfterEach
	void close() {
		local.close();
	}

	static List<String> uuids(List<MTLanguage> languages) {
		return languages.stream().map(MTLanguage::getUUID).toList();
	}

	@Test
	void repositoriesGetTheirConfigurationsLanguagesAndOneActiveDefaultWorkspace() {
		MTRepositoryImpl repository = server.createRepository("Main", CONFIGURATION);
		MTRepositoryImpl draft = server.createRepository("Draft", CONFIGURATION);
		store.setConnection(local);
		// Marks the second repository as a draft directly in the table.
		store.runUnsafeSQL("update repository set draft = TRUE where id = " + draft.getID());

		assertEquals(List.of("en", "sv"), uuids(repository.findLanguages()));
		assertEquals("Svenska", ((MTLanguageImpl) repository.findLanguages().get(1)).getName());
		List<MTWorkspace> workspaces = repository.findWorkspaces();
		// A new repository has exactly one workspace, titled Default, active and unlocked.
		assertEquals(1, workspaces.size());
		assertEquals("Default", workspaces.get(0).getTitle());
		assertTrue(workspaces.get(0).isActive());
		assertFalse(workspaces.get(0).isLocked());

		assertEquals("Main", server.findRepository(repository.getID()).getTitle());
		assertNull(server.findRepository(-1));
		// Drafts are left out unless asked for; with them, Draft is listed before Main although
		// Main was created first, while the connection list keeps creation order and includes the
		// draft.
		assertEquals(List.of("Main"), server.findRepositories(false).stream().map(MTRepositoryHeader::getTitle).toList());
		assertEquals(List.of("Draft", "Main"), server.findRepositories(true).stream().map(MTRepositoryHeader::getTitle).toList());
		assertEquals(List.of("Main", "Draft"), local.getRepositoryConnections().stream().map(MTRepositoryConnection::getName).toList());

		// the configuration handler adds what the repository lacks, once
		store.runUnsafeSQL("delete from repository_language where uuid = 'sv'");
		ConfigurationHandlerImpl handler = new ConfigurationHandlerImpl();
		handler.setupConfiguration(workspaces.get(0));
		handler.setupConfiguration(workspaces.get(0));
		assertEquals(List.of("en", "sv"), uuids(repository.findLanguages()));
	}

	@Test
	void theCurrentRepositoryWorkspaceAndLanguageFollowTheRepositoryConnection() {
		MTRepositoryImpl repository = server.createRepository("Main", CONFIGURATION);
		MTRepositoryConnection connection = local.connectTo(repository);
		store.setDataSourceConnection(connection);

		// Setting only the data source connection is enough for the store to report the local
		// connection as its own.
		assertSame(local, store.getConnection());
		assertEquals(repository, store.getCurrentRepository());
		assertEquals(List.of("en", "sv"), uuids(store.getCurrentLanguages()));
		// The first configured language is the current one.
		assertEquals("en", store.getCurrentLanguage().getUUID());
		assertEquals("Default", store.getCurrentWorkspace().getTitle());

		store.runUnsafeSQL("insert into workspace (fk_repository, title) values (" + repository.getID() + ", 'Second')");
		// Row 0 of runUnsafeSQL's result holds the column names, so row 1 is the first data row;
		// the size check on symbols at the end counts that header row too.
		Long second = (Long) store.runUnsafeSQL("select id from workspace where title = 'Second'").get(1).get(0);
		// Changing the workspace ID on the connection changes the store's current workspace
		// without any other call.
		connection.setWorkspaceID(second);
		assertEquals("Second", store.getCurrentWorkspace().getTitle());
	}

	@Test
	void modelsKeepTheirTitlesPerLanguageAndTheModelStoreListenersHearThem() {
		MTRepositoryImpl repository = server.createRepository("Main", CONFIGURATION);
		store.setDataSourceConnection(local.connectTo(repository));
		List<MTLanguage> languages = store.getCurrentLanguages();
		List<String> events = new ArrayList<>();
		store.getModelStore().addMTModelStoreListener(new RecordingListener(events));

		MTWorkspace workspace = store.getCurrentWorkspace();
		MTModel model = workspace.createModel(new UnknownModelType("GENERAL_MODEL"), "u1");
		model.setTitle(languages.get(0), "Hello");
		model.setTitle(languages.get(1), "Hej");
		model.setWorkflowState(WorkflowState.DRAFT);
		model.save();
		// Titles and state set before save fire nothing; the save fires only modelAdded.
		assertEquals(List.of("added u1 Main"), events);

		assertEquals(List.of(model.getID()), workspace.findModelIDs());
		MTModelImpl loaded = (MTModelImpl) workspace.findModel("u1");
		// The no-argument getTitle reads the current language, en.
		assertEquals("Hello", loaded.getTitle());
		assertEquals("Hej", loaded.getTitle(languages.get(1)));
		assertEquals("GENERAL_MODEL", loaded.getType().getID());
		assertEquals(WorkflowState.DRAFT, loaded.getWorkflowState());
		// The first save yields revision 1.
		assertEquals(1, loaded.getRevision().getRevision());
		assertEquals(repository.getID(), loaded.getRepositoryID());
		assertEquals(1, store.getModelStore().findModels(workspace.findModelIDs()).size());
		MTIterator<MTModelHeader> headers = workspace.createQuery().models().select(List.of(model.getID())).execute().getHeaderIterator(MTModelHeader.class);
		assertEquals("u1", headers.next().getUUID());
		assertFalse(headers.hasNext());

		loaded.setTitle(languages.get(0), "Changed");
		loaded.save();
		// A later save reports modelChanged, with the changed model itself as the event's source.
		assertEquals("changed Changed by itself", events.get(1));
		assertEquals("Changed", store.getModelStore().findModel(model.getID()).getTitle());

		loaded.createSymbol("TASK", "Do it");
		assertEquals(List.of("TASK"), loaded.findSymbols().stream().map(Symbol::typeID).toList());
		assertTrue(loaded.remove());
		assertEquals("removed u1 GENERAL_MODEL Main", events.get(2));
		assertNull(workspace.findModel("u1"));
		// Size 1 is only the header row: the model's symbol was removed with it.
		assertEquals(1, store.runUnsafeSQL("select id from symbol").size());

		// without a title in the current language the first one stands in
		MTModel swedish = workspace.createModel(new UnknownModelType("GENERAL_MODEL"), "u2");
		swedish.setTitle(languages.get(1), "Bara svenska");
		swedish.save();
		assertEquals("Bara svenska", workspace.findModel("u2").getTitle());
	}

	@Test
	void openingMakesAConnectionCurrentAndClosingTheCurrentOneEndsIt() throws Exception {
		MTRepositoryImpl repository = server.createRepository("Main", CONFIGURATION);
		MTRepositoryConnection current = local.connectTo(repository);
		MTRepositoryConnection other = local.connectTo(server.createRepository("Other", CONFIGURATION));
		List<String> events = new ArrayList<>();
		store.addRepositoryStateListener(new MTRepositoryStateListener() {
			@Override
			public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
				events.add("opened " + repository.getTitle() + " " + workspace.isActive());
			}

			@Override
			public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
				events.add("closing " + repository.getTitle());
			}
		});
		store.setConnection(local);
		// Opening fires repositoryOpened; both repositories open here with an active workspace.
		current.open();
		other.open();
		// Closing the connection that is no longer current fires nothing and leaves the other one
		// current.
		current.close();
		assertEquals(other, store.getRepositoryConnection());
		// Closing the current connection fires repositoryClosing and leaves the store with no
		// repository connection.
		other.close();
		assertEquals(List.of("opened Main true", "opened Other true", "closing Other"), events);
		assertEquals(null, store.getRepositoryConnection());
	}

	/**
	 * Records model store callbacks as strings for ordered comparison; the three revision
	 * callbacks record nothing.
	 */
	record RecordingListener(List<String> events) implements MTModelStoreListener {

		@Override
		public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repository) {
			events.add("added " + model.getUUID() + " " + repository.getTitle());
		}

		@Override
		public void modelRemoved(String uuid, ModelType modelType, MTWorkspace workspace, MTRepository repository) {
			events.add("removed " + uuid + " " + modelType.getID() + " " + repository.getTitle());
		}

		@Override
		public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
			// " by itself" is appended only when the event's source is the same object as the
			// header passed in.
			events.add("changed " + model.getTitle() + (event.getSource() == model ? " by itself" : ""));
		}

		@Override
		public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository) {
		}

		@Override
		public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository) {
		}

		@Override
		public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository) {
		}
	}
}
