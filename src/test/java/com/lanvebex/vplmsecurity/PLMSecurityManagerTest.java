/*
 * Drives PLMSecurityManager against sessions of seeded users, each test building its own manager.
 * connect opens a session, and login also applies a security token of the form
 * user|role.organization.project, optionally followed by |location. loadSecurityEnv captures the
 * records of the login stream in a SidlStream. Tests that change shared server data (assigned
 * contexts, preferred context, installation mode, ticket duration) restore it in a finally block,
 * so later tests still see the seed.
 */
package com.lanvebex.vplmsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.plmoption.OptionInitServices;
import com.lanvebex.vplmadmin.InstallConfigManager;
import com.lanvebex.vplmlicensing.UnauthorizedUserAliasException;
import com.lanvebex.vplmsecurity.model.PLMPosContext;
import com.lanvebex.vplmsecurity.model.PLMPosPerson;
import com.lanvebex.vplmsecurity.util.NLSException;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import example.SecurityExample.SidlStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.Test;

/** The security manager as the host (SIDL server) calls it, against src/test/resources/enovia-test-seed.txt */
public class PLMSecurityManagerTest {

	/**
	 * Security contexts read role.organization.project. The tests assume alice holds CREATOR,
	 * VIEWER and LEADER, bob holds only VIEWER and admin holds ADMIN.
	 */
	private static final String CREATOR = "VPLMCreator.Company Name.Standard";
	private static final String VIEWER = "VPLMViewer.Company Name.Standard";
	private static final String LEADER = "VPLMProjectLeader.Company Name.Design";
	private static final String ADMIN = "VPLMAdmin.Company Name.Default";

	private static Context connect(String user) throws Exception {
		final Context ctx = new Context("");
		ctx.setUser(user);
		// Every seeded user's password is its id followed by -pw.
		ctx.setPassword(user + "-pw");
		ctx.connect();
		return ctx;
	}

	/** a manager on a session of the user, in the security context */
	private static PLMSecurityManager login(String user, String securityContext) throws Exception {
		final PLMSecurityManager m = new PLMSecurityManager(connect(user));
		m.setSecurityToken(user + "|" + securityContext);
		return m;
	}

	private static List<String> loadSecurityEnv(PLMSecurityManager m, String token) throws Exception {
		final SidlStream out = new SidlStream();
		m.loadSecurityEnv(token, out);
		return out.records(0);
	}

	private static List<String> ids(Vector<?> objects) {
		final List<String> ids = new ArrayList<String>();
		for (Object o : objects) {
			// queryPerson yields persons and queryContext yields contexts in a raw Vector, so each
			// element is cast by its class. Any other element class throws ClassCastException.
			ids.add(o instanceof PLMPosPerson ? ((PLMPosPerson) o).getId() : ((PLMPosContext) o).getId());
		}
		return ids;
	}

	// ---- connect, security token ----

	@Test
	public void connectsASeededUser() throws Exception {
		final PLMSecurityManager m = new PLMSecurityManager();
		// An empty third argument still connects, and afterwards the manager reports alice as the
		// current user.
		assertTrue(m.connect("alice", "alice-pw", ""));
		assertEquals("alice", m.getCurrentUserId());
	}

	@Test(expected = SecurityException.class)
	public void wrongPasswordIsRefused() throws Exception {
		new PLMSecurityManager().connect("alice", "wrong", "");
	}

	@Test
	public void securityTokenSetsTheRole() throws Exception {
		final PLMSecurityManager m = new PLMSecurityManager(connect("alice"));
		final PLMSecurityToken token = m.setSecurityToken("alice|" + VIEWER);
		// Applying a token sets the session's role to ctx:: followed by the security context. The
		// returned token splits that context into role and project.
		assertEquals("ctx::" + VIEWER, m.getM1Context().getRole());
		assertEquals("VPLMViewer", token.getRoleId());
		assertEquals("Standard", token.getProjectId());
	}

	@Test(expected = SecurityException.class)
	public void securityTokenOfAContextNotAssignedIsRefused() throws Exception {
		// Applied directly, a context the user doesn't hold throws SecurityException. The stream
		// methods below report the same case as PLMSecurityLoginException instead.
		new PLMSecurityManager(connect("bob")).setSecurityToken("bob|" + CREATOR);
	}

