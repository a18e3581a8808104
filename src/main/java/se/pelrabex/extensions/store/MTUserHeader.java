/*
 * A user's ID, plus the privilege kinds used on repositories and on the server.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.EnumSet;

public interface MTUserHeader {

	String getUserId();

	enum RepositoryPrivilege {
		MANAGE_USERS,
		MANAGE_WORKFLOW,
		LANGUAGE_EDIT,
		MANAGE_LISTS,
		MANAGE_LAYERS,
		SNAPSHOT_CREATE,
		SNAPSHOT_LOCK,
		THROW_OUT,
		EXPORT_DATA,
		PUBLISH,
		MANAGE_FIELDS,
		LOCK_PREFIX,
		EDIT_APPROVED;

		/** What a user newly added to a repository gets. */
		public static Collection<RepositoryPrivilege> getDefault() {
			// EnumSet.of builds a new mutable set on each call, so a caller may change it without
			// affecting other callers.
			return EnumSet.of(SNAPSHOT_CREATE, EXPORT_DATA);
		}
	}

	enum ServerPrivilege {
		ACCEPT_DRAFTS
	}
}
