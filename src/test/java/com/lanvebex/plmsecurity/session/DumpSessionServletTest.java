/*
 * Checks the /session pages over HTTP. The list shows each recorded session with its events and
 * user, /session/config turns recording on or off, and /session/clear empties the history.
 * Recording is shared state of the web app, so the @After turns it back on whatever a test left.
 */
package com.lanvebex.plmsecurity.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvebex.JettyTestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** /session lists the sessions and events recorded by HttpSessionSnoopListener (registered by DumpSessionServlet). */
public class DumpSessionServletTest extends JettyTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		startWebApp();
	}

	@After
	public void recordAgain() throws Exception {
		request("GET", "/session/config?active=true");
	}

	/** logs a new session in through the host login; answers its Cookie header value */
	private static String login() throws Exception {
		final Response r = request("GET", "/login?SecurityContext=preferred", "Authorization", basic("alice", "alice-pw"));
		assertEquals(r.body, 200, r.status);
		assertNotNull(r.sessionCookie());
		return r.sessionCookie();
	}

	/** the session id: the cookie value without Jetty's node suffix */
	private static String id(String cookie) {
		final String value = cookie.substring(cookie.indexOf('=') + 1);
		// The id is the cookie value up to its first dot; a value without a dot is taken whole.
		return value.indexOf('.') < 0 ? value : value.substring(0, value.indexOf('.'));
	}

	@Test
	public void listsSessionsAndTheirEvents() throws Exception {
		final String cookie = login();
		final String id = id(cookie);
		String page = request("GET", "/session").body;
		final String link = "<a href=\"/session?s=" + id + "\">" + id + "</a></td>";
		assertTrue(page, page.contains(link));
		// The session's first event, new, appears in the cell right after its link.
		assertTrue(page, page.contains(link + "\n    <td>new</td>"));
		assertTrue(page, page.contains("<td>alice</td>"));

		request("GET", "/logout", "Cookie", cookie);
		page = request("GET", "/session").body;
		// Logout destroys the session, which then shows as a destroy event row with its id as
		// plain text.
		assertTrue(page, page.contains("<td>" + id + "</td>\n    <td>destroy</td>"));
	}

	@Test
	public void configStopsRecording() throws Exception {
		final String page = request("GET", "/session/config?active=false").body;
		assertTrue(page, page.contains("Active: false"));
		final String id = id(login());
		// Recording is off, so a session logged in after the switch never appears in the list.
		assertFalse(request("GET", "/session").body.contains(id));
	}

	@Test
	public void clearEmptiesTheHistory() throws Exception {
		login();
		assertTrue(request("GET", "/session/clear").body.contains("Cleaned session history."));
		final String page = request("GET", "/session").body;
		assertTrue(page, page.contains("<b>Session events</b>: 0"));
	}
}