	// ---- login stream, switch ----

	@Test
	public void loadSecurityEnvStreamsContextCommandsMaskAndParameters() throws Exception {
		final PLMSecurityManager m = login("alice", CREATOR);
		final List<String> records = loadSecurityEnv(m, "alice|" + CREATOR);
		// containsAll checks presence only, not order. The order that matters, each command's
		// access record after it, is checked below.
		assertTrue(records.toString(), records.containsAll(Arrays.asList(
				"$|cur_user|alice", "$|cur_role|VPLMCreator", "$|cur_org|Company Name", "$|cur_prj|Standard",
				"$|cur_ctx|" + CREATOR, "$|cur_prj_solution|Team", "$|cur_prj_family|Engineering",
				"$|{cur_prj_maturity}|Production", "$|ctx_list|" + CREATOR + "," + VIEWER + "," + LEADER,
				"E|Global", "$|cmd_list|Administration,CreateProduct,DeleteProduct", "$|mask|DESIGNER",
				"$|{General.Company}|Lanvebex", "$|{General.Solution}|Team", "$|{Team.MaxUsersPerContext}|50",
				"$|{Install.#Mode}|VPM", "$|{Query.!@Vaults}|vplm,eService Production")));
		// granted commands: m|<command> then c|<access>
		final int admin = records.indexOf("m|Administration");
		// A missing command record gives indexOf -1, so get reads record 0 and the assertion fails
		// instead of throwing. Alice as creator is denied Administration but may create and delete
		// products.
		assertEquals("c|false", records.get(admin + 1));
		assertEquals("c|true", records.get(records.indexOf("m|CreateProduct") + 1));
		assertEquals("c|true", records.get(records.indexOf("m|DeleteProduct") + 1));
		// the lines of alice's mask DESIGNER, not those of DEFAULT
		assertTrue(records.containsAll(Arrays.asList("E|VPMReference", "A|V_Name|Y|N|$", "F|Create", "FA|V_Name|Y")));
		assertFalse(records.contains("A|V_Name|N|N|$"));
		// alice's seeded licences: client ones, then server, casual (DES=2) and online instance (DES:hour=40) ones
		assertTrue(records.containsAll(Arrays.asList("$|lic_list|IFW,CSV", "$|{lic.@lic_mcs}|CSV,DES,DES+2,40+hour")));
		// the authorized products (CSV,DES) are streamed encrypted
		final String servers = records.stream().filter(r -> r.startsWith("$|{lic.#@lic_servers}|")).findFirst().orElse("none");
		// Only the shape is checked, at least 32 lowercase hex digits after the key, not the
		// value. orElse("none") makes a missing record fail with a readable message.
		assertTrue(servers, servers.matches("\\$\\|\\{lic\\.#@lic_servers\\}\\|[0-9a-f]{32,}"));
		// the Team solution's option: commands are checked in the current context only
		assertEquals(Boolean.FALSE, OptionInitServices.getOptionValue(m.getM1Context(), "MultiContextSecurityCommand"));

		// a second login on the same tenant (commands cached)
		final List<String> bob = loadSecurityEnv(login("bob", VIEWER), "bob|" + VIEWER);
		// Bob's viewer context gets the DEFAULT mask and the same command list as alice, but
		// DeleteProduct is denied to him.
		assertTrue(bob.containsAll(Arrays.asList("$|cur_user|bob", "$|mask|DEFAULT", "$|cmd_list|Administration,CreateProduct,DeleteProduct")));
		assertEquals("c|false", bob.get(bob.indexOf("m|DeleteProduct") + 1));
	}

	@Test
	public void loadSecurityEnvAppliesTheTokenToASessionWithoutRole() throws Exception {
		final PLMSecurityManager m = new PLMSecurityManager(connect("bob"));
		// No token was applied before this call, so loadSecurityEnv applies the given one itself
		// and leaves the session in that role.
		assertTrue(loadSecurityEnv(m, "bob|" + VIEWER).contains("$|cur_ctx|" + VIEWER));
		assertEquals("ctx::" + VIEWER, m.getM1Context().getRole());
	}

