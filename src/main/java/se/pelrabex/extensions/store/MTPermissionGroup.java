package se.pelrabex.extensions.store;

/** A group used as a permission group of a repository: its content gets the group's permissions. */
public interface MTPermissionGroup extends MTGroup {

	long getID();

	MTPermissions getPermissions();

	void setPermissions(MTPermissions permissions);

	void updateContentPermissions();

	void save();

	void remove();
}
