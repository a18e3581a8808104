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

	static final String SELECT = "select id, title, draft, configuration from repository";

	private final DatabaseConnection database;
	private final long id;
	private final String title;
	private final boolean draft;
	private final String configurationContent;
	private final Set<MTUserImpl> addedUsers = new LinkedHashSet<>();
	private final Set<MTUserImpl> removedUsers = new LinkedHashSet<>();

	MTRepositoryImpl(DatabaseConnection database, Object[] row) {
		this.database = database;
		this.id = (Long) row[0];
		this.title = (String) row[1];
		this.draft = (Boolean) row[2];
		this.configurationContent = (String) row[3];
	}

	/** The content of the configuration resource /galvovan/configurations/&lt;uuid&gt;.xml. */
	public static String loadConfigurationContent(String configurationUUID) {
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
		for (Object[] row : database.query("select uuid, name from repository_language where fk_repository = ? order by id", id)) {
			languages.add(new MTLanguageImpl((String) row[0], (String) row[1]));
		}
		return languages;
	}

	public MTLanguage createLanguage(String uuid, String name) {
		database.update("insert into repository_language (fk_repository, uuid, name) values (?, ?, ?)", id, uuid, name);
		return new MTLanguageImpl(uuid, name);
	}

	@Override
	public List<MTUser> findUsers() {
		List<MTUser> users = new ArrayList<>();
		for (Object[] row : database.query(MTUserImpl.SELECT + " where id in (select fk_user from repository_user where fk_repository = ?) order by id", id)) {
			users.add(new MTUserImpl(database, row));
		}
		return users;
	}

	@Override
	public synchronized void addUser(MTUser user) {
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
		for (MTUserImpl user : addedUsers) {
			database.update("delete from repository_user where fk_repository = ? and fk_user = ?", id, user.id);
			database.update("insert into repository_user (fk_repository, fk_user, privileges) values (?, ?, ?)", id, user.id,
					MTUserImpl.joinNames(user.privileges.getOrDefault(id, Set.of())));
		}
		for (MTUserImpl user : removedUsers) {
			database.update("delete from repository_user where fk_repository = ? and fk_user = ?", id, user.id);
			user.privileges.remove(id);
		}
		addedUsers.clear();
		removedUsers.clear();
	}

	@Override
	public List<MTAccessGroup> findAccessGroups() {
		List<MTAccessGroup> groups = new ArrayList<>();
		for (Object[] row : database.query("select g.id, g.uuid, g.title, a.privileges from access_group a join mt_group g on g.id = a.fk_group where a.fk_repository = ? order by g.title", id)) {
			AccessGroupImpl group = new AccessGroupImpl(database, (Long) row[0], (String) row[1], (String) row[2], id);
			group.getPrivileges().addAll(MTUserImpl.parseNames(RepositoryPrivilege.class, (String) row[3]));
			groups.add(group);
		}
		return groups;
	}

	/** An unsaved access group of that group here, without privileges. */
	@Override
	public MTAccessGroup createAccessGroup(MTGroup group) {
		MTGroupImpl g = (MTGroupImpl) group;
		return new AccessGroupImpl(database, g.getID(), g.getUUID(), g.getTitle(), id);
	}

	@Override
	public List<MTPermissionGroup> findPermissionGroups() {
		List<MTPermissionGroup> groups = new ArrayList<>();
		for (Object[] row : database.query("select g.id, g.uuid, g.title, p.permissions from permission_group p join mt_group g on g.id = p.fk_group where p.fk_repository = ? order by g.title", id)) {
			PermissionGroupImpl group = new PermissionGroupImpl(database, (Long) row[0], (String) row[1], (String) row[2], id);
			group.setPermissions(MTPermissions.valueOf((Integer) row[3]));
			groups.add(group);
		}
		return groups;
	}

	/** An unsaved permission group of that group here, without access control. */
	@Override
	public MTPermissionGroup createPermissionGroup(MTGroup group) {
		MTGroupImpl g = (MTGroupImpl) group;
		return new PermissionGroupImpl(database, g.getID(), g.getUUID(), g.getTitle(), id);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MTRepositoryImpl r && r.id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