	@Test
	public void loadSecurityEnvRefusesATokenOfAContextNotAssigned() throws Exception {
		try {
			loadSecurityEnv(new PLMSecurityManager(connect("bob")), "bob|" + CREATOR);
			fail();
		} catch (PLMSecurityLoginException e) {
			// The failure is reported with the message id of the apply step, wrapped as a login
			// exception.
			assertEquals("CATPLMx_loadSecurityEnv_ApplyContext", e.getMsgId());
		}
	}

	@Test
	public void switchContextStreamsTheNewContext() throws Exception {
		final PLMSecurityManager m = login("alice", CREATOR);
		final SidlStream out = new SidlStream();
		m.switchContext(LEADER, out);
		assertEquals("ctx::" + LEADER, m.getM1Context().getRole());
		final List<String> records = out.records(1);
		// The switch stream starts with the new token user|context, then the new context's
		// records. Design reports maturity Development where Standard reported Production.
		assertEquals("alice|" + LEADER, records.get(0));
		assertTrue(records.containsAll(Arrays.asList("$|cur_ctx|" + LEADER, "$|cur_prj|Design", "$|cur_prj_family|Engineering",
				"$|{cur_prj_maturity}|Development", "$|cmd_list|Administration,CreateProduct,DeleteProduct")));
	}

	@Test
	public void switchContextToAContextNotAssignedIsRefused() throws Exception {
		final PLMSecurityManager m = login("bob", VIEWER);
		try {
			m.switchContext(LEADER, new SidlStream());
			fail();
		} catch (PLMSecurityLoginException e) {
			assertEquals("CATPLMx_switchContext_UserNotAssignedToContext", e.getMsgId());
		}
		// The refused switch leaves the session in its previous role.
		assertEquals("ctx::" + VIEWER, m.getM1Context().getRole());
	}

	// ---- access checks ----

	@Test
	public void adminHasAdminAccessAndChecksAccessOfOthers() throws Exception {
		final PLMSecurityManager m = login("admin", ADMIN);
		assertTrue(m.checkAdminAccess());
		assertTrue(m.checkCurrentlyAdmin(false));
		// Levels are passed as shorts: bob as viewer is granted 0 and 1 on this object but not 2.
		// The array form answers each level in the given order.
		assertTrue(m.checkAccess("bob", VIEWER, "VPMReference", "Bracket", "A", (short) 0));
		assertTrue(m.checkAccess("bob", VIEWER, "VPMReference", "Bracket", "A", (short) 1));
		assertFalse(m.checkAccess("bob", VIEWER, "VPMReference", "Bracket", "A", (short) 2));
		assertEquals("[true, false]", Arrays.toString(m.checkAccess("bob", VIEWER, "VPMReference", "Bracket", "A", new short[] { 0, 2 })));
		// Checking another user's access leaves the admin session's role and user unchanged.
		assertEquals("ctx::" + ADMIN, m.getM1Context().getRole());
		assertEquals("admin", m.getM1Context().getUser());
	}

	@Test
	public void nonAdminHasNoAdminAccess() throws Exception {
		final PLMSecurityManager m = login("alice", CREATOR);
		assertFalse(m.checkAdminAccess());
		assertFalse(m.checkCurrentlyAdmin(true));
		try {
			m.checkAccess("bob", VIEWER, "VPMReference", "Bracket", "A", (short) 0);
			fail();
		} catch (MatrixException e) {
			// A non-admin caller gets a MatrixException that names the caller, not a false answer.
			assertEquals("User [alice] doesn't have administration access", e.getMessage());
		}
	}

	@Test(expected = MatrixException.class)
	public void checkAccessForAContextNotAssignedIsRefused() throws Exception {
		// Bob doesn't hold CREATOR, so even the admin's check throws rather than returning false.
		login("admin", ADMIN).checkAccess("bob", CREATOR, "VPMReference", "Bracket", "A", (short) 0);
	}

	// ---- persons and contexts ----

