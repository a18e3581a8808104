/*
 * Answers server-wide lookups for one DatabaseConnection. It finds and creates repositories,
 * workspaces, models, users, groups and folders, each as a fresh object built from a query. Model
 * roles are written by addRole, which both moveToMaintenance and MTModelImpl.save use. The
 * signed-in user comes from MTAuth and is inserted into mt_user on first use, and the lite
 * repository is created on first request, so both of those lookups can write.
 */
package se.pelrabex.mt.store;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.auth.MTAuth;

/** The repositories, users and groups of one database. */
public class MTServerImpl implements MTServer {

	private static final String LITE_REPOSITORY = "Lite Repository";

	private final DatabaseConnection database;

	MTServerImpl(DatabaseConnection database) {
		this.database = database;
	}

	/** The repository flagged lite, created (a draft, with the default configuration) when there is none. */
	@Override
	public synchronized MTRepositoryImpl findLiteRepository() {
		// Ordered by id, so with several lite rows the lowest id is used. Being synchronized keeps
		// two callers on this object from each creating a lite repository.
		List<Object[]> rows = database.query(MTRepositoryImpl.SELECT + " where lite = TRUE order by id");
		if (!rows.isEmpty()) {
			return new MTRepositoryImpl(database, rows.get(0));
		}
		// The lite repository is created as a draft as well, so findRepositories(false) leaves it
		// out.
		return createRepository(LITE_REPOSITORY, MTRepositoryImpl.loadConfigurationContent(MTRepositoryImpl.DEFAULT_CONFIGURATION), true);
	}

	@Override
	public MTRepositoryImpl findRepository(long repositoryID) {
		List<Object[]> rows = database.query(MTRepositoryImpl.SELECT + " where id = ?", repositoryID);
		return rows.isEmpty() ? null : new MTRepositoryImpl(database, rows.get(0));
	}

	@Override
	public List<MTRepository> findRepositories(boolean includeDrafts) {
		List<MTRepository> repositories = new ArrayList<>();
		// Drafts, which include the lite repository, are filtered out in SQL; results are sorted
		// by title.
		for (Object[] row : database.query(MTRepositoryImpl.SELECT + (includeDrafts ? "" : " where draft = FALSE") + " order by title")) {
			repositories.add(new MTRepositoryImpl(database, row));
		}
		return repositories;
	}

	/** The repositories, drafts left out, that the user was given access to; all of them for an administrator. */
	public List<MTRepository> findRepositories(MTUser user) {
		MTUserImpl impl = (MTUserImpl) user;
		// Goes through findRepositories(false), so an administrator gets no drafts either. Other
		// users need an entry for the repository id in their privileges map.
		return findRepositories(false).stream().filter(repository -> impl.isAdmin() || impl.privileges.containsKey(repository.getID())).toList();
	}

	/** The account's server of this database; null for the local one. */
	public Server getServer() {
		return database instanceof ServerConnection server ? server.getServer() : null;
	}

	/**
	 * The models of active workspaces in which the user holds a role, and the lite repository's models that have
	 * an import code, with the user's roles: one query.
	 */
	public List<ModelReferenceImpl> findModelReferences(MTUser user) {
		long userID = ((MTUserImpl) user).id;
		// Template for one role test. String.format fills in a fixed role name, and the ? takes
		// the user id, so each use needs one parameter.
		String role = "exists (select 1 from model_user_role u where u.fk_model = m.model_id and u.fk_user = ? and u.model_role = '%s')";
		// Columns 0 to 16 are: the model fields, the repository and workspace titles, and one
		// title (the repository language with the lowest id first, titles in unknown languages
		// last). They end with the lite flag, the import code and three booleans for the
		// maintainer, reviewer and approver roles.
		String sql = "select m.model_id, m.uuid, m.fk_repository, r.title, m.fk_workspace, w.title, m.type_id, m.prefix, m.workflow_state, m.revision, m.status_changed, "
				+ "(select t.title from model_title t left join repository_language l on l.fk_repository = m.fk_repository and l.uuid = t.language_uuid "
				+ "where t.fk_model = m.model_id order by l.id nulls last limit 1), r.lite, m.import_code, "
				+ String.format(role, "MAINTAINER") + ", " + String.format(role, "REVIEWER") + ", " + String.format(role, "APPROVER")
				+ " from model m join repository r on r.id = m.fk_repository join workspace w on w.id = m.fk_workspace where w.active = TRUE"
				+ " and (r.lite = TRUE and m.import_code is not null or exists (select 1 from model_user_role u where u.fk_model = m.model_id and u.fk_user = ?))";
		// Four ids are passed: three for the role columns and one for the final exists filter, in
		// the order they appear in the text.
		return database.query(sql, userID, userID, userID, userID).stream().map(ModelReferenceImpl::new).toList();
	}

