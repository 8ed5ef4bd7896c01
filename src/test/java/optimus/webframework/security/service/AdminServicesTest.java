/*
 * Integration tests for the tenant, user, group and permission services, run inside the started
 * application that WebTestSupport provides together with newTenant, newUser, settings, rows, jdbc
 * and browser. Each test creates its own tenant, so the rows it inspects belong to that test
 * alone. A test drives a service and then checks the outcome both through the service getters and
 * with direct JDBC counts on the OWF tables. The helpers build paged requests, persisted groups
 * and expectations that ignore order.
 */
package optimus.webframework.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import optimus.webframework.core.json.DataSourceRequest;
import optimus.webframework.core.json.DataSourceResponse;
import optimus.webframework.security.core.web.auth.TenantUsernamePasswordAuthenticationToken;
import optimus.webframework.security.model.Group;
import optimus.webframework.security.model.GroupPermission;
import optimus.webframework.security.model.Tenant;
import optimus.webframework.security.model.User;
import optimus.webframework.security.model.UserPermission;
import optimus.webframework.security.password.PasswordEncoder;
import optimus.webframework.security.utils.SecurityUtils;
import optimus.webframework.security.web.WebTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

class AdminServicesTest extends WebTestSupport {

	@Autowired
	private GroupService groupService;

	@Autowired
	private GroupMemberService groupMemberService;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private UserPermissionService userPermissionService;

	@Autowired
	private GroupPermissionService groupPermissionService;

	/**
	 * Builds a DataSourceRequest that skips skip rows, takes take rows and sorts on one field in
	 * "asc" or "desc" order; for example page(1, 1, "username", "asc") over three users yields
	 * only the second.
	 */
	private static DataSourceRequest page(int skip, int take, String field, String dir) {
		DataSourceRequest request = new DataSourceRequest();
		request.setSkip(skip);
		request.setTake(take);
		DataSourceRequest.SortDescriptor sort = new DataSourceRequest.SortDescriptor();
		sort.setField(field);
		sort.setDir(dir);
		request.setSort(Arrays.asList(sort));
		return request;
	}

	/**
	 * Persists a group through the service; a null users or permissions list is passed through
	 * unchanged, which the tests use for a group with no members or no permissions.
	 */
	private Group newGroup(String tenantId, String name, List<String> users, List<String> permissions) {
		Group group = new Group();
		group.setTenantId(tenantId);
		group.setGroupname(name);
		group.setUsers(users);
		group.setPermissions(permissions);
		groupService.create(group);
		return group;
	}

	/**
	 * A TreeSet makes comparisons ignore order and duplicates, since the services may return
	 * permissions in any order.
	 */
	private static Set<String> set(String... values) {
		return new TreeSet<>(Arrays.asList(values));
	}

	@Test
	void managesTenants() {
		String tenantId = newTenant();
		Tenant tenant = tenantService.get(tenantId);
		tenant.setTenantName("A renamed tenant");
		tenant.setDescription("described");
		tenantService.update(tenant);
		assertEquals("described", tenantService.get(tenantId).getDescription());
		assertTrue(tenantService.list().stream().anyMatch(t -> t.getTenantId().equals(tenantId)));

		// With take 1 and tenantId descending, the single row must be the largest id in the table,
		// while getTotal still counts every tenant, not just the page.
		DataSourceResponse response = tenantService.list(page(0, 1, "tenantId", "desc"));
		assertEquals((long) jdbc.queryForObject("select count(*) from OWF_TENANTS", Long.class), response.getTotal());
		assertEquals(jdbc.queryForObject("select max(TNT_TENANTID) from OWF_TENANTS", String.class),
				((Tenant) response.getData().get(0)).getTenantId());

		// Adds a user, a group membership and settings so the delete below has dependent rows in
		// four tables to remove.
		newUser(tenantId, "alice", "secret");
		newGroup(tenantId, "g", Arrays.asList("alice"), null);
		settings(tenantId);
		tenantService.delete(tenant);
		assertNull(tenantService.get(tenantId));
		// Deleting the tenant must leave no row keyed by its id in any of these tables.
		assertEquals(0, rows("OWF_USERS", "USR_TENANTID", tenantId) + rows("OWF_GROUPS", "GRP_TENANTID", tenantId)
				+ rows("OWF_GROUP_MEMBERS", "GRM_TENANTID", tenantId) + rows("OWF_TENANT_SETTINGS", "TNS_TENANTID", tenantId));
	}

