package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

/** A database of repositories: the local one or a server. */
public interface MTServer {

	MTRepository findLiteRepository();

	MTRepository findRepository(long repositoryID);

	Collection<MTRepository> findRepositories(boolean includeDrafts);

	MTCompleteModel findDraft(String code);

	List<MTUser> findUsers(boolean includeDisabled);

	Collection<MTGroup> findGroups();
}
