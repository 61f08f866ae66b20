package com.lanvebex.plmsecurity.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.JettyTestSupport;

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
		request("GET", "/login");
		String log = waitForLog("event=servlet.login");
		assertTrue(log, log.matches("(?s).*proc\\.audit\\.end - tid=[^\\n]*class=LoginFilter;event=servlet\\.login.*"));

		clearLog();
		request("GET", "/logout");
		log = waitForLog("event=servlet.logout");
		assertTrue(log, log.matches("(?s).*proc\\.audit\\.end - tid=[^\\n]*class=LogoutFilter;event=servlet\\.logout.*"));
	}
}
