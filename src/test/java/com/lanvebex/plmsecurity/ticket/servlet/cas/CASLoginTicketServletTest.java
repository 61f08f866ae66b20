package com.lanvebex.plmsecurity.ticket.servlet.cas;

import static org.junit.Assert.assertTrue;

import com.lanvebex.JettyTestSupport;
import com.lanvebex.plmsecurity.session.HttpSessionSnoopListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The deprecated CASLoginTicketServlet deployed in place of LoginTicketServlet (override descriptor), in a web app of its own. */
public class CASLoginTicketServletTest extends JettyTestSupport {

	private static Server own;
	private static int sharedPort;
	private static String startLog;

	@BeforeClass
	public static void start() throws Exception {
		startWebApp();
		sharedPort = port;
		clearLog();
		// lets the DumpSessionServlet of this web app register a session listener too (/session?s= lists the attributes)
		HttpSessionSnoopListener.setActive(false);
		own = new Server(0);
		final WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setOverrideDescriptor("src/test/resources/cas-login-ticket-servlet-override.xml");
		webapp.setParentLoaderPriority(true);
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
		final String page = CASLoginTicketValidationListenerTest.sessionAttributesAfterTicketLogin();
		assertTrue(page, page.contains("<td>currentUser</td>\n    <td>alice</td>"));
		assertTrue(page, page.contains("<td>_const_cas_assertion_</td>"));
	}
}
