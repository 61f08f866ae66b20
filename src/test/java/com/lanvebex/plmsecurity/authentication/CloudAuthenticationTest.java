/*
 * Connects through the CloudAuthentication plug-in with an empty argument and checks where it
 * takes the user from: the REMOTE_USER credential, or the user part of a Basic authorization
 * credential. A connection with neither is refused. No web app is started, and the @After clears
 * the two plug-in system properties that connect sets.
 */
package com.lanvebex.plmsecurity.authentication;

import static com.lanvebex.plmsecurity.authentication.GenericAuthenticationTest.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.plmsecurity.CloudAuthentication;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

public class CloudAuthenticationTest {

	private static final String CLOUD = CloudAuthentication.class.getName();

	@After
	public void clearConfiguration() {
		System.clearProperty("MX_PAM_AUTHENTICATE_CLASS");
		System.clearProperty("MX_PAM_AUTHENTICATE_ARG");
	}

	@Test
	public void userFromRemoteUser() throws Exception {
		assertEquals("bob", connect(CLOUD, "", "REMOTE_USER", "bob").getUser());
	}

	@Test
	public void userFromBasicAuthorization() throws Exception {
		// This is the same Basic form that JettyTestSupport.basic builds, with the user alice
		// before the colon.
		final String basic = "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8));
		assertEquals("alice", connect(CLOUD, "", "authorization", basic).getUser());
	}

	@Test
	public void noUserIsRefused() throws Exception {
		try {
			connect(CLOUD, "", "onlineinstance", "Team");
			fail("connected without a user");
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("NO USERNAME"));
		}
	}
}
