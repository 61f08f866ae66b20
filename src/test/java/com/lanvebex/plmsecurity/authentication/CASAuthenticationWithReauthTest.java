/*
 * Checks the re-authenticating CAS plug-in end to end. Each test connects a Context through
 * GenericAuthenticationTest.connect, which sets the plug-in class and argument as system
 * properties, and the plug-in checks the password against the /cas endpoint of the shared embedded
 * web app. Before each test the plug-in's CAS URL is pointed at that web app's port, which is only
 * known after startWebApp. After each test both system properties are cleared so that the next
 * connect starts from neither being set.
 */
package com.lanvebex.plmsecurity.authentication;

import static com.lanvebex.plmsecurity.authentication.GenericAuthenticationTest.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.JettyTestSupport;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Re-authentication: the password is checked against the CAS stand-in of the test web app (/cas). */
public class CASAuthenticationWithReauthTest extends JettyTestSupport {

	private static final String CAS = CASAuthenticationWithReauth.class.getName();

	@BeforeClass
	public static void start() throws Exception {
		startWebApp();
	}

	@Before
	public void pointAtTestCas() {
		CASAuthenticationWithReauth.setCasURL("http://localhost:" + port + "/cas");
	}

	@After
	public void clearConfiguration() {
		System.clearProperty("MX_PAM_AUTHENTICATE_CLASS");
		System.clearProperty("MX_PAM_AUTHENTICATE_ARG");
	}

	@Test
	public void rightPasswordConnects() throws Exception {
		assertEquals("alice", connect(CAS, "remote_user", "MX_PAM_USERNAME", "alice", "MX_PAM_PASSWORD", "alice-pw").getUser());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// The expected text is read from the CASAuthentication resource bundle for the default
		// locale, so the assertion holds in whatever language the bundle resolves to.
		final String expected = ResourceBundle.getBundle("CASAuthentication", Locale.getDefault()).getString("AuthenticationFailed");
		try {
			connect(CAS, "remote_user", "MX_PAM_USERNAME", "alice", "MX_PAM_PASSWORD", "wrong");
			fail("connected with a wrong password");
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains(expected));
		}
	}

	@Test
	public void missingPasswordIsRefused() throws Exception {
		try {
			connect(CAS, "remote_user", "MX_PAM_USERNAME", "alice");
			fail("connected without a password");
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("MISSING PASSWORD"));
		}
	}
}
