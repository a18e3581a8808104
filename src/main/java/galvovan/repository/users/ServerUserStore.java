/*
 * Caches, for the editor, the users, groups and repositories it loads lazily from the store's
 * server, and the accessors of each repository. Each map is loaded once on first use and then kept
 * for the life of this object, while the list getters return freshly sorted copies. Only
 * repositories on which the current user holds MANAGE_USERS are loaded. A repository's accessors
 * are built from its users, resolved through the user cache, plus its access groups.
 */
package galvovan.repository.users;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;

public class ServerUserStore  {
	
	private final MTStore store;
	private Map<String,MTUser> users;
	private Map<String,MTGroup> groups;
	private Map<Long,MTRepository> repositories;
	
	/**
	 * Accessor lists keyed by repository ID. Each entry is filled by getAccessors and replaced
	 * only when a refetch is requested.
	 */
	private final Map<Long, List<RepoAccessor>> repoAccessors = new ConcurrentHashMap<>();
	
	public ServerUserStore(MTStore store) {
		this.store = store;
	}
	
	public List<MTGroup> getGroups() {
		if (groups == null) {
			// Collectors.toMap throws IllegalStateException if two groups share a UUID. The same
			// applies to user IDs and repository IDs below.
			groups = store.getServer().findGroups().stream()
					.collect(Collectors.toMap(MTGroupHeader::getUUID, Function.identity()));
		}
		return groups.values().stream().sorted(groupComp()).collect(Collectors.toList());
	}
	
	public MTGroup getGroup(String uuid) {
		// Called only to make sure the group map is loaded before the lookup.
		getGroups();
		return groups.get(uuid);
	}
	
	public List<MTUser> getUsers(boolean includeDisabled) {
		if (users == null) {
			users = store.getServer().findUsers(true).stream()
					.collect(Collectors.toMap(MTUserHeader::getUserId, Function.identity()));
		}
		return users.values().stream()
				.filter(u -> includeDisabled || u.isEnabled())
				.sorted(userComp())
				.collect(Collectors.toList());
	}
	
	public MTUser getUser(final String username, boolean includeDisabled) {
		getUsers(includeDisabled);
		MTUser user = users.get(username);
		// Returns null when the user is unknown, or when the user is disabled and includeDisabled
		// is false.
		return user == null || includeDisabled || user.isEnabled() ? user : null;
	}
	
	public List<MTRepository> getRepositories() {
		if (repositories == null) {
			repositories = store.getServer().findRepositories(false).stream()
					.filter(r -> store.getCurrentUser().hasPrivileges(r,
							new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_USERS}))
					.collect(Collectors.toMap(MTRepositoryHeader::getID, Function.identity()));
		}
		return repositories.values().stream().sorted(repoComp()).collect(Collectors.toList());
	}
	
	public MTRepository getRepository(long id) {
		getRepositories();
		return repositories.get(id);
	}
	
	public List<RepoAccessor> getAccessors(MTRepository r, boolean alwaysFetchFromDB) {
		// Reloads from the repository when forced or when this repository has no cached list.
		// Users are resolved with includeDisabled false, so disabled or unknown users are dropped.
		// Groups are appended and the combined list is sorted by RepoAccessor's natural order.
		if (alwaysFetchFromDB || !repoAccessors.containsKey(r.getID())) {
			List<RepoAccessor> result = r.findUsers().stream()
					.map(u -> getUser(u.getUserId(), false))
					.filter(Objects::nonNull)
					.map(RepoAccessor::new)
					.collect(Collectors.toList());
			result.addAll(r.findAccessGroups().stream().filter(Objects::nonNull).map(RepoAccessor::new).toList());
			Collections.sort(result);
			repoAccessors.put(r.getID(), result);					
		}
		// Returns a copy, so callers can change their list without altering the cache.
		return new ArrayList<>(repoAccessors.get(r.getID()));
	}
	
	public List<RepoAccessor> getAccessors(MTRepository r) {
		return getAccessors(r, false);
	}
	
	public List<MTPermissionGroup> getPermissionGroups(MTRepository repository) {
		return repository.findPermissionGroups()
				.stream()
				.sorted(groupComp())
				.toList();
	}	
	
	public void updateContentPermissions(MTPermissionGroup group, Consumer<Integer> progress) {
		// -1 marks the progress as indeterminate
		progress.accept(-1);
		group.updateContentPermissions();
	}
	
	private Comparator<MTRepository> repoComp() {
		// All three comparators order case-insensitively, by title for repositories and groups and
		// by full name for users.
		return (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle());
	}
	
	private Comparator<MTGroup> groupComp() {
		return (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle());
	}
	
	private Comparator<MTUser> userComp() {
		return (o1, o2) -> o1.getFullName().compareToIgnoreCase(o2.getFullName());		
	}
}
