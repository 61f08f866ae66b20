/*
 * Checks that a second Jetty server on a free port, with a web app built from src/main/webapp and
 * its web.xml, completes the PLM start-up initialization. Standard output is captured while that
 * server starts and stops. The test then looks for the expected start-up lines in that output and
 * for the CAS URL line in the log. The shared web app is started and the log cleared before the
 * second server is created.
 */
package com.lanvebex.plmsession;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.JettyTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** The start-up prefetch of PLMSessionServlet (load-on-startup, verbose) while a web app of its own starts from the real web.xml. */
public class PLMSessionServletTest extends JettyTestSupport {

	@Test
	public void startUpPrefetchRunsWithoutError() throws Exception {
		// the shared web app first: its DumpSessionServlet keeps the session listener
		startWebApp();
		clearLog();
		final ByteArrayOutputStream console = new ByteArrayOutputStream();
		final PrintStream stdout = System.out;
		final Server own = new Server(0);
		// System.out is replaced only around start and stop, and it is restored in the finally
		// block even when start throws. Autoflush makes each println reach the buffer at once.
		System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8.name()));
		try {
			final WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			// With parent loader priority, Jetty looks classes up in the test classpath first, so
			// the web app shares the test's classes and their static state.
			webapp.setParentLoaderPriority(true);
			own.setHandler(webapp);
			own.start();
		} finally {
			System.setOut(stdout);
			// The server is stopped in the finally block, so its port and threads are released
			// even when start fails.
			own.stop();
		}
		final String out = console.toString(StandardCharsets.UTF_8.name());
		final String log = waitForLog("init cas url to");
		assertTrue(out, out.contains("PLMSessionServlet: checking VPLM exists (true)"));
		assertTrue(out, out.contains("PLMSessionServlet: init PLM done"));
		assertTrue(out, out.contains("PLMSessionServlet: init default common mask done"));
		assertTrue(out, out.contains("init CASAuthenticationWithReauth with 'casServerUrlPrefix' = http://localhost:8080/cas"));
		assertTrue(log, log.contains("init cas url to http://localhost:8080/cas"));
		// Any lowercase "error" anywhere in the captured output fails the test, not only lines
		// from PLMSessionServlet.
		assertFalse(out, out.contains("error"));
		assertFalse(log, log.contains("Could not complete MaskInitService.onStartup()"));
	}
}
