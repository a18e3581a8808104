package se.pelrabex.extensions.store;

import java.util.Collection;

/** A group given access to a repository, with its repository privileges. */
public interface MTAccessGroup extends MTGroup {

	Collection<MTUserHeader.RepositoryPrivilege> getPrivileges();

	void addPrivilege(MTUserHeader.RepositoryPrivilege privilege);

	void removePrivilege(MTUserHeader.RepositoryPrivilege privilege);

	void save();

	void remove();
}
