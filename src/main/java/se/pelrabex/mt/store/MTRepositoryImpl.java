/*
 * Wraps one repository row read through SELECT. Its title, draft flag, template flag,
 * configuration and folder are fixed when it is read, while the setters and remove write straight
 * to the database. Workspaces, languages, users, access groups and permission groups are read
 * fresh by each find call. Membership changes are staged by addUser and removeUser and written
 * only by save(), under the same lock. Equality is by id, so two objects read separately for one
 * repository are equal.
 */
package se.pelrabex.mt.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;

/** A repository; users added or removed take effect on save(). */
public class MTRepositoryImpl implements MTRepository {

	/**
	 * The column order matches the row constructor: id, title, draft, configuration, template,
	 * folder.
	 */
	static final String SELECT = "select id, title, draft, configuration, template, fk_folder from repository";

	private final DatabaseConnection database;
	private final long id;
	private final String title;
	private final boolean draft;
	private final String configurationContent;
	private final boolean template;
	/** null: the repository is in no folder. */
	private final Long folderID;
	/**
	 * Staged membership changes. Each add removes the user from the other set and each remove does
	 * the reverse, so a user sits in at most one set and the last call wins.
	 */
	private final Set<MTUserImpl> addedUsers = new LinkedHashSet<>();
	private final Set<MTUserImpl> removedUsers = new LinkedHashSet<>();

	MTRepositoryImpl(DatabaseConnection database, Object[] row) {
		this.database = database;
		this.id = (Long) row[0];
		this.title = (String) row[1];
		this.draft = (Boolean) row[2];
		this.configurationContent = (String) row[3];
		this.template = (Boolean) row[4];
		this.folderID = (Long) row[5];
	}

	/** The UUID of the default repository configuration. */
	public static final String DEFAULT_CONFIGURATION = "f486baf0-c231-11de-8a39-0800200c9a66";

