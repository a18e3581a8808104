/*
 * Builds a user from one row of SELECT, in that column order, and loads its per-repository
 * privileges from repository_user while it is constructed. Privileges are stored as comma-joined
 * enum names; parseNames and joinNames convert between that text and enum sets. addPrivilege and
 * removePrivilege change only the in-memory map, and save writes each repository's set back; the
 * methods that touch the map synchronize on the user. Admins pass every privilege check regardless
 * of the sets, and equality and hashing go by the user id alone.
 */
package se.pelrabex.mt.store;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;

/** A user with the privileges held in each repository; privilege changes are written by save(). */
public class MTUserImpl implements MTUser {

	/**
	 * The column order must match the row indexes the constructor reads, from id at 0 to
	 * server_privileges at 7.
	 */
	static final String SELECT = "select id, user_id, first_name, last_name, global_id, enabled, admin, server_privileges from mt_user";

	/**
	 * One blank, fully transparent 24 by 24 image is shared as every user's avatar.
	 */
	private static final Icon AVATAR = new ImageIcon(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB));

	private final DatabaseConnection database;
	final long id;
	private final String userId;
	private final String firstName;
	private final String lastName;
	private final String globalID;
	private final boolean enabled;
	private final boolean admin;
	private final Set<ServerPrivilege> serverPrivileges;
	/** Repository id to the privileges held there. */
	final Map<Long, Set<RepositoryPrivilege>> privileges = new HashMap<>();

	/**
	 * The casts fail with ClassCastException if the row's column types differ from these. Each
	 * user built runs one more query for its repository memberships.
	 */
	MTUserImpl(DatabaseConnection database, Object[] row) {
		this.database = database;
		this.id = (Long) row[0];
		this.userId = (String) row[1];
		this.firstName = (String) row[2];
		this.lastName = (String) row[3];
		this.globalID = (String) row[4];
		this.enabled = (Boolean) row[5];
		this.admin = (Boolean) row[6];
		this.serverPrivileges = parseNames(ServerPrivilege.class, (String) row[7]);
		for (Object[] repository : database.query("select fk_repository, privileges from repository_user where fk_user = ?", id)) {
			privileges.put((Long) repository[0], parseNames(RepositoryPrivilege.class, (String) repository[1]));
		}
	}

	/**
	 * Empty pieces are skipped, so an empty string gives an empty set and a doubled or trailing
	 * comma adds nothing. An unknown name makes Enum.valueOf throw IllegalArgumentException, and
	 * names must not be null.
	 */
	static <E extends Enum<E>> Set<E> parseNames(Class<E> type, String names) {
		Set<E> values = EnumSet.noneOf(type);
		for (String name : names.split(",")) {
			if (!name.isEmpty()) {
				values.add(Enum.valueOf(type, name));
			}
		}
		return values;
	}

	/**
	 * This is the inverse of parseNames: an empty collection gives an empty string, which
	 * parseNames reads back as an empty set. For an EnumSet the names follow declaration order.
	 */
	static String joinNames(Collection<? extends Enum<?>> values) {
		return values.stream().map(Enum::name).collect(Collectors.joining(","));
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String getFullName() {
		// A null first or last name shows as the text null.
		return firstName + " " + lastName;
	}

	@Override
	public Optional<String> getGlobalID() {
		// A null global id gives an empty Optional.
		return Optional.ofNullable(globalID);
	}

	@Override
	public Icon getAvatar24() {
		return AVATAR;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isAdmin() {
		return admin;
	}

	@Override
	public synchronized boolean hasPrivileges(MTRepository repository, RepositoryPrivilege[] privileges) {
		// Every requested privilege must be in the set stored under the repository's id. A
		// repository with no entry counts as holding none, and an empty array always passes, since
		// containsAll of an empty list is true.
		return admin || this.privileges.getOrDefault(repository.getID(), Set.of()).containsAll(Arrays.asList(privileges));
	}

	@Override
	public boolean hasServerPrivileges(ServerPrivilege[] privileges) {
		return admin || serverPrivileges.containsAll(Arrays.asList(privileges));
	}

	@Override
	public synchronized void addPrivilege(MTRepository repository, RepositoryPrivilege privilege) {
		// A repository not yet in the map gets a new empty EnumSet first. The change stays in
		// memory until save().
		privileges.computeIfAbsent(repository.getID(), r -> EnumSet.noneOf(RepositoryPrivilege.class)).add(privilege);
	}

	@Override
	public synchronized void removePrivilege(MTRepository repository, RepositoryPrivilege privilege) {
		// For a repository not in the map, the removal goes to a throwaway set, so nothing changes
		// and no entry is added.
		privileges.getOrDefault(repository.getID(), EnumSet.noneOf(RepositoryPrivilege.class)).remove(privilege);
	}

	/** Writes the privileges held in the repositories the user belongs to (nothing else of a user changes). */
	@Override
	public synchronized void save() {
		// One update runs per map entry, and each replaces the stored text with the joined names
		// of the current set, so an emptied set writes an empty string.
		privileges.forEach((repositoryID, held) -> database.update("update repository_user set privileges = ? where fk_repository = ? and fk_user = ?",
				joinNames(held), repositoryID, id));
	}

	@Override
	public boolean equals(Object o) {
		// Matches any MTUser with the same user id, not only this class, which keeps it consistent
		// with hashCode.
		return o instanceof MTUser u && u.getUserId().equals(userId);
	}

	@Override
	public int hashCode() {
		return userId.hashCode();
	}
}
