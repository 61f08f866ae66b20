package com.lanvebex.plmsecurity.ticket.servlet.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.JettyTestSupport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** LoginTicketServlet of web.xml has CASLoginTicketValidationListener as validationListener. */
public class CASLoginTicketValidationListenerTest extends JettyTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		startWebApp();
	}

	/** the value of a name=value line of a text/plain answer */
	private static String value(String body, String name) {
		// Accepts both \n and \r\n line endings.
		for (String line : body.split("\r?\n")) {
			if (line.startsWith(name + "=")) {
				return line.substring(name.length() + 1);
			}
		}
		// A missing name fails the test instead of returning null.
		throw new AssertionError("no " + name + " in " + body);
	}

	/** alice logs in, gets a ticket, and a new client logs in with it: answers the attributes of the new session */
	static String sessionAttributesAfterTicketLogin() throws Exception {
		final Response login = request("GET", "/login?SecurityContext=preferred", "Authorization", basic("alice", "alice-pw"));
		assertEquals(login.body, 200, login.status);
		// The accept type is passed as a query parameter here, not as a header.
		final Response get = request("GET", "/ticket/get?accept=text/plain", "Cookie", login.sessionCookie());
		assertEquals(get.body, 200, get.status);
		// The ticket is Base64, so it is encoded for the query string.
		final String ticket = URLEncoder.encode(value(get.body, "ticket"), StandardCharsets.UTF_8.name());

		final Response ticketLogin = request("GET", "/ticket/login?accept=text/plain&ticket=" + ticket);
		assertEquals(ticketLogin.body, 200, ticketLogin.status);
		// The session id from the ticket login selects that session's attributes.
		return request("GET", "/session?s=" + value(ticketLogin.body, "session")).body;
	}

	@Test
	public void ticketLoginPutsTheCasAssertionInTheSession() throws Exception {
		final String page = sessionAttributesAfterTicketLogin();
		assertTrue(page, page.contains("<td>currentUser</td>\n    <td>alice</td>"));
		assertTrue(page, page.contains("<td>_const_cas_assertion_</td>"));
	}
}