	@Test
	void renamesATenantWithAllItsRows() {
		String tenantId = newTenant();
		String newId = tenantId + "x";
		newUser(tenantId, "alice", "secret", "REPORTS");
		newGroup(tenantId, "g", Arrays.asList("alice"), Arrays.asList("ADMIN"));
		settings(tenantId);
		// The series reuses the tenant id so it is unique to this test; the row gives rename a
		// remember-me token to move as well.
		jdbc.update("insert into OWF_REMEMBER_ME_TOKENS (RMT_SERIES, RMT_TOKEN, RMT_TENANTID, RMT_USERNAME, RMT_LAST_USED) values (?, ?, ?, ?, now())",
				tenantId, "token", tenantId, "alice");
		tenantService.rename(tenantId, newId, "New name");
		keepTenant(tenantId, newId);

		assertNull(tenantService.get(tenantId));
		assertEquals("New name", tenantService.get(newId).getTenantName());
		// Each pair is a table and its column prefix; after the rename no row may keep the old id,
		// and every table must hold at least one row under the new id.
		for (String[] table : new String[][] { { "OWF_USERS", "USR" }, { "OWF_USER_PERMISSIONS", "UPM" }, { "OWF_GROUPS", "GRP" },
				{ "OWF_GROUP_MEMBERS", "GRM" }, { "OWF_GROUP_PERMISSIONS", "GPM" }, { "OWF_TENANT_SETTINGS", "TNS" },
				{ "OWF_REMEMBER_ME_TOKENS", "RMT" } }) {
			assertEquals(0, rows(table[0], table[1] + "_TENANTID", tenantId), table[0]);
			assertTrue(rows(table[0], table[1] + "_TENANTID", newId) > 0, table[0]);
		}
		// Signing in under the new id with the unchanged password must redirect to the root, which
		// needs the user and password rows to have moved with the tenant.
		assertEquals("/", browser().signIn(newId, "alice", "secret"));
		// Renaming an id that no longer exists is expected to throw.
		assertThrows(RuntimeException.class, () -> tenantService.rename(tenantId, "other", null));
	}

	@Test
	void managesUsers() {
		String tenantId = newTenant();
		newGroup(tenantId, "g", null, null);
		User alice = newUser(tenantId, "alice", "secret", "REPORTS_EDIT", "UNKNOWN");
		alice.setGroups(Arrays.asList("g"));
		alice.setEmail("a@example.org");
		// The false flag keeps the stored hash, so the original password still matches after this
		// update.
		userService.update(alice, false);

		User stored = userService.get(tenantId, "alice", true);
		assertTrue(new PasswordEncoder().matches("secret", stored.getPassword()));
		assertEquals(Arrays.asList("g"), stored.getGroups());
		// The stored set gains REPORTS, which was never granted, and loses UNKNOWN, so saving adds
		// REPORTS alongside REPORTS_EDIT and drops names it does not recognise.
		assertEquals(set("REPORTS", "REPORTS_EDIT"), new TreeSet<>(stored.getPermissions()));
		assertEquals("a@example.org", stored.getEmail());

		String oldHash = stored.getPassword();
		stored.setPassword("newer");
		// With true, the new plain password is encoded and stored, and the previous hash is kept
		// as a row in OWF_USER_PASSWORDS.
		userService.update(stored, true);
		assertTrue(new PasswordEncoder().matches("newer", userService.get(tenantId, "alice", false).getPassword()));
		assertEquals(oldHash, jdbc.queryForObject("select USP_PASSWORD from OWF_USER_PASSWORDS where USP_TENANTID = ?", String.class, tenantId));

		// The lock is set directly in the table so unlock and unlockAll can be checked without
		// going through failed logins.
		jdbc.update("update OWF_USERS set USR_ACCOUNT_LOCKED_AT = now() where USR_TENANTID = ?", tenantId);
		userService.unlock(stored);
		assertTrue(!userService.get(tenantId, "alice", false).isAccountLocked());
		newUser(tenantId, "bob", "secret");
		jdbc.update("update OWF_USERS set USR_ACCOUNT_LOCKED_AT = now() where USR_TENANTID = ?", tenantId);
		userService.unlockAll(tenantId);
		assertEquals(0, jdbc.queryForObject("select count(*) from OWF_USERS where USR_ACCOUNT_LOCKED_AT is not null and USR_TENANTID = ?",
				Integer.class, tenantId));

		newUser(tenantId, "carol", "secret");
		// Users come back ordered by username.
		assertEquals(Arrays.asList("alice", "bob", "carol"), userService.list(tenantId, false).stream().map(User::getUsername).collect(Collectors.toList()));
		DataSourceResponse response = userService.list(tenantId, page(1, 1, "username", "asc"));
		assertEquals(3, response.getTotal());
		assertEquals("bob", ((User) response.getData().get(0)).getUsername());

		// With bob as the current authentication, deleting bob must throw; the finally block
		// clears the context so later calls run without it.
		SecurityContextHolder.getContext().setAuthentication(new TenantUsernamePasswordAuthenticationToken(
				SecurityUtils.createDummyPrincipal(tenantId, "bob"), null, Collections.emptyList()));
		try {
			assertThrows(RuntimeException.class, () -> userService.delete(userService.get(tenantId, "bob", false)));
		} finally {
			SecurityContextHolder.clearContext();
		}
		// Deleting the built-in sysadm account must throw as well.
		assertThrows(RuntimeException.class, () -> userService.delete(userService.get(tenantId, "sysadm", false)));
		userService.delete(stored);
		assertNull(userService.get(tenantId, "alice", false));
		// Deleting a user must also remove its direct permissions and its group memberships.
		assertEquals(0, jdbc.queryForObject("select count(*) from OWF_USER_PERMISSIONS where UPM_TENANTID = ? and UPM_USERNAME = 'alice'",
				Integer.class, tenantId) + jdbc.queryForObject("select count(*) from OWF_GROUP_MEMBERS where GRM_TENANTID = ?"
				+ " and GRM_USERNAME = 'alice'", Integer.class, tenantId));
	}

