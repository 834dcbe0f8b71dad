/*
 * Exercises Facade against the database and user directory that TestEnv starts once: functions and
 * roles, role contents, grants and their listings, right checks through resource ancestors, cached
 * answers, administrators and the log. Facade is called statically and init runs before each test,
 * while the database keeps rows between tests, so each test uses its own user ids, such as 501 in
 * aclGrants, and its own resource ids.
 */
package cn.melneria.security2.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.melneria.security2.TestEnv;
import cn.melneria.security2.authentication.UserInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import example.Example;

public class FacadeTest {

	private DataSource dataSource;

	@Before
	public void init() throws Exception {
		dataSource = TestEnv.start().getBean(DataSource.class);
		// Example.Folder makes "r7/docs/a" reach a grant on "r7" in the rights test.
		Facade.init(TestEnv.APPLICATION, Example.Folder.class, dataSource);
	}

	private static Function function(String name) {
		Function function = new Function();
		function.setName(name);
		return Facade.createFunction(function);
	}

	private static Role role(String name) {
		Role role = new Role();
		role.setName(name);
		return Facade.createRole(role);
	}

	/**
	 * Any element that is not a Function is cast to Role.
	 */
	private static List<Integer> ids(List list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object o : list) {
			ids.add(o instanceof Function ? ((Function) o).getId() : ((Role) o).getId());
		}
		return ids;
	}

	@Test
	public void initRefusesNull() {
		// The two-argument init, without a resource class, refuses a null application or data
		// source.
		assertThrows(IllegalArgumentException.class, () -> Facade.init(null, dataSource));
		assertThrows(IllegalArgumentException.class, () -> Facade.init(TestEnv.APPLICATION, null));
	}

	@Test
	public void functions() {
		Function f = function("view");
		Function g = function("edit");
		assertTrue(g.getId() > f.getId());
		assertEquals(TestEnv.APPLICATION, Facade.getFunction(f.getId()).getApplication());
		f.setName("view all");
		Facade.updateFunction(f);
		assertEquals("view all", Facade.getFunction(f.getId()).getName());
		assertTrue(ids(Facade.getFunctions()).contains(f.getId()));
		Role r = role("viewer");
		Facade.addFunctionToRole(r.getId(), f.getId());
		// Removing a function must also take it out of role r, so the role's list ends up empty.
		Facade.removeFunction(f.getId());
		assertFalse(ids(Facade.getFunctions()).contains(f.getId()));
		assertTrue(Facade.listFunntionsInRole(r.getId()).isEmpty());
	}

	@Test
	public void roles() {
		Role r = role("auditor");
		r.setDescription("reads the log");
		r.setRank(3);
		Facade.updateRole(r);
		Role stored = Facade.getRole(r.getId());
		assertEquals("reads the log", stored.getDescription());
		assertEquals(3, stored.getRank());
		assertTrue(ids(Facade.getRoles()).contains(r.getId()));
		function("audit");
		// Role ids count separately from function ids: creating "audit" between the two roles
		// skips no role id.
		assertEquals(r.getId() + 1, role("reviewer").getId());
		Facade.addACLItem(r.getId(), 301, 0);
		// Removing the role also removes its grants, so user 301 has none left.
		Facade.removeRole(r.getId());
		assertFalse(ids(Facade.getRoles()).contains(r.getId()));
		assertTrue(Facade.listACLOfUser(301).isEmpty());
	}

	@Test
	public void functionsInRole() {
		Role r = role("writer");
		Function f = function("write");
		Function g = function("publish");
		Facade.addFunctionToRole(r.getId(), f.getId());
		Facade.addFunctionToRole(r.getId(), g.getId());
		// Expects the role's functions in the order f, g.
		assertEquals(ids(Facade.listFunntionsInRole(r.getId())).toString(), "[" + f.getId() + ", " + g.getId() + "]");
		Facade.removeFunctionFromRole(r.getId(), f.getId());
		assertEquals(ids(Facade.listFunntionsInRole(r.getId())).toString(), "[" + g.getId() + "]");
	}

	@Test
	public void aclGrants() {
		Role r = role("grantee");
		Facade.addACLItem("g5", r.getId(), 501, 0);
		Facade.addACLItem("g5", r.getId(), 502, 0);
		Facade.addACLItem(r.getId(), 501, 0);
		// The root grant to 501 counts for the user, giving 2 there, but not for resource g5,
		// whose 2 are users 501 and 502.
		assertEquals(2, Facade.listACLOfResource("g5").size());
		assertEquals(2, Facade.listACLOfUser(501).size());
		Facade.removeACLItem("g5", r.getId(), 502);
		assertEquals(1, Facade.listACLOfResource("g5").size());
		Facade.removeACLByResource("g5");
		assertTrue(Facade.listACLOfResource("g5").isEmpty());
		Facade.removeACLItem(r.getId(), 501);
		assertTrue(Facade.listACLOfUser(501).isEmpty());
	}

	@Test
	public void aclListingsSortedByUserWithoutUserZero() {
		Role r = role("member");
		Facade.addACLItem("l6/a", r.getId(), 603, 9);
		// A grant to user 0 is stored but left out of the listing, which is sorted by user id, so
		// 602 comes before 603 although added later.
		Facade.addACLItem("l6/a", r.getId(), 0, 0);
		Facade.addACLItem("l6/a", r.getId(), 602, 0);
		List<ACLItem> acl = Facade.listACLOfResource("l6/a");
		assertEquals(2, acl.size());
		assertEquals(602, acl.get(0).getUserId());
		assertEquals(603, acl.get(1).getUserId());
		assertEquals(9, acl.get(1).getAccountId());
		assertEquals("member", acl.get(1).getRole().getName());
		assertEquals("l6/a", acl.get(1).getResource().getId());
		Facade.addACLItem(r.getId(), 603, 0);
		boolean onRoot = false;
		for (ACLItem item : Facade.listACLOfRoot()) {
			onRoot |= item.getUserId() == 603 && item.getResource() == Resource.RootResource;
		}
		assertTrue(onRoot);
		// User 603 holds one grant on l6/a and one on the root.
		assertEquals(2, Facade.listACLOfUser(603).size());
	}

	@Test
	public void rightsThroughAncestorsAndCheckRightText() {
		Role r = role("editor");
		Function f = function("save");
		Facade.addFunctionToRole(r.getId(), f.getId());
		Facade.addACLItem("r7", r.getId(), 701, 0);
		assertTrue(Facade.hasRight("r7/docs/a", f.getId(), 701));
		assertFalse(Facade.hasRight("other", f.getId(), 701));
		// A grant on r7 gives no right on the root.
		assertFalse(Facade.hasRight(f.getId(), 701));
		SecurityException e = assertThrows(SecurityException.class, () -> Facade.checkRight("other", f.getId(), 701));
		// The message reads resource, function and user joined by dots; the root form puts "0"
		// where the resource goes.
		assertEquals("other." + f.getId() + ".701", e.getMessage());
		e = assertThrows(SecurityException.class, () -> Facade.checkRight(f.getId(), 701));
		assertEquals("0." + f.getId() + ".701", e.getMessage());
		Facade.checkRight("r7", f.getId(), 701);
	}

	@Test
	public void cachedAnswersDroppedByChanges() {
		Role r = role("cached");
		Function f = function("cached");
		Facade.addACLItem(r.getId(), 702, 0);
		// This answer is cached, and the following calls check that each change through Facade
		// drops it.
		assertFalse(Facade.hasRight(f.getId(), 702));
		Facade.addFunctionToRole(r.getId(), f.getId());
		assertTrue(Facade.hasRight(f.getId(), 702));
		Facade.removeACLItem(r.getId(), 702);
		assertFalse(Facade.hasRight(f.getId(), 702));
		// A row written straight to sec_acl, with "ROOT" as the resource, bypasses Facade, so the
		// cached false stays until clearCache.
		new JdbcTemplate(dataSource).update("insert into sec_acl (resource_id, role_id, user_id, application) values (?,?,?,?)",
						"ROOT", r.getId(), 702, TestEnv.APPLICATION);
		assertFalse(Facade.hasRight(f.getId(), 702));
		Facade.clearCache();
		assertTrue(Facade.hasRight(f.getId(), 702));
		Facade.removeFunctionFromRole(r.getId(), f.getId());
		assertFalse(Facade.hasRight(f.getId(), 702));
	}

	@Test
	public void administratorsAndUsers() {
		assertTrue(Facade.isAdmin(1));
		assertFalse(Facade.isAdmin(4));
		// An administrator passes any function id, even 12345, which was never created.
		assertTrue(Facade.hasRight("anything", 12345, 1));
		Facade.checkRight(12345, 1);
		Facade.checkAdmin(1);
		assertThrows(SecurityException.class, () -> Facade.checkAdmin(2));
		Facade.addACLItem(role("user").getId(), 2, 0);
		boolean listed = false;
		for (Object o : Facade.listUsersInApplication()) {
			listed |= ((UserInfo) o).getId() == 2 && "李四".equals(((UserInfo) o).getName());
		}
		assertTrue(listed);
		assertTrue(Facade.isApplicationUser(2));
		// User 1 counts as an application user through being administrator, without any grant;
		// user 3 has none.
		assertTrue(Facade.isApplicationUser(1));
		assertFalse(Facade.isApplicationUser(3));
	}

	@Test
	public void log() {
		Facade.log(901, 1, new Date(), "removed role 5");
		// The first two log arguments are stored as historyLogId and historyById.
		assertEquals("removed role 5", new JdbcTemplate(dataSource).queryForObject(
						"select detail from sec_log_detail where historyLogId = 901 and historyById = 1", String.class));
	}
}
