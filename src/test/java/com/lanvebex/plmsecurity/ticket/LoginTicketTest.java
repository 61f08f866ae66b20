package com.lanvebex.plmsecurity.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvebex.JettyTestSupport;

/** Login tickets through the real web.xml: LoginTicketServlet, its filters and LoginTicketListener. */
public class LoginTicketTest extends JettyTestSupport {

	private static final String VIEWER = "VPLMViewer.Company Name.Standard";

	@BeforeClass
	public static void start() throws Exception {
		startWebApp();
	}

	/**
	 * Tickets are Base64 and may hold '+', '/' and '=', so they are encoded before going into a
	 * query string.
	 */
	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** the session cookie of alice logged in with her preferred security context */
	private static String login() throws Exception {
		return request("GET", "/login?SecurityContext=preferred", "Authorization", basic("alice", "alice-pw")).sessionCookie();
	}

	private static Response get(String cookie, String params) throws Exception {
		// With Accept text/plain the answer is name=value lines.
		return request("GET", "/ticket/get?" + params, "Cookie", cookie, "Accept", "text/plain");
	}

	/**
	 * Every call logs alice in again and returns the value of the first line, "ticket=...".
	 */
	private static String ticket(String params) throws Exception {
		Response r = get(login(), params);
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.startsWith("ticket=") && r.body.contains("status=success"));
		return r.body.split("\n")[0].substring("ticket=".length());
	}

	private static Response useTicket(String token, String client) throws Exception {
		return request("GET", "/ticket/login?ticket=" + enc(token), "Accept", "text/plain", "X-3DSLogin-client", client);
	}

	private static void assertRefused(Response r, String key, String message) {
		assertEquals(400, r.status);
		assertEquals("Checking Login Ticket failed", r.header("X-3DSLogin-error"));
		assertEquals(key, r.header("X-3DSLogin-error-key"));
		assertEquals(message, r.header("X-3DSLogin-error-cause"));
	}

	@Test
	public void getTicketThenLogNewSessionInWithIt() throws Exception {
		// The expiration is in epoch milliseconds, one minute from now.
		long expiration = System.currentTimeMillis() + 60000;
		String token = ticket("runasctx=" + enc(VIEWER) + "&maxuse=0&expiration=" + expiration + "&clients=curl,studio");
		Response r = useTicket(token, "curl");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("session=") && r.body.contains("status=success"));
		r = request("GET", "/whoami", "Cookie", r.sessionCookie());
		assertTrue(r.body, r.body.contains("user=alice\nrole=ctx::" + VIEWER));
	}

	@Test
	public void ticketLoginOnAnExistingSessionRenewsItsIdentifier() throws Exception {
		// a refused run-as ticket login leaves a session that is not logged in
		String existing = useTicket(ticket("runas=bob&runasctx=" + enc(VIEWER)), null).sessionCookie();
		// A ticket with no parameters, used with the cookie of the session that is not logged in.
		Response r = request("GET", "/ticket/login?ticket=" + enc(ticket("")), "Cookie", existing, "Accept", "text/plain");
		assertEquals(r.body, 200, r.status);
		// The old id is the text between '=' and '.', e.g. "JSESSIONID=abc.node0" gives "abc"; the
		// answer must name a different session.
		assertFalse(r.body, r.body.contains("session=" + existing.split("[=.]")[1]));
		assertTrue(request("GET", "/whoami", "Cookie", r.sessionCookie()).body.contains("user=alice"));
		// The old session id must no longer be logged in as alice.
		assertFalse(request("GET", "/whoami", "Cookie", existing).body.contains("user=alice"));
	}

	@Test
	public void ticketWithoutSecurityContextTakesTheSessionOne() throws Exception {
		// An empty runasctx takes the context of the session that got the ticket: alice's
		// preferred VPLMCreator.
		Response r = request("GET", "/whoami", "Cookie", useTicket(ticket("runasctx="), null).sessionCookie());
		assertTrue(r.body, r.body.contains("user=alice\nrole=ctx::VPLMCreator.Company Name.Standard"));
	}

	@Test
	public void getTicketRunningAsAnotherUser() throws Exception {
		String token = ticket("runas=bob&runasctx=" + enc(VIEWER));
		// The decoded ticket holds the issuing user and the run-as user as neighbouring '|'
		// fields.
		assertTrue(new String(Base64.getDecoder().decode(token)).contains("|alice|bob|"));
		// bob has no design context
		Response r = get(login(), "runas=bob&runasctx=" + enc("VPLMProjectLeader.Company Name.Design"));
		assertEquals(400, r.status);
		assertEquals("User bob is not assigned to security context VPLMProjectLeader.Company Name.Design", r.header("X-3DSLogin-error-cause"));
	}

	@Test
	public void getWithoutLoggedInSessionRefused() throws Exception {
		Response r = request("GET", "/ticket/get");
		assertEquals(403, r.status);
		assertEquals("No login ticket was provided", r.header("X-3DSLogin-error"));
		// The expiration of 1000 ms after the epoch is long past, so the request is refused.
		r = get(login(), "expiration=1000");
		assertEquals(400, r.status);
	}

	@Test
	public void badTicketsRefused() throws Exception {
		// A ticket in the right format that was never issued.
		String unknown = Base64.getEncoder().encodeToString("0123456789ABCDEF|alice||||0|".getBytes());
		assertRefused(useTicket(unknown, null), "Exception.TicketDoesNotExist", "Login ticket does not exist");
		// A string that is not in ticket format at all.
		assertRefused(useTicket("no ticket", null), "Exception.InvalidTicketFormat", "Invalid login ticket format");
		String token = ticket("clients=studio");
		assertRefused(useTicket(token, "curl"), "Exception.TicketHasClientRestriction", "Login ticket cannot be used by client curl");
		long expiration = System.currentTimeMillis() + 1000;
		token = ticket("expiration=" + expiration);
		// Sleeps until 100 ms after expiry. If getting the ticket took over 1.1 s, the sleep time
		// is negative and Thread.sleep throws.
		Thread.sleep(expiration + 100 - System.currentTimeMillis());
		assertRefused(useTicket(token, null), "Exception.TicketHasExpired", "Login ticket has expired");
	}

	@Test
	public void invalidatedTicketCannotBeUsed() throws Exception {
		String token = ticket("");
		String cookie = useTicket(token, null).sessionCookie();
		// Invalidation needs a session that was logged in with the ticket.
		Response r = request("GET", "/ticket/invalidate?ticket=" + enc(token), "Cookie", cookie, "Accept", "text/plain");
		assertEquals(r.body, 200, r.status);
		assertRefused(useTicket(token, null), "Exception.TicketDoesNotExist", "Login ticket does not exist");
	}

	@Test
	public void invalidateRefusesAnotherUsersTicketAndAMaxUseTicket() throws Exception {
		String bobs = request("GET", "/login?SecurityContext=" + enc(VIEWER), "Authorization", basic("bob", "bob-pw")).sessionCookie();
		// bob logs in with a ticket of his own, because invalidation is only accepted from a
		// session logged in by ticket.
		bobs = useTicket(get(bobs, "").body.split("\n")[0].substring("ticket=".length()), null).sessionCookie();
		String token = ticket("");
		Response r = request("GET", "/ticket/invalidate?ticket=" + enc(token), "Cookie", bobs, "Accept", "text/plain");
		assertEquals(400, r.status);
		assertEquals("Login ticket does not belong to user bob", r.header("X-3DSLogin-error-cause"));
		token = ticket("maxuse=2");
		// A ticket with maxuse cannot be invalidated, even by its own user.
		r = request("GET", "/ticket/invalidate?ticket=" + enc(token), "Cookie", useTicket(token, null).sessionCookie(), "Accept", "text/plain");
		assertEquals(400, r.status);
		assertEquals("Exception.TicketWithMaxUseCannotBeInvalidated", r.header("X-3DSLogin-error-key"));
	}

	@Test
	public void ticketUrlsGuarded() throws Exception {
		String token = ticket("");
		String cookie = login();
		// A session logged in with basic credentials holds no ticket assertion.
		Response r = request("GET", "/ticket/invalidate?ticket=" + enc(token), "Cookie", cookie);
		assertEquals(403, r.status);
		assertEquals("Session contains no valid Login Ticket assertion", r.header("X-3DSLogin-error"));
		r = request("GET", "/ticket/invalidate?ticket=" + enc(token));
		assertEquals(403, r.status);
		assertEquals("Invalid ticket request to /ticket/invalidate", r.header("X-3DSLogin-error"));
		// Ticket login on a session that is already logged in answers 500.
		r = request("GET", "/ticket/login?ticket=" + enc(token), "Cookie", cookie);
		assertEquals(500, r.status);
		assertEquals("Already logged in", r.header("X-3DSLogin-error"));
	}

	@Test
	public void serverOptions() throws Exception {
		// For this client with all=1, the ticket value is not checked and the server options are
		// listed.
		Response r = request("GET", "/ticket/login?ticket=none&all=1", "Accept", "text/plain", "X-3DSLogin-client", "checkodtsupport");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("validationListener=com.lanvebex.plmsecurity.ticket.servlet.cas.CASLoginTicketValidationListener\n"
				+ "consumptionURL=null\nodt=false\nstatus=success"));
	}

	@Test
	public void ticketHeaderRunsOneRequestAndCountsTheUse() throws Exception {
		String token = ticket("maxuse=2");
		clearLog();
		Response r = request("GET", "/app/parts", "X-3DSLogin-ticket", enc(token));
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("user=alice\nrole=ctx::VPLMCreator.Company Name.Standard"));
		// The log shows the first use counted and one more use allowed.
		assertTrue(waitForLog("tk_use=1").contains("tk_cmd=onemoreuse"));
		assertEquals(200, request("GET", "/app/parts", "X-3DSLogin-ticket", enc(token)).status);
		// The third request exceeds maxuse=2.
		assertEquals(500, request("GET", "/app/parts", "X-3DSLogin-ticket", enc(token)).status);
	}

	@Test
	public void logoutOfTicketSessionCountsTheUse() throws Exception {
		String token = ticket("maxuse=1");
		String cookie = useTicket(token, null).sessionCookie();
		// The logout counts as the ticket's only use.
		assertEquals(200, request("GET", "/logout", "Cookie", cookie).status);
		// its last use: the logout removed it
		assertRefused(useTicket(token, null), "Exception.TicketDoesNotExist", "Login ticket does not exist");
	}

	@Test
	public void proxyTicketRunsOneRequestInTheCloud() throws Exception {
		// Fails rather than skips when DS_IN_CLOUD is unset.
		assertNotNull("DS_IN_CLOUD must be set for this test", System.getenv("DS_IN_CLOUD"));
		String token = ticket("");
		Response r = request("GET", "/app/parts", "X-3DSLogin-proxy", "LT0-" + enc(token));
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("user=alice"));
		// A proxy ticket that names another origin in proxy-from answers 501.
		r = request("GET", "/app/parts", "X-3DSLogin-proxy", "LT0-" + enc(token), "X-3DSLogin-proxy-from", "https://other/app");
		assertEquals(501, r.status);
	}

	@Test
	public void forgedOrExpiredProxyTicketRefused() throws Exception {
		String forged = Base64.getEncoder().encodeToString("DEADBEEF00000000000000000000FFFF|admin||||0|".getBytes());
		Response r = request("GET", "/app/parts", "X-3DSLogin-proxy", "LT0-" + enc(forged));
		assertEquals(r.body, 403, r.status);
		// The error message holds the whole forged token where a user name goes.
		assertEquals("Login ticket authentication failed for user " + forged, r.header("X-3DSLogin-error"));
		assertEquals("Exception.TicketDoesNotExist", r.header("X-3DSLogin-error-key"));
		long expiration = System.currentTimeMillis() + 1000;
		String token = ticket("expiration=" + expiration);
		Thread.sleep(expiration + 100 - System.currentTimeMillis());
		r = request("GET", "/app/parts", "X-3DSLogin-proxy", "LT0-" + enc(token));
		assertEquals(r.body, 403, r.status);
		assertEquals("Exception.TicketHasExpired", r.header("X-3DSLogin-error-key"));
	}
}
