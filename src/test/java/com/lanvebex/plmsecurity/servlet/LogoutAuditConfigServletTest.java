/*
 * Checks the audit events written to the captured log. The login and logout filters each end an
 * audit with their own event. A session that a rich client marked with nRefCount is audited as
 * expired only when it ends without a logout. The marked session is reached directly through the
 * web app's session handler, because the mark is a server-side attribute.
 */
package com.lanvebex.plmsecurity.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.JettyTestSupport;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

public class LogoutAuditConfigServletTest extends JettyTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		startWebApp();
	}

	@Test
	public void directCallIsForbidden() throws Exception {
		assertEquals(403, request("GET", "/logoutAuditConfig").status);
	}

	@Test
	public void loginAndLogoutFiltersSendAuditEvents() throws Exception {
		clearLog();
		// No credentials are sent: the login filter writes its audit event even though this login
		// fails.
		request("GET", "/login");
		String log = waitForLog("event=servlet.login");
		assertTrue(log, log.matches("(?s).*proc\\.audit\\.end - tid=[^\\n]*class=LoginFilter;event=servlet\\.login.*"));

		clearLog();
		request("GET", "/logout");
		log = waitForLog("event=servlet.logout");
		assertTrue(log, log.matches("(?s).*proc\\.audit\\.end - tid=[^\\n]*class=LogoutFilter;event=servlet\\.logout.*"));
	}

	/** a logged-in session that a rich client connector marked (attribute nRefCount) */
	private static HttpSession richClientSession() throws Exception {
		final String cookie = request("GET", "/login?SecurityContext=preferred", "Authorization", basic("alice", "alice-pw")).sessionCookie();
		// The session handler looks a session up by its id, which is the cookie value before
		// Jetty's node suffix.
		final HttpSession session = webapp.getSessionHandler().getSession(cookie.substring(cookie.indexOf('=') + 1).split("\\.")[0]);
		session.setAttribute("nRefCount", 1);
		return session;
	}

	@Test
	public void richClientSessionEndedWithoutLogoutIsAuditedAsExpired() throws Exception {
		final HttpSession session = richClientSession();
		clearLog();
		session.invalidate();
		final String log = waitForLog("event=session.expired");
		assertTrue(log, log.matches("(?s).*proc\\.audit\\.end - tid=[^\\n]*class=LogoutListener;event=session\\.expired;[^\\n]*user=alice.*"));
	}

	@Test
	public void richClientSessionLoggedOutIsNotExpired() throws Exception {
		final HttpSession session = richClientSession();
		clearLog();
		assertTrue(request("GET", "/logout", "Cookie", "JSESSIONID=" + session.getId()).body.contains("logout=alice"));
		// Waiting for the logout event first ensures that the absence of session.expired is
		// checked only after the logout has been audited.
		assertFalse(waitForLog("event=servlet.logout").contains("event=session.expired"));
	}
}