	@Test
	void theBuiltInAdministratorHoldsEveryPermission() {
		String tenantId = newTenant();
		// Every new tenant gets a sysadm user whose password is "sysadm" and whose only group is
		// sysadms.
		User sysadm = userService.get(tenantId, "sysadm", true);
		assertTrue(new PasswordEncoder().matches("sysadm", sysadm.getPassword()));
		assertEquals(Arrays.asList("sysadms"), sysadm.getGroups());
		Set<String> every = set("REPORTS", "REPORTS_EDIT", "REPORTS_DELETE", "ADMIN", "MANAGER", "AUDITOR");
		assertEquals(every, groupPermissions(tenantId, "sysadms"));

		// Adds a stray permission and removes ADMIN behind the service's back; a plain read of
		// sysadm must restore exactly the full set, so the group's permissions are repaired on
		// read.
		jdbc.update("insert into OWF_GROUP_PERMISSIONS values (?, 'sysadms', 'STALE')", tenantId);
		jdbc.update("delete from OWF_GROUP_PERMISSIONS where GPM_TENANTID = ? and GPM_PERMISSION = 'ADMIN'", tenantId);
		userService.get(tenantId, "sysadm", false);
		assertEquals(every, groupPermissions(tenantId, "sysadms"));
		// The sysadms group can not be deleted.
		assertThrows(RuntimeException.class, () -> groupService.delete(groupService.get(tenantId, "sysadms", false)));
	}

