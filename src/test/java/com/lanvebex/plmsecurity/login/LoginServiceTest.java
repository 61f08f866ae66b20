/*
 * Exercises the login service over HTTP through the shared web app. /login with Basic credentials
 * and a security context creates a logged-in session, /whoami runs in it, /logout ends it, and
 * /session shows its row. A successful answer lists user= and role=, where the role is the
 * security context with the ctx:: prefix. A failure answers with a status and gives the reason in
 * the X-3DSLogin-error header.
 */
package com.lanvebex.plmsecurity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvebex.JettyTestSupport;

/** LoginService as the host's login servlet (stand-in HostLoginServlet) calls it, through the real web.xml. */
public class LoginServiceTest extends JettyTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		startWebApp();
	}

	/** the session's row in /session: ..., user, security context, application, transaction */
	private static String sessionRow(String cookie) throws Exception {
		// /session?s= takes the session id, the cookie value up to its first dot; the row marked
		// with class this belongs to that session.
		final String page = request("GET", "/session?s=" + cookie.substring(cookie.indexOf('=') + 1).split("\\.")[0]).body;
		final String row = page.substring(page.indexOf("<td class=\"this\">"));
		return row.substring(0, row.indexOf("</tr>"));
	}

	@Test
	public void loginWithBasicCredentialsThenRunInTheSession() throws Exception {
		// The security context is passed URL-encoded in the SecurityContext query parameter, with
		// the space written as %20.
		Response r = request("GET", "/login?SecurityContext=VPLMViewer.Company%20Name.Standard", "Authorization", basic("alice", "alice-pw"));
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("user=alice\nrole=ctx::VPLMViewer.Company Name.Standard"));
		String cookie = r.sessionCookie();
		assertNotNull(cookie);
		final String application = "<td>VPLMViewer.Company Name.Standard</td>\n    <td>VPLM</td>";
		assertTrue(sessionRow(cookie).contains(application));

		r = request("GET", "/whoami", "Cookie", cookie);
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("user=alice\nrole=ctx::VPLMViewer.Company Name.Standard"));
		// Checking the row again shows that running in the session leaves its security context and
		// application unchanged.
		assertTrue(sessionRow(cookie).contains(application));

		r = request("GET", "/logout", "Cookie", cookie);
		assertTrue(r.body, r.body.contains("logout=alice"));
		// After logout the same cookie no longer names a logged-in session, so the service answers
		// 500.
		r = request("GET", "/whoami", "Cookie", cookie);
		assertEquals(500, r.status);
		assertEquals("Service requires a Session", r.header("X-3DSLogin-error"));
	}

	@Test
	public void securityContextByHeaderAndByPreference() throws Exception {
		Response r = request("GET", "/login", "Authorization", basic("alice", "alice-pw"), "X-3DS-SecurityContext", "VPLMProjectLeader.Company Name.Design");
		assertTrue(r.body, r.body.contains("role=ctx::VPLMProjectLeader.Company Name.Design"));
		// With preferred, the context comes from the user's preference instead of a named value,
		// here VPLMCreator.
		r = request("GET", "/login?SecurityContext=preferred", "Authorization", basic("alice", "alice-pw"));
		assertTrue(r.body, r.body.contains("role=ctx::VPLMCreator.Company Name.Standard"));
	}

	@Test
	public void securityContextComputed() throws Exception {
		// a single security context is taken
		Response r = request("GET", "/login?SecurityContext=computed", "Authorization", basic("bob", "bob-pw"));
		assertTrue(r.body, r.body.contains("user=bob\nrole=ctx::VPLMViewer.Company Name.Standard"));
		// several Team contexts without multi-context read access: none is chosen
		r = request("GET", "/login?SecurityContext=computed", "Authorization", basic("alice", "alice-pw"));
		assertEquals(500, r.status);
		assertEquals("User is assigned multiple Security Contexts", r.header("X-3DSLogin-error"));
	}

	@Test
	public void wrongCredentialsOrContextRefused() throws Exception {
		Response r = request("GET", "/login?SecurityContext=preferred", "Authorization", basic("alice", "bob-pw"));
		assertEquals(403, r.status);
		assertEquals("Internal Authentication failed", r.header("X-3DSLogin-error"));
		// the failed login leaves no logged-in session
		r = request("GET", "/whoami", "Cookie", String.valueOf(r.sessionCookie()));
		assertEquals(500, r.status);

		r = request("GET", "/login?SecurityContext=preferred");
		assertEquals(401, r.status);
		assertEquals("Missing credentials", r.header("X-3DSLogin-error"));

		r = request("GET", "/login?SecurityContext=VPLMAdmin.Company%20Name.Default", "Authorization", basic("alice", "alice-pw"));
		assertEquals(500, r.status);
		assertEquals("Security Context is not assigned to user", r.header("X-3DSLogin-error"));

		// Valid credentials without any SecurityContext parameter or header answer 400.
		r = request("GET", "/login", "Authorization", basic("alice", "alice-pw"));
		assertEquals(400, r.status);
		assertEquals("Missing Security Context parameter", r.header("X-3DSLogin-error"));
	}
}
