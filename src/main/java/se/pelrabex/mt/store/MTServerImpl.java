package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.auth.MTAuth;

/** The repositories, users and groups of one database. */
public class MTServerImpl implements MTServer {

	private static final String LITE_REPOSITORY = "Lite Repository";
	private static final String DEFAULT_CONFIGURATION = "f486baf0-c231-11de-8a39-0800200c9a66";

	private final DatabaseConnection database;

	MTServerImpl(DatabaseConnection database) {
		this.database = database;
	}

	/** The repository flagged lite, created (a draft, with the default configuration) when there is none. */
	@Override
	public synchronized MTRepositoryImpl findLiteRepository() {
		List<Object[]> rows = database.query(MTRepositoryImpl.SELECT + " where lite = TRUE order by id");
		if (!rows.isEmpty()) {
			return new MTRepositoryImpl(database, rows.get(0));
		}
		return createRepository(LITE_REPOSITORY, MTRepositoryImpl.loadConfigurationContent(DEFAULT_CONFIGURATION), true);
	}

	@Override
	public MTRepositoryImpl findRepository(long repositoryID) {
		List<Object[]> rows = database.query(MTRepositoryImpl.SELECT + " where id = ?", repositoryID);
		return rows.isEmpty() ? null : new MTRepositoryImpl(database, rows.get(0));
	}

	@Override
	public List<MTRepository> findRepositories(boolean includeDrafts) {
		List<MTRepository> repositories = new ArrayList<>();
		for (Object[] row : database.query(MTRepositoryImpl.SELECT + (includeDrafts ? "" : " where draft = FALSE") + " order by title")) {
			repositories.add(new MTRepositoryImpl(database, row));
		}
		return repositories;
	}

	/** A repository with the active workspace "Default" and the languages its configuration names. */
	public MTRepositoryImpl createRepository(String title, String configurationContent) {
		return createRepository(title, configurationContent, false);
	}

	private MTRepositoryImpl createRepository(String title, String configurationContent, boolean lite) {
		long id = database.insert("insert into repository (uuid, title, draft, lite, configuration) values (?, ?, ?, ?, ?)",
				UUID.randomUUID().toString(), title, lite, lite, configurationContent);
		long workspaceID = database.insert("insert into workspace (fk_repository, title, active) values (?, 'Default', TRUE)", id);
		new ConfigurationHandlerImpl().setupConfiguration(findWorkspace(workspaceID));
		return findRepository(id);
	}

	public List<Folder> findFolders() {
		List<Folder> folders = new ArrayList<>();
		for (Object[] row : database.query("select id, title, fk_parent from folder order by title")) {
			folders.add(new Folder((Long) row[0], (String) row[1], (Long) row[2]));
		}
		return folders;
	}

	/** parentID null: a folder at the top. */
	public Folder createFolder(String title, Long parentID) {
		return new Folder(database.insert("insert into folder (title, fk_parent) values (?, ?)", title, parentID), title, parentID);
	}

	public void renameFolder(long folderID, String title) {
		database.update("update folder set title = ? where id = ?", title, folderID);
	}

	/** Deletes the folder and its sub-folders; their repositories move to the top. */
	public void removeFolder(long folderID) {
		database.update("delete from folder where id = ?", folderID);
	}

	MTWorkspaceImpl findWorkspace(long workspaceID) {
		List<Object[]> rows = database.query(MTWorkspaceImpl.SELECT + " where id = ?", workspaceID);
		return rows.isEmpty() ? null : new MTWorkspaceImpl(database, rows.get(0));
	}

	MTModelImpl findModel(long modelID) {
		List<Object[]> rows = database.query(MTModelImpl.SELECT + " where model_id = ?", modelID);
		return rows.isEmpty() ? null : new MTModelImpl(database, rows.get(0));
	}

	/** The model of the lite repository whose import code is that code. */
	@Override
	public MTModelImpl findDraft(String code) {
		List<Object[]> rows = database.query("select m.model_id from model m join repository r on r.id = m.fk_repository where r.lite = TRUE and m.import_code = ?", code);
		return rows.isEmpty() ? null : findModel((Long) rows.get(0)[0]);
	}

	@Override
	public List<MTUser> findUsers(boolean includeDisabled) {
		List<MTUser> users = new ArrayList<>();
		for (Object[] row : database.query(MTUserImpl.SELECT + (includeDisabled ? "" : " where enabled = TRUE") + " order by id")) {
			users.add(new MTUserImpl(database, row));
		}
		return users;
	}

	/** The user with that user id, null if there is none. */
	public MTUserImpl findUser(String userId) {
		List<Object[]> rows = database.query(MTUserImpl.SELECT + " where user_id = ?", userId);
		return rows.isEmpty() ? null : new MTUserImpl(database, rows.get(0));
	}

	/** The signed-in user, created on first use. */
	MTUserImpl findCurrentUser() {
		String userId = MTAuth.getUserId();
		MTUserImpl user = findUser(userId);
		if (user == null) {
			UserIdentity identity = MTAuth.getUserIdentity();
			user = createUser(userId, identity.getFirstName(), identity.getLastName(), database.isAdminByDefault());
		}
		return user;
	}

	MTUserImpl createUser(String userId, String firstName, String lastName, boolean admin) {
		database.update("insert into mt_user (user_id, first_name, last_name, enabled, admin) values (?, ?, ?, TRUE, ?)", userId, firstName, lastName, admin);
		return findUser(userId);
	}

	@Override
	public List<MTGroup> findGroups() {
		List<MTGroup> groups = new ArrayList<>();
		for (Object[] row : database.query("select id, uuid, title from mt_group order by title")) {
			groups.add(new MTGroupImpl(database, (Long) row[0], (String) row[1], (String) row[2]));
		}
		return groups;
	}

	public MTGroupImpl createGroup(String title) {
		String uuid = UUID.randomUUID().toString();
		return new MTGroupImpl(database, database.insert("insert into mt_group (uuid, title) values (?, ?)", uuid, title), uuid, title);
	}
}
