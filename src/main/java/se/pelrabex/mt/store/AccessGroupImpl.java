/*
 * Keeps a group's privileges for one repository in access_group, keyed by repository and group id;
 * save and remove replace the server-group versions with row-level ones. save updates first and
 * inserts only when no row matched, so a second save changes the same row instead of adding one.
 */
package se.pelrabex.mt.store;

/** A group given access to a repository with its repository privileges. */
class AccessGroupImpl extends MTGroupImpl {

	private final long repositoryID;

	AccessGroupImpl(DatabaseConnection database, long id, String uuid, String title, long repositoryID) {
		super(database, id, uuid, title);
		this.repositoryID = repositoryID;
	}

	@Override
	public void save() {
		String privileges = MTUserImpl.joinNames(getPrivileges());
		if (database.update("update access_group set privileges = ? where fk_repository = ? and fk_group = ?", privileges, repositoryID, getID()) == 0) {
			database.update("insert into access_group (fk_repository, fk_group, privileges) values (?, ?, ?)", repositoryID, getID(), privileges);
		}
	}

	@Override
	public void remove() {
		database.update("delete from access_group where fk_repository = ? and fk_group = ?", repositoryID, getID());
	}
}