	/**
	 * Moves the model into the repository's active workspace in maintenance, with these users in its roles
	 * instead of those it had.
	 */
	public void moveToMaintenance(long modelID, MTRepository repository, Set<MTUserHeader> maintainers, Set<MTUserHeader> reviewers, Set<MTUserHeader> approvers) {
		// Sorting active desc puts an active workspace first, otherwise the lowest id is used.
		// get(0) throws when the repository has no workspace.
		long workspaceID = (Long) database.query("select id from workspace where fk_repository = ? order by active desc, id", repository.getID()).get(0)[0];
		database.update("update model set fk_repository = ?, fk_workspace = ?, workflow_state = ?, status_changed = ? where model_id = ?",
				repository.getID(), workspaceID, WorkflowState.MAINTENANCE.name(), new Timestamp(System.currentTimeMillis()), modelID);
		// Symbols carry their own repository column, so they are moved together with the model.
		database.update("update symbol set fk_repository = ? where fk_model = ?", repository.getID(), modelID);
		// The old roles are deleted first so the given sets replace them fully; a user listed in
		// two sets gets both roles.
		database.update("delete from model_user_role where fk_model = ?", modelID);
		maintainers.forEach(user -> addRole(modelID, user, "MAINTAINER"));
		reviewers.forEach(user -> addRole(modelID, user, "REVIEWER"));
		approvers.forEach(user -> addRole(modelID, user, "APPROVER"));
	}

	/** role: MAINTAINER, REVIEWER or APPROVER. */
	void addRole(long modelID, MTUserHeader user, String role) {
		// The header's user id is resolved to the mt_user row inside the insert itself; if no such
		// user exists, no row is inserted.
		database.update("insert into model_user_role (fk_model, fk_user, model_role) select ?, id, ? from mt_user where user_id = ?", modelID, role, user.getUserId());
	}

	/** A repository with the active workspace "Default" and the languages its configuration names. */
	public MTRepositoryImpl createRepository(String title, String configurationContent) {
		return createRepository(title, configurationContent, false);
	}

	private MTRepositoryImpl createRepository(String title, String configurationContent, boolean lite) {
		// lite is passed twice because a lite repository is both a draft and lite, while any other
		// is neither.
		long id = database.insert("insert into repository (uuid, title, draft, lite, configuration) values (?, ?, ?, ?, ?)",
				UUID.randomUUID().toString(), title, lite, lite, configurationContent);
		long workspaceID = database.insert("insert into workspace (fk_repository, title, active) values (?, 'Default', TRUE)", id);
		// Needs the workspace row just inserted, so it runs after both inserts and before the
		// repository is reread.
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
		// If a code occurs more than once, only the first matching row is used; the model is then
		// loaded in full with its titles.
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
	public MTUserImpl findCurrentUser() {
		// Looks the user up by the signed-in id first. Only on a miss is the identity asked for
		// names, and the admin flag then comes from the connection's default.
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
		// Reread so the returned object carries the generated id and the stored values.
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
		// The UUID is generated here so the returned group can be built without rereading the row.
		return new MTGroupImpl(database, database.insert("insert into mt_group (uuid, title) values (?, ?)", uuid, title), uuid, title);
	}
}
