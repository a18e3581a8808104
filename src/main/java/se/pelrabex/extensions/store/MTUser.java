/*
 * A user with a full name, optional global ID, avatar, enabled and admin flags, and per-repository
 * and server privileges, checked as arrays and changed one at a time.
 */
package se.pelrabex.extensions.store;

import java.util.Optional;

import javax.swing.Icon;

public interface MTUser extends MTUserHeader {

	String getFullName();

	Optional<String> getGlobalID();

	Icon getAvatar24();

	boolean isEnabled();

	boolean isAdmin();

	boolean hasPrivileges(MTRepository repository, RepositoryPrivilege[] privileges);

	boolean hasServerPrivileges(ServerPrivilege[] privileges);

	void addPrivilege(MTRepository repository, RepositoryPrivilege privilege);

	void removePrivilege(MTRepository repository, RepositoryPrivilege privilege);

	void save();
}
