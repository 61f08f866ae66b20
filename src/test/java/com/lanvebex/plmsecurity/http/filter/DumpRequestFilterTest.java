/*
 * Drives the request dump filter of the shared web app over HTTP and reads what it writes to the
 * captured standard error stream. Each test clears the capture, sends its requests, and waits for
 * a line that ends the dump, such as the 404 status code of an unmapped page, before asserting on
 * the text.
 */
package com.lanvebex.plmsecurity.http.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.JettyTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

public class DumpRequestFilterTest extends JettyTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		startWebApp();
	}

	@Test
	public void level1DumpsRequestAndResponse() throws Exception {
		// A logged-in session is made first so the dump has a session to show; its cookie is sent
		// together with a cookie of the test's own.
		final String session = request("GET", "/login?SecurityContext=preferred", "Authorization", basic("alice", "alice-pw")).sessionCookie();
		clearLog();
		request("GET", "/some/page?p1=v1", "X-Probe", "h-value", "Cookie", "c1=cookie-value; " + session);
		final String log = waitForLog("status code           = 404");
		assertTrue(log, log.contains("SESSION (input):"));
		// The dump shows the session id without Jetty's node suffix, that is, the cookie value
		// after '=' and before its first dot.
		assertTrue(log, log.contains("session  [ID              ] = " + session.substring(session.indexOf('=') + 1).split("\\.")[0]));
		assertTrue(log, log.contains("DumpRequestFilter.doFilter(GET http://localhost:" + port + "/some/page)"));
		assertTrue(log, log.contains("[X-Probe         ] = h-value"));
		assertTrue(log, log.contains("[p1              ] = v1"));
		assertTrue(log, log.contains("[c1              ] = cookie-value"));
		assertTrue(log, log.contains("RESPONSE to: http://localhost:" + port + "/some/page"));
		assertFalse("no wrapper below level 2", log.contains("DumpResponseWrapper"));
	}

	@Test
	public void level3WrapsRequestAndResponse() throws Exception {
		clearLog();
		request("GET", "/dump3/page");
		final String log = waitForLog("status code           = 404");
		assertTrue(log, log.contains("DumpRequestFilter.doFilter(GET http://localhost:" + port + "/dump3/page)"));
		assertTrue(log, log.contains("DumpResponseWrapper.sendError(404"));
	}

	@Test
	public void excludedUrlIsNotDumped() throws Exception {
		clearLog();
		request("GET", "/favicon.ico");
		request("GET", "/after-excluded");
		final String log = waitForLog("RESPONSE to: http://localhost:" + port + "/after-excluded");
		assertTrue(log, log.contains("/after-excluded"));
		assertFalse(log, log.contains("favicon.ico"));
	}
}
