/*
 * Keeps a group's permission value for one repository in the permission_group row keyed by
 * repository and group id. save updates that row or inserts it, remove deletes it, and
 * updateContentPermissions copies the same value onto the group's rows in three content tables of
 * that repository.
 */
package se.pelrabex.mt.store;

/** A group used as a permission group of a repository: its content there gets the group's permissions. */
class PermissionGroupImpl extends MTGroupImpl {

	private final long repositoryID;

	PermissionGroupImpl(DatabaseConnection database, long id, String uuid, String title, long repositoryID) {
		super(database, id, uuid, title);
		this.repositoryID = repositoryID;
	}

	@Override
	public void save() {
		int permissions = getPermissions().getValue();
		// An update count of 0 means no row exists yet for this repository and group, so one is
		// inserted with the same value.
		if (database.update("update permission_group set permissions = ? where fk_repository = ? and fk_group = ?", permissions, repositoryID, getID()) == 0) {
			database.update("insert into permission_group (fk_repository, fk_group, permissions) values (?, ?, ?)", repositoryID, getID(), permissions);
		}
	}

	@Override
	public void remove() {
		database.update("delete from permission_group where fk_repository = ? and fk_group = ?", repositoryID, getID());
	}

	@Override
	public void updateContentPermissions() {
		for (String table : new String[] {"model", "symbol", "external_doc"}) {
			// Each table gets the same value on the rows of this repository and group.
			// getPermissions is read again for each table.
			database.update("update " + table + " set permissions = ? where fk_repository = ? and fk_group = ?", getPermissions().getValue(), repositoryID, getID());
		}
	}
}
