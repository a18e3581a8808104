/*
 * A repository with its workspaces and users, and with access groups and permission groups each
 * created from a plain MTGroup.
 */
package se.pelrabex.extensions.store;

import java.util.List;

public interface MTRepository extends MTRepositoryHeader {

	List<MTWorkspace> findWorkspaces();

	List<MTUser> findUsers();

	void addUser(MTUser user);

	void removeUser(MTUser user);

	List<MTAccessGroup> findAccessGroups();

	MTAccessGroup createAccessGroup(MTGroup group);

	List<MTPermissionGroup> findPermissionGroups();

	MTPermissionGroup createPermissionGroup(MTGroup group);

	void save();
}