	@Test
	public void personsAndContextsAreQueried() throws Exception {
		final PLMSecurityManager m = login("alice", CREATOR);
		assertEquals("Alice Martin", m.getPerson("alice").getFullName());
		assertEquals(Arrays.asList(CREATOR, VIEWER, LEADER), m.getPerson("alice").getSecurityContextIds());
		// The lists are compared in order: a* matches alice then admin, and *Standard matches the
		// two Standard contexts.
		assertEquals(Arrays.asList("alice", "admin"), ids(m.queryPerson("a*")));
		assertEquals(Arrays.asList(CREATOR, VIEWER), ids(m.queryContext("*Standard")));
	}

	@Test
	public void securityContextIsAssignedThenRemoved() throws Exception {
		final PLMSecurityManager m = login("admin", ADMIN);
		final PLMPosContext leader = new PLMPosContext(m.getM1Context(), LEADER);
		// addContext returns true once the assignment is made. The finally block removes it again,
		// so the assertion after it sees bob with VIEWER only.
		assertTrue(m.getPerson("bob").addContext(leader));
		try {
			assertEquals(Arrays.asList(VIEWER, LEADER), m.getPerson("bob").getSecurityContextIds());
		} finally {
			assertTrue(m.getPerson("bob").removeContext(leader));
		}
		assertEquals(Arrays.asList(VIEWER), m.getPerson("bob").getSecurityContextIds());
	}

	@Test
	public void preferredSecurityContextIsSetThenRead() throws Exception {
		final PLMSecurityManager m = login("alice", CREATOR);
		// Alice's seeded preference is CREATOR. It is written back in finally because the test
		// changes it on the server.
		assertEquals(CREATOR, m.getPreferredSecurityContext());
		m.setPreferredSecurityContext("alice", LEADER);
		try {
			assertEquals(LEADER, m.getPreferredSecurityContext());
			// The preferred context heads the list of context ids.
			assertEquals(LEADER, m.getSecurityContextIdsWithPreferred().get(0));
		} finally {
			m.setPreferredSecurityContext("alice", CREATOR);
		}
	}

	@Test(expected = MatrixException.class)
	public void preferredSecurityContextNotAssignedIsRefused() throws Exception {
		login("bob", VIEWER).setPreferredSecurityContext("bob", CREATOR);
	}

	@Test(expected = MatrixException.class)
	public void unknownPersonIsRefused() throws Exception {
		// An id that isn't seeded throws MatrixException instead of giving null.
		new PLMSecurityManager(connect("alice")).getPerson("nobody");
	}

	// ---- login session tickets ----