	/** The content of the configuration resource /galvovan/configurations/&lt;uuid&gt;.xml. */
	public static String loadConfigurationContent(String configurationUUID) {
		// Looks the file up on the class path. A missing resource gives null, which is turned into
		// IllegalArgumentException, and read errors are rethrown unchecked. The content is decoded
		// as UTF-8.
		try (InputStream in = MTRepositoryImpl.class.getResourceAsStream("/galvovan/configurations/" + configurationUUID + ".xml")) {
			if (in == null) {
				throw new IllegalArgumentException("No configuration " + configurationUUID);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public long getID() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean isDraft() {
		return draft;
	}

	public String getConfigurationContent() {
		return configurationContent;
	}

	public boolean isTemplate() {
		return template;
	}

	public Long getFolderID() {
		return folderID;
	}

	/** The setters and remove write the database at once; this object keeps the values it was read with. */
	public void setTitle(String title) {
		database.update("update repository set title = ? where id = ?", title, id);
	}

	public void setTemplate(boolean template) {
		database.update("update repository set template = ? where id = ?", template, id);
	}

	public void setFolderID(Long folderID) {
		database.update("update repository set fk_folder = ? where id = ?", folderID, id);
	}

	public void remove() {
		database.update("delete from repository where id = ?", id);
	}

	/** A new workspace, neither active nor locked, with a copy of the active workspace's models, their titles and symbols. */
	public MTWorkspaceImpl createSnapshot(String title) {
		// The workspace row is inserted first so that the copied models can point at its generated
		// id.
		long workspaceID = database.insert("insert into workspace (fk_repository, title) values (?, ?)", id, title);
		// Each model of the repository's active workspace is copied in turn: first the model row,
		// then its titles, then its symbols, each keyed by the new model id. If no workspace is
		// active, the snapshot is empty.
		for (Object[] row : database.query("select m.model_id from model m join workspace w on w.id = m.fk_workspace where w.fk_repository = ? and w.active = TRUE", id)) {
			// The cast gives the parameter in the select list a definite type.
			long modelID = database.insert("insert into model (uuid, fk_repository, fk_workspace, type_id, prefix, workflow_state, revision, status_changed, fk_group, permissions) "
					+ "select uuid, fk_repository, cast(? as bigint), type_id, prefix, workflow_state, revision, status_changed, fk_group, permissions from model where model_id = ?", workspaceID, row[0]);
			database.update("insert into model_title (fk_model, language_uuid, title) select cast(? as bigint), language_uuid, title from model_title where fk_model = ?", modelID, row[0]);
			database.update("insert into symbol (fk_model, fk_repository, type_id, title, fk_group, permissions) "
					+ "select cast(? as bigint), fk_repository, type_id, title, fk_group, permissions from symbol where fk_model = ?", modelID, row[0]);
		}
		// Reread, so the returned object reflects the stored row.
		return database.getMTServer().findWorkspace(workspaceID);
	}

	@Override
	public List<MTWorkspace> findWorkspaces() {
		List<MTWorkspace> workspaces = new ArrayList<>();
		for (Object[] row : database.query(MTWorkspaceImpl.SELECT + " where fk_repository = ? order by id", id)) {
			workspaces.add(new MTWorkspaceImpl(database, row));
		}
		return workspaces;
	}

	public List<MTLanguage> findLanguages() {
		List<MTLanguage> languages = new ArrayList<>();
		// Ordered by row id. MTStoreImpl takes the first entry of this list as the current
		// language.
		for (Object[] row : database.query("select uuid, name from repository_language where fk_repository = ? order by id", id)) {
			languages.add(new MTLanguageImpl((String) row[0], (String) row[1]));
		}
		return languages;
	}

	public MTLanguage createLanguage(String uuid, String name) {
		// The returned language is built from the arguments and not reread.
		database.update("insert into repository_language (fk_repository, uuid, name) values (?, ?, ?)", id, uuid, name);
		return new MTLanguageImpl(uuid, name);
	}

	@Override
	public List<MTUser> findUsers() {
		List<MTUser> users = new ArrayList<>();
		// Gives the users that have a repository_user row for this repository, in user id order.
		// Staged additions and removals do not show until save().
		for (Object[] row : database.query(MTUserImpl.SELECT + " where id in (select fk_user from repository_user where fk_repository = ?) order by id", id)) {
			users.add(new MTUserImpl(database, row));
		}
		return users;
	}

	@Override
	public synchronized void addUser(MTUser user) {
		// The cast fails for a user of another MTUser implementation.
		removedUsers.remove(user);
		addedUsers.add((MTUserImpl) user);
	}

	@Override
	public synchronized void removeUser(MTUser user) {
		addedUsers.remove(user);
		removedUsers.add((MTUserImpl) user);
	}

	/** Adds the added users, with the privileges each user object holds here now, and removes the removed ones. */
	@Override
	public synchronized void save() {
		// Deleting before inserting replaces any earlier row, so re-adding a user who already has
		// access rewrites the privileges instead of adding a second row. The privileges come from
		// the user object's map for this repository id, or are empty if the map has none.
		for (MTUserImpl user : addedUsers) {
			database.update("delete from repository_user where fk_repository = ? and fk_user = ?", id, user.id);
			database.update("insert into repository_user (fk_repository, fk_user, privileges) values (?, ?, ?)", id, user.id,
					MTUserImpl.joinNames(user.privileges.getOrDefault(id, Set.of())));
		}
		for (MTUserImpl user : removedUsers) {
			database.update("delete from repository_user where fk_repository = ? and fk_user = ?", id, user.id);
			// Also drops the repository from the in-memory user object so that it agrees with the
			// database.
			user.privileges.remove(id);
		}
		// Both sets are cleared after writing, so a second save() with no new calls writes
		// nothing.
		addedUsers.clear();
		removedUsers.clear();
	}

	@Override
	public List<MTAccessGroup> findAccessGroups() {
		List<MTAccessGroup> groups = new ArrayList<>();
		// Joins each access row to its group and sorts by group title; the privilege text is
		// parsed into RepositoryPrivilege values.
		for (Object[] row : database.query("select g.id, g.uuid, g.title, a.privileges from access_group a join mt_group g on g.id = a.fk_group where a.fk_repository = ? order by g.title", id)) {
			AccessGroupImpl group = new AccessGroupImpl(database, (Long) row[0], (String) row[1], (String) row[2], id);
			group.getPrivileges().addAll(MTUserImpl.parseNames(RepositoryPrivilege.class, (String) row[3]));
			groups.add(group);
		}
		return groups;
	}

	/**
	 * The access group of that group here: with its stored privileges if the group has access, else unsaved and
	 * without privileges (so that saving it again keeps what it has).
	 */
	@Override
	public MTAccessGroup createAccessGroup(MTGroup group) {
		MTGroupImpl g = (MTGroupImpl) group;
		AccessGroupImpl access = new AccessGroupImpl(database, g.getID(), g.getUUID(), g.getTitle(), id);
		// With no row the privileges stay empty; each row found adds its parsed privileges to the
		// same set.
		for (Object[] row : database.query("select privileges from access_group where fk_repository = ? and fk_group = ?", id, g.getID())) {
			access.getPrivileges().addAll(MTUserImpl.parseNames(RepositoryPrivilege.class, (String) row[0]));
		}
		return access;
	}

	@Override
	public List<MTPermissionGroup> findPermissionGroups() {
		List<MTPermissionGroup> groups = new ArrayList<>();
		// Same shape as findAccessGroups, except that the last column is an integer permissions
		// value.
		for (Object[] row : database.query("select g.id, g.uuid, g.title, p.permissions from permission_group p join mt_group g on g.id = p.fk_group where p.fk_repository = ? order by g.title", id)) {
			PermissionGroupImpl group = new PermissionGroupImpl(database, (Long) row[0], (String) row[1], (String) row[2], id);
			group.setPermissions(MTPermissions.valueOf((Integer) row[3]));
			groups.add(group);
		}
		return groups;
	}

	/**
	 * The permission group of that group here: with its stored permissions if the group is one, else unsaved and
	 * without access control (so that saving it again keeps its scheme).
	 */
	@Override
	public MTPermissionGroup createPermissionGroup(MTGroup group) {
		MTGroupImpl g = (MTGroupImpl) group;
		PermissionGroupImpl permission = new PermissionGroupImpl(database, g.getID(), g.getUUID(), g.getTitle(), id);
		// With no row the permissions keep their initial value; with several rows the last one set
		// wins.
		for (Object[] row : database.query("select permissions from permission_group where fk_repository = ? and fk_group = ?", id, g.getID())) {
			permission.setPermissions(MTPermissions.valueOf((Integer) row[0]));
		}
		return permission;
	}

	@Override
	public boolean equals(Object o) {
		// Only another MTRepositoryImpl with the same id is equal, whatever its title or staged
		// users.
		return o instanceof MTRepositoryImpl r && r.id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
