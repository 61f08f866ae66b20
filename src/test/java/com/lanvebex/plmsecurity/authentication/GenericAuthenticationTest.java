package com.lanvebex.plmsecurity.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.JettyTestSupport;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

import org.junit.After;
import org.junit.Test;

/** The ENOVIA kernel (stand-in) calls the plug-in named by MX_PAM_AUTHENTICATE_CLASS when credentials come without a user. */
public class GenericAuthenticationTest extends JettyTestSupport {

	/** connects with these credentials through the plug-in class configured with that argument */
	static Context connect(String pamClass, String pamArg, String... credentials) throws Exception {
		// The plug-in is chosen through system properties, which clearConfiguration removes after
		// each test.
		System.setProperty("MX_PAM_AUTHENTICATE_CLASS", pamClass);
		System.setProperty("MX_PAM_AUTHENTICATE_ARG", pamArg);
		final Map<String, String> map = new HashMap<>();
		// Credentials are name, value pairs; an odd last name is ignored.
		for (int i = 0; i + 1 < credentials.length; i += 2) {
			map.put(credentials[i], credentials[i + 1]);
		}
		final Context ctx = new Context("");
		ctx.setCredentials(map);
		ctx.connect();
		return ctx;
	}

	@After
	public void clearConfiguration() {
		System.clearProperty("MX_PAM_AUTHENTICATE_CLASS");
		System.clearProperty("MX_PAM_AUTHENTICATE_ARG");
	}

	private static final String GENERIC = GenericAuthentication.class.getName();

	@Test
	public void remoteUserConnects() throws Exception {
		// empty MX_PAM_AUTHENTICATE_ARG: the default expression remote_user
		assertEquals("alice", connect(GENERIC, "", "remote_user", "alice").getUser());
	}

	@Test
	public void traceNamesTheCredentialsWithoutTheirValues() throws Exception {
		clearLog();
		connect(GENERIC, "", "remote_user", "alice", "MX_PAM_PASSWORD", "alice-secret");
		// Waits until the credential names are traced, then checks that the password's name was
		// traced but its value never was.
		final String log = waitForLog("credential[remote_user]");
		assertTrue(log, log.contains("credential[MX_PAM_PASSWORD]"));
		assertFalse(log, log.contains("alice-secret"));
	}

	@Test
	public void expressionWithAndOr() throws Exception {
		// Commas separate groups tried in order, and "+" joins credentials that one group needs
		// together. Here u gives the user and t the tenant.
		final String expr = "u=HTTP_USER+t=HTTP_TENANT,u=remote_user";
		// first group needs both variables: the tenant is missing, so the second group gives the user
		assertEquals("bob", connect(GENERIC, expr, "HTTP_USER", "alice", "remote_user", "bob").getUser());
		// both variables of the first group present
		final Context ctx = connect(GENERIC, expr, "HTTP_USER", "alice", "HTTP_TENANT", "T1");
		assertEquals("alice", ctx.getUser());
		assertEquals("T1", ctx.getTenant());
	}

	@Test
	public void missingCredentialIsRefused() throws Exception {
		try {
			// The argument asks for remote_user only, so HTTP_USER alone does not connect.
			connect(GENERIC, "remote_user", "HTTP_USER", "alice");
			fail("connected without remote_user");
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("MISSING USER or TENANT"));
		}
	}
}