	@Test
	public void loginSessionTicketIsValidForItsOwnSessionOnly() throws Exception {
		// A ticket for session abc123!node1 is refused for an empty id, a shorter id and a longer
		// id, each with an NLSException naming both. ABC123 passes, so the match ignores case and
		// the !node1 part.
		for (String other : new String[] { "", "abc", "abc1234" }) {
			try {
				PLMSecurityLoginSession.checkTicket(other, PLMSecurityLoginSession.getTicket("abc123!node1"), null);
				fail(other);
			} catch (NLSException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("belongs to another session (" + other + "/abc123!node1)"));
			}
		}
		PLMSecurityLoginSession.checkTicket("ABC123", PLMSecurityLoginSession.getTicket("abc123!node1"), null);
	}

	@Test
	public void expiredLoginSessionTicketsArePurged() throws Exception {
		// _maxTicketDuration is static and shared, hence the restore in finally. With a zero
		// limit, the 5 ms sleep makes the s1 ticket expired, and creating the s2 ticket purges it,
		// leaving only the new ticket as a key of _sessions.
		final long duration = PLMSecurityLoginSession._maxTicketDuration;
		PLMSecurityLoginSession._maxTicketDuration = 0;
		try {
			PLMSecurityLoginSession.getTicket("s1");
			Thread.sleep(5);
			final String ticket = PLMSecurityLoginSession.getTicket("s2");
			assertEquals(Arrays.asList(ticket), new ArrayList<String>(PLMSecurityLoginSession._sessions.keySet()));
		} finally {
			PLMSecurityLoginSession._maxTicketDuration = duration;
		}
	}

	// ---- user alias, install configuration, locations ----

	@Test
	public void conflictingUserAliasRefusesTheLoginStream() throws Exception {
		final SidlStream out = new SidlStream();
		try {
			// Eve's alias conflicts with dave's, so the stream is interrupted. The exception
			// carries the interruption message id and an UnauthorizedUserAliasException cause, and
			// the stream still holds an $|err| record.
			login("eve", VIEWER).loadSecurityEnv("eve|" + VIEWER, out);
			fail();
		} catch (PLMSecurityLoginException e) {
			assertEquals("CATPLMx_loadSecurityEnv_Interruption", e.getMsgId());
			assertTrue(e.getCause() instanceof UnauthorizedUserAliasException);
		}
		assertTrue(out.records(0).contains("$|err|The 'dave' user alias conflicts with another user id/alias"));
	}

	@Test
	public void userNameWithAQuotePassesTheUserAliasCheck() throws Exception {
		// List.contains needs an exact record, so the user with a quote gets $|cur_user_alias|
		// with an empty alias rather than an error.
		assertTrue(loadSecurityEnv(login("o'neil", VIEWER), "o'neil|" + VIEWER).contains("$|cur_user_alias|"));
	}

	@Test
	public void installConfigFollowsTheServerInstallationMode() throws Exception {
		final Context ctx = login("admin", ADMIN).getM1Context();
		assertEquals("VPM", new InstallConfigManager().getInstallConfig(ctx).getMode());
		// The mode lives on the server and is shared by every test, so it is set back to VPM in
		// finally. A new manager then reads SMB and reports SMB only.
		setInstallationMode(ctx, "SMB");
		try {
			final InstallConfigManager manager = new InstallConfigManager();
			assertEquals("SMB", manager.getInstallConfig(ctx).getMode());
			assertTrue(manager.isSMBOnly());
		} finally {
			setInstallationMode(ctx, "VPM");
		}
	}

	/** changes the server's installation mode and drops the cached configuration */
	private static void setInstallationMode(Context ctx, String mode) throws Exception {
		// pushContext and popContext are paired in try/finally, so the pushed context is popped
		// even when the MQL command throws.
		ContextUtil.pushContext(ctx);
		try {
			// $1, $2 and $3 are filled from the array in order: property name, program name and
			// new value.
			MqlUtil.mqlCommand(ctx, "modify property $1 on program $2 value $3", new String[] {
					"Installation Mode ENOVIA VPM Multi-discipline Collaboration Platform", "eServiceSystemInformation.tcl", mode });
		} finally {
			ContextUtil.popContext(ctx);
		}
		// An anonymous subclass is built only for its instance initializer, which sets the
		// inherited _config to null. The object itself is discarded.
		new InstallConfigManager() {
			{
				_config = null;
			}
		};
	}

	@Test
	public void locationsAreTheActiveLocationsAndCountries() throws Exception {
		final Context ctx = login("alice", CREATOR).getM1Context();
		assertTrue(PLMSecurityLocationManager.isActive());
		// With this seed, the active locations come first and the countries second, each in
		// alphabetical order.
		assertEquals("[location/Paris, location/Stuttgart, country/DE, country/FR, country/US]",
				PLMSecurityLocationManager.getManager().getLocations(ctx).toString());
	}

	@Test
	public void securityTokenLocationIsKeptOnTheSession() throws Exception {
		// A third token part names a location or country. It stays on the session, as a token
		// rebuilt from the context shows, and a later token replaces it.
		final PLMSecurityManager m = login("alice", CREATOR + "|country/FR");
		assertEquals("alice|" + CREATOR + "|country/FR", new PLMSecurityToken(m.getM1Context()).toString());
		m.setSecurityToken("alice|" + CREATOR + "|location/Stuttgart");
		assertEquals("alice|" + CREATOR + "|location/Stuttgart", new PLMSecurityToken(m.getM1Context()).toString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownLocationIsRefused() throws Exception {
		// Detroit is not among the active locations, so applying the token throws
		// IllegalArgumentException.
		login("alice", CREATOR + "|location/Detroit");
	}
}