	private Set<String> groupPermissions(String tenantId, String groupname) {
		return groupPermissionService.getPermissions(tenantId, groupname).stream().map(GroupPermission::getPermission)
				.collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void managesGroupsAndTheirMembers() {
		String tenantId = newTenant();
		for (String name : new String[] { "alice", "bob", "carol" }) {
			newUser(tenantId, name, "secret");
		}
		// Members given out of order come back sorted, and permissions get the same REPORTS and
		// UNKNOWN handling as for users.
		Group group = newGroup(tenantId, "editors", Arrays.asList("bob", "alice"), Arrays.asList("REPORTS_EDIT", "UNKNOWN"));
		Group full = groupService.get(tenantId, "editors", true);
		assertEquals(Arrays.asList("alice", "bob"), full.getUsers());
		assertEquals(set("REPORTS", "REPORTS_EDIT"), new TreeSet<>(full.getPermissions()));

		// Update replaces members and permissions rather than merging them: bob stays, alice
		// leaves and carol joins.
		group.setUsers(Arrays.asList("bob", "carol"));
		group.setPermissions(Arrays.asList("ADMIN"));
		group.setDescription("changed");
		groupService.update(group);
		full = groupService.get(tenantId, "editors", true);
		assertEquals(Arrays.asList("bob", "carol"), full.getUsers());
		assertEquals(Arrays.asList("ADMIN"), full.getPermissions());
		assertEquals("changed", full.getDescription());

		newGroup(tenantId, "viewers", Arrays.asList("bob"), null);
		assertEquals(set("editors", "viewers"), groupMemberService.getGroups(tenantId, "bob").stream().map(Group::getGroupname)
				.collect(Collectors.toCollection(TreeSet::new)));
		assertEquals(set("bob", "carol"), names(groupMemberService.getUsers(tenantId, "editors")));
		// Querying two groups gives the union of their members, with bob counted once.
		assertEquals(set("bob", "carol"), names(groupMemberService.getUsers(tenantId, Arrays.asList("editors", "viewers"))));
		assertEquals(Arrays.asList("editors", "viewers"), groupService.list(tenantId, false).stream().map(Group::getGroupname).collect(Collectors.toList()));
		DataSourceResponse response = groupService.list(tenantId, page(0, 1, "groupname", "desc"));
		assertEquals(2, response.getTotal());
		assertEquals("viewers", ((Group) response.getData().get(0)).getGroupname());

		groupService.delete(group);
		assertNull(groupService.get(tenantId, "editors", false));
		// Deleting the group removes its permission rows; it was the only group in the tenant
		// holding any.
		assertEquals(0, rows("OWF_GROUP_PERMISSIONS", "GPM_TENANTID", tenantId));
	}

	private static Set<String> names(List<User> users) {
		return users.stream().map(User::getUsername).collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void updatesPermissionsAndNamesTheUsersAffected() {
		String tenantId = newTenant();
		for (String name : new String[] { "alice", "bob", "carol", "dave" }) {
			newUser(tenantId, name, "secret");
		}
		// Gives dave ADMIN directly so the removal below has something to take away.
		userService.update(withPermissions(userService.get(tenantId, "dave", false), "ADMIN"), false);
		newGroup(tenantId, "g", Arrays.asList("bob", "carol"), null);

		// The four lists are user grants to add, group grants to add, user grants to remove and
		// group grants to remove; the result lists the users named in user changes first (alice,
		// dave), then the members of changed groups (bob, carol).
		List<String> affected = permissionService.updatePermissions(tenantId,
				Arrays.asList(new UserPermission(tenantId, "alice", "REPORTS")),
				Arrays.asList(new GroupPermission(tenantId, "g", "ADMIN")),
				Arrays.asList(new UserPermission(tenantId, "dave", "ADMIN")), Collections.<GroupPermission>emptyList());
		assertEquals(Arrays.asList("alice", "dave"), affected.subList(0, 2));
		assertEquals(set("alice", "bob", "carol", "dave"), new TreeSet<>(affected));
		// alice holds only REPORTS, and dave lost ADMIN, so the tenant holds a single user
		// permission in all.
		assertEquals(1, userPermissionService.getPermissions(tenantId, "alice").size());
		assertEquals(0, userPermissionService.getPermissions(tenantId, Arrays.asList("dave")).size());
		assertEquals(1, userPermissionService.getPermissions(tenantId).size());
		assertEquals(1, groupPermissionService.getPermissions(tenantId, Arrays.asList("g")).size());
		assertEquals(1, permissionService.getGroupPermissions(tenantId).size());

		// only user permissions changed
		assertEquals(Arrays.asList("bob"), permissionService.updatePermissions(tenantId,
				Arrays.asList(new UserPermission(tenantId, "bob", "REPORTS")), Collections.<GroupPermission>emptyList(),
				Collections.<UserPermission>emptyList(), Collections.<GroupPermission>emptyList()));
	}

	/**
	 * Replaces the user's permission list in place and returns the same object so it can be passed
	 * straight to update.
	 */
	private static User withPermissions(User user, String... permissions) {
		user.setPermissions(Arrays.asList(permissions));
		return user;
	}
}
