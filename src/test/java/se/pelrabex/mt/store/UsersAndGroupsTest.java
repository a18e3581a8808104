/*
 * Tests how the store keeps users, server groups, access groups and permission groups, each test
 * against its own H2 database in memory. A temporary home holds an account.properties that names
 * the signed-in user, and each test gets a fresh connection, server, repository "Main" and a store
 * bound to that repository. Most checks write through the model objects, then read back through a
 * new lookup on the server or repository to see what was saved. Some rows are set up or inspected
 * with the store's raw SQL.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.MTUserHeader.ServerPrivilege;

/** Users, groups, access and permission groups, on H2 in memory. */
class UsersAndGroupsTest {

	/**
	 * Static, so one directory serves every test in the class and exists before signIn runs.
	 */
	@TempDir
	static Path home;

	LocalConnection local;
	MTServerImpl server;
	/**
	 * JUnit makes a new instance for each test by default, so each test also gets a new store.
	 */
	MTStoreImpl store = new MTStoreImpl();
	MTRepositoryImpl repository;

	@BeforeAll
	static void signIn() throws Exception {
		// The tests expect the current user to come from this file: id "jdoe", full name "Jane
		// Doe".
		Files.writeString(home.resolve("account.properties"), "user.id=jdoe\nuser.firstName=Jane\nuser.lastName=Doe\n");
		// Must be set before any test asks the store for its current user, since the account file
		// is found through this property.
		System.setProperty("galvovan.home", home.toString());
	}

