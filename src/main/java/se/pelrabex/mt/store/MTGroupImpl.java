package se.pelrabex.mt.store;

import java.util.EnumSet;
import java.util.Set;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;

/**
 * A server group. It is both an access group and a permission group so that it can stand for either
 * (GroupPanel); in no repository, its privileges and permissions are not stored. Equal by group UUID.
 */
public class MTGroupImpl implements MTAccessGroup, MTPermissionGroup {

	final DatabaseConnection database;
	private final long id;
	private final String uuid;
	private final String title;
	private final Set<RepositoryPrivilege> privileges = EnumSet.noneOf(RepositoryPrivilege.class);
	private MTPermissions permissions = MTPermissions.getNoAccessControl();

	MTGroupImpl(DatabaseConnection database, long id, String uuid, String title) {
		this.database = database;
		this.id = id;
		this.uuid = uuid;
		this.title = title;
	}

	/** The group's id: what model, symbol and external_doc rows hold in fk_group. */
	@Override
	public long getID() {
		return id;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Set<RepositoryPrivilege> getPrivileges() {
		return privileges;
	}

	@Override
	public void addPrivilege(RepositoryPrivilege privilege) {
		privileges.add(privilege);
	}

	@Override
	public void removePrivilege(RepositoryPrivilege privilege) {
		privileges.remove(privilege);
	}

	@Override
	public MTPermissions getPermissions() {
		return permissions;
	}

	@Override
	public void setPermissions(MTPermissions permissions) {
		this.permissions = permissions;
	}

	/** A group in no repository has no content. */
	@Override
	public void updateContentPermissions() {
	}

	@Override
	public void save() {
		database.update("update mt_group set title = ? where id = ?", title, id);
	}

	/** Deletes the group from the server, with its access and permission groups. */
	@Override
	public void remove() {
		database.update("delete from mt_group where id = ?", id);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MTGroupHeader g && uuid.equals(g.getUUID());
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}
}
