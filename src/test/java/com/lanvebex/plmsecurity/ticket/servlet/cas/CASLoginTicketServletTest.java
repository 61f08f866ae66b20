/*
 * Starts a second web app from a copy of web.xml in which CASLoginTicketServlet replaces
 * LoginTicketServlet, then runs the ticket login against it. The shared web app is started first
 * and its port saved. Requests then go to the second server until @AfterClass restores the port
 * and stops that server. The start log is captured between clearLog and the deprecation line that
 * the servlet writes in init.
 */
package com.lanvebex.plmsecurity.ticket.servlet.cas;

import static org.junit.Assert.assertTrue;

import com.lanvebex.JettyTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The deprecated CASLoginTicketServlet deployed in place of LoginTicketServlet, without a validationListener
 * (a web.xml copy), in a web app of its own that loads the project classes itself: the static validation
 * listener of the shared web app is not seen.
 */
public class CASLoginTicketServletTest extends JettyTestSupport {

	private static Server own;
	private static int sharedPort;
	private static String startLog;

	@BeforeClass
	public static void start() throws Exception {
		startWebApp();
		sharedPort = port;
		clearLog();
		final String webXml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")), "UTF-8");
		final Path copy = Paths.get("target/cas-login-ticket-servlet-web.xml");
		// The non-greedy pattern runs from the LoginTicketServlet class name through the first
		// init-param after it, so only that one parameter is dropped.
		Files.write(copy, webXml.replaceFirst("(?s)servlet\\.LoginTicketServlet</servlet-class>\\s*<init-param>.*?</init-param>",
				"servlet.cas.CASLoginTicketServlet</servlet-class>").getBytes("UTF-8"));
		own = new Server(0);
		final WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setDescriptor(copy.toString());
		// Loading target/classes in the web app's own loader, ahead of the parent's, gives this
		// web app its own copies of the project's static state.
		webapp.setExtraClasspath("target/classes");
		webapp.setParentLoaderPriority(false);
		webapp.setThrowUnavailableOnStartupException(true);
		own.setHandler(webapp);
		own.start();
		startLog = waitForLog("CASLoginTicketServlet [deprecated]");
		// requests go to this web app
		port = ((ServerConnector) own.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		port = sharedPort;
		own.stop();
	}

	@Test
	public void ticketLoginPutsTheCasAssertionInTheSession() throws Exception {
		assertTrue(startLog, startLog.contains("init() CASLoginTicketServlet [deprecated]"));
		assertTrue(request("GET", "/ticket/login?ticket=none&all=1", "Accept", "text/plain", "X-3DSLogin-client", "checkodtsupport")
				.body.contains("validationListener=null\n"));
		final String page = CASLoginTicketValidationListenerTest.sessionAttributesAfterTicketLogin();
		assertTrue(page, page.contains("<td>currentUser</td>\n    <td>alice</td>"));
		assertTrue(page, page.contains("<td>_const_cas_assertion_</td>"));
	}
}