	@BeforeEach
	void open() {
		// The random UUID gives each test a database of its own, and DB_CLOSE_DELAY=-1 keeps an H2
		// memory database alive when its last connection closes.
		local = new LocalConnection("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		server = local.getMTServer();
		repository = server.createRepository("Main", StoreTest.CONFIGURATION);
		// The store works on this one repository, so it must be bound before any test calls it.
		store.setDataSourceConnection(local.connectTo(repository));
	}

	@AfterEach
	void close() {
		local.close();
	}

	/**
	 * Only returns the varargs array, so a call can list privileges inline.
	 */
	static RepositoryPrivilege[] privileges(RepositoryPrivilege... privileges) {
		return privileges;
	}

	@Test
	void theLocalCurrentUserIsCreatedOnceAsAnAdministratorWithEveryPrivilege() {
		MTUser user = store.getCurrentUser();
		assertEquals("jdoe", user.getUserId());
		assertEquals("Jane Doe", user.getFullName());
		assertTrue(user.isAdmin() && user.isEnabled());
		assertTrue(user.hasPrivileges(repository, RepositoryPrivilege.values()));
		assertTrue(user.hasServerPrivileges(ServerPrivilege.values()));
		// A second call must give the same user rather than create another; findUsers(true) then
		// counts exactly one.
		assertEquals(user, store.getCurrentUser());
		assertEquals(1, server.findUsers(true).size());
	}

	@Test
	void repositoryUsersKeepThePrivilegesTheirUserObjectsHold() {
		// Bob's row leaves out enabled, and the checks below expect the column's default to count
		// as enabled.
		store.runUnsafeSQL("insert into mt_user (user_id, first_name, last_name) values ('bob', 'Bob', 'Berg')");
		store.runUnsafeSQL("insert into mt_user (user_id, first_name, last_name, enabled) values ('eve', 'Eve', 'Ek', FALSE)");
		// findUsers(false) leaves out disabled users, so Eve (enabled = FALSE) shows only in the
		// findUsers(true) list.
		assertEquals(List.of("bob"), server.findUsers(false).stream().map(MTUserHeader::getUserId).toList());
		assertEquals(List.of("bob", "eve"), server.findUsers(true).stream().map(MTUserHeader::getUserId).toList());

		// as ServerUsersModel.addUsers does it
		MTUserImpl bob = server.findUser("bob");
		repository.addUser(bob);
		RepositoryPrivilege.getDefault().forEach(privilege -> bob.addPrivilege(repository, privilege));
		// The user and privileges are only in memory until the repository is saved.
		repository.save();
		assertEquals(List.of(bob), repository.findUsers());
		MTUser reloaded = server.findUser("bob");
		assertTrue(reloaded.hasPrivileges(repository, RepositoryPrivilege.getDefault().toArray(RepositoryPrivilege[]::new)));
		// MANAGE_USERS is expected to be outside the default set.
		assertFalse(reloaded.hasPrivileges(repository, privileges(RepositoryPrivilege.MANAGE_USERS)));
		assertFalse(reloaded.hasServerPrivileges(new ServerPrivilege[] {ServerPrivilege.ACCEPT_DRAFTS}));

		// save() writes the privileges of the repositories the user belongs to
		MTRepositoryImpl other = server.createRepository("Other", StoreTest.CONFIGURATION);
		// These changes are saved through bob.save() alone, with no repository save.
		bob.addPrivilege(repository, RepositoryPrivilege.MANAGE_USERS);
		bob.removePrivilege(repository, RepositoryPrivilege.EXPORT_DATA);
		bob.addPrivilege(other, RepositoryPrivilege.PUBLISH);
		bob.save();
		reloaded = server.findUser("bob");
		// SNAPSHOT_CREATE is expected to survive from the defaults, next to the added
		// MANAGE_USERS.
		assertTrue(reloaded.hasPrivileges(repository, privileges(RepositoryPrivilege.MANAGE_USERS, RepositoryPrivilege.SNAPSHOT_CREATE)));
		assertFalse(reloaded.hasPrivileges(repository, privileges(RepositoryPrivilege.EXPORT_DATA)));
		// Bob was never added to Other, so his PUBLISH there is not written, and Other stays
		// without users.
		assertFalse(reloaded.hasPrivileges(other, privileges(RepositoryPrivilege.PUBLISH)));
		assertTrue(other.findUsers().isEmpty());

		repository.removeUser(bob);
		repository.save();
		assertTrue(repository.findUsers().isEmpty());
		// Removal also clears the privileges on the in-memory user object.
		assertFalse(bob.hasPrivileges(repository, privileges(RepositoryPrivilege.SNAPSHOT_CREATE)));
	}

	@Test
	void aServerGroupStandsForAccessAndPermissionGroupsWhichCompareByItsUUID() {
		server.createGroup("Editors");
		MTGroup group = server.findGroups().iterator().next();
		// One server group must serve as both an access group and a permission group.
		assertInstanceOf(MTAccessGroup.class, group);
		assertInstanceOf(MTPermissionGroup.class, group);

		MTAccessGroup access = repository.createAccessGroup(group);
		assertEquals(group, access);
		// The access group equals its server group but is not stored until it is saved.
		assertTrue(repository.findAccessGroups().isEmpty());
		access.addPrivilege(RepositoryPrivilege.MANAGE_LISTS);
		access.save();
		access.addPrivilege(RepositoryPrivilege.PUBLISH);
		// A second save updates the same access group rather than adding one, so the list below
		// holds one entry with both privileges.
		access.save();
		List<MTAccessGroup> accessGroups = repository.findAccessGroups();
		assertEquals(List.of(group), accessGroups);
		assertEquals(Set.of(RepositoryPrivilege.MANAGE_LISTS, RepositoryPrivilege.PUBLISH), Set.copyOf(accessGroups.get(0).getPrivileges()));
		// AddAccessorsDialog removes through a new access group of the server group
		repository.createAccessGroup(group).remove();
		// A new access group of the same server group is enough to remove the stored one.
		assertTrue(repository.findAccessGroups().isEmpty());

		MTPermissionGroup permission = repository.createPermissionGroup(group);
		permission.setPermissions(MTPermissions.getGroupPrivate());
		permission.save();
		// The permissions are compared by value with MTPermissions.equals.
		assertTrue(MTPermissions.equals(MTPermissions.getGroupPrivate(), repository.findPermissionGroups().get(0).getPermissions()));
		assertTrue(repository.findPermissionGroups().contains(group));
		permission.remove();
		assertTrue(repository.findPermissionGroups().isEmpty());
	}

	@Test
	void contentPermissionsFollowThePermissionGroupThroughTheStoreAndThroughPermissionGroupPanelsSQL() {
		MTPermissionGroup group = repository.createPermissionGroup(server.createGroup("Editors"));
		group.setPermissions(MTPermissions.getGroupWrite());
		group.save();
		long repositoryID = repository.getID();
		long groupID = group.getID();
		MTModelImpl inGroup = saveModel("u1");
		MTModelImpl outside = saveModel("u2");
		// The model is put in the group by SQL. The symbol created next is expected to take the
		// model's group, since the symbol query below finds it.
		store.runUnsafeSQL("update model set fk_group = " + groupID + " where model_id = " + inGroup.getID());
		inGroup.createSymbol("TASK", "In the group");
		store.runUnsafeSQL("insert into external_doc (fk_repository, title, fk_group) values (" + repositoryID + ", 'Doc', " + groupID + ")");

		// PermissionGroupPanel's queries, word for word
		int permissions = group.getPermissions().getValue();
		// runUnsafeSQL returns rows as lists: row 0 holds the column names and later rows the
		// values. Each query picks the group's content whose permissions differ from the group's
		// value.
		List<List> modelIDs = store.runUnsafeSQL(String.format("select model_id from model where fk_repository = %s and fk_group = %s and not permissions = %s;", repositoryID, groupID, permissions));
		List<List> symbolIDs = store.runUnsafeSQL(String.format("select id from symbol where fk_repository = %s and fk_group = %s and not permissions = %s;", repositoryID, groupID, permissions));
		List<List> documentIDs = store.runUnsafeSQL(String.format("select id from external_doc where fk_repository = %s and fk_group = %s and not permissions = %s;", repositoryID, groupID, permissions));
		// H2 may give the column name in upper case, hence toLowerCase.
		assertEquals("model_id", ((String) modelIDs.get(0).get(0)).toLowerCase());
		// Only the model in the group is found; the one outside has no fk_group.
		assertEquals(List.of(inGroup.getID()), modelIDs.get(1));
		assertInstanceOf(Long.class, symbolIDs.get(1).get(0));
		assertInstanceOf(Long.class, documentIDs.get(1).get(0));
		// An update returns one empty row.
		assertEquals(List.of(List.of()), store.runUnsafeSQL(String.format("update model set permissions = %s where model_id = %s and fk_group = %s;", permissions, modelIDs.get(1).get(0), groupID)));
		// Size 1 is just the header row: no model of the group differs any more.
		assertEquals(1, store.runUnsafeSQL(String.format("select model_id from model where fk_repository = %s and fk_group = %s and not permissions = %s;", repositoryID, groupID, permissions)).size());

		group.setPermissions(MTPermissions.getGroupPrivate());
		// Pushes the group's new value to every model, symbol and external document row that has
		// this group.
		group.updateContentPermissions();
		int privateValue = MTPermissions.getGroupPrivate().getValue();
		// subList(1, 4) skips the header and takes three rows: the model, the only symbol and the
		// only document. The union reads whole tables, so it relies on this test having made just
		// one of each.
		assertEquals(List.of(List.of(privateValue), List.of(privateValue), List.of(privateValue)),
				store.runUnsafeSQL("select permissions from model where model_id = " + inGroup.getID()
						+ " union all select permissions from symbol union all select permissions from external_doc").subList(1, 4));
		// The model outside the group keeps the no-access-control value.
		assertEquals(List.of(MTPermissions.getNoAccessControl().getValue()), store.runUnsafeSQL("select permissions from model where model_id = " + outside.getID()).get(1));
	}

	/**
	 * Creates a model in the current workspace with the given UUID, titles it with that UUID in
	 * the current language and saves it. It is cast to the implementation for getID and
	 * createSymbol.
	 */
	MTModelImpl saveModel(String uuid) {
		MTModel model = store.getCurrentWorkspace().createModel(new UnknownModelType("GENERAL_MODEL"), uuid);
		model.setTitle(store.getCurrentLanguage(), uuid);
		model.save();
		return (MTModelImpl) model;
	}
}
