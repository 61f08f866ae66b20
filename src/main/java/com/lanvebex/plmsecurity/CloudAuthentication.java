/*
 * Resolves the login name for a Matrix authentication trigger from the context's credential map.
 * authenticate first reads the online instance. It then tries user sources in a fixed order: the
 * request remote user, REMOTE_USER, the key named by args[0], WsCred.user (the last two only when
 * args has an element), and finally the user part of an authorization header. It returns the user
 * alone or joined to the instance. Tracing helpers depend on the shared logger's trace levels.
 */
package com.lanvebex.plmsecurity;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.util.PLMJSLUtil;
import com.matrixone.jsystem.util.Base64Utils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import matrix.db.Context;

public class CloudAuthentication {
	private static final String EXCEPTION_NO_CREDENTIALS = "NO CREDENTIALS";
	private static final String EXCEPTION_INVALID_USERNAME = "NO USERNAME";

	private static final String REQ_REMOTE_USER = "HttpServletRequest.remoteUser";
	private static final String HDR_REMOTE_USER = "REMOTE_USER";
	private static final String HDR_ONLINE_INSTANCE = "onlineinstance";
	private static final String HDR_ONLINE_INSTANCE_WS = "WsCredApp.OnlineInstance";
	private static final Logger _trace = Logger.getLogger("Authenticate");

	/**
	 * Both arguments are ignored, so instances hold no state and authenticate depends only on its
	 * own parameters.
	 */
	public CloudAuthentication(Context mqlContext, String[] args) {
	}

	/**
	 * Trigger invoked at Matrix level to authenticate a user.
	 * Resolves the user name from the context credentials and returns the
	 * name passed to Matrix, suffixed with the online instance when one is
	 * given.
	 *
	 * @param context
	 * @param args
	 * @throws Exception
	 */
	public String authenticate(Context context, String[] args) throws Exception {
		// Holds each credential key as it is looked up, and at the end holds the returned login
		// name.
		String name = null;
		String onlineInstance = null; // onlineinstance is a collaboration space name
		String user = null;
		boolean arg0IsGiven = false;

		try {
			debug("CloudAuthentication.authenticate()");

			if (_trace.isTracing(2)) {
				PLMJSLUtil.printEntryPoint();
			}

			if (args != null) {
				arg0IsGiven = args.length > 0;
				if (_trace.isTracing(1)) {

					for (int ii = 0; ii < args.length; ii++) {
						debug("> arg[" + ii + "] = " + args[ii]);

					}
				}
			}

			Map lCred = context.getCredentials();

			if (lCred == null) {
				throw new Exception(EXCEPTION_NO_CREDENTIALS);
			}

			if (_trace.isTracing(1)) {
				// Copying into a TreeMap sorts the keys, so the trace lists them in a stable
				// order.
				TreeMap<String, Object> treeMap = new TreeMap<String, Object>(lCred);

				for (Iterator<String> iter = treeMap.keySet().iterator(); iter.hasNext();) {
					String key = iter.next();
					// credential values may hold secrets, only the keys are traced
					debug("> credential[" + key + "]");
				}
			}

			// Retrieve the online instance name
			name = "onlineinstance";
			// The plain key wins; the WS key is read only when the plain one is absent, not when
			// it is empty.
			onlineInstance = (String) lCred.get(name);
			if (onlineInstance == null) {
				name = "WsCredApp.OnlineInstance";
				onlineInstance = (String) lCred.get(name);
				dumpIfNotNull(HDR_ONLINE_INSTANCE, "WS credentials", onlineInstance);
			} else {
				dumpIfNotNull(name, name, onlineInstance);
			}

			// 1. retrieve "remoteuser" value
			name = "HttpServletRequest.remoteUser";
			user = (String) lCred.get(name);
			dumpIfNotNull("user", "request.remoteUser", user);
			if (isNull(user)) {
				// 2. retrieve "REMOTE_USER" value
				name = "REMOTE_USER";
				user = (String) lCred.get(name);
				dumpIfNotNull("user", "header.REMOTE_USER", user);
			}
			// Steps 3 and 4 run only when args has at least one element; otherwise the lookup goes
			// straight to the authorization header.
			if (isNull(user) && arg0IsGiven) {
				// 3. retrieve arg[0] value
				name = args[0];
				user = (String) lCred.get(name);
				dumpIfNotNull("user", "arg[" + args[0] + "]", user);

				if (isNull(user)) {
					// 4. fallback: use WS credentials
					name = "WsCred.user";
					user = (String) lCred.get(name);
					dumpIfNotNull("user", name, user);
				}
			}
			if (isNull(user)) {
				// 5. fallback: use authorization header
				name = "authorization";
				String authorization = (String) lCred.get(name);
				if (authorization != null) {

					// The first six characters, such as a "Basic " prefix, are dropped before
					// Base64 decoding; a shorter value makes substring throw.
					final byte headerValue[] = Base64Utils.decode(authorization.substring(6));
					String header = new String(headerValue);

					int index1 = header.indexOf(":");
					// A missing colon or one at index 0 (empty user) is rejected; for "alice:pw"
					// index1 is 5 and user becomes "alice".
					if (index1 <= 0) {
						throw new Exception("malformed header");
					}

					user = header.substring(0, index1);
					dumpIfNotNull("user", "header[" + name + "]", user);
				}
			}
			if (isNull(user)) {
				throw new Exception(EXCEPTION_INVALID_USERNAME);
			}

			// create name passed to Matrix
			if (isNull(onlineInstance)) {
				name = user;

			} else {
				// For example, user "alice" with instance "Space1" yields "alice@@Space1"; an
				// empty instance counts as absent.
				name = user + "@@" + onlineInstance;
			}
		} catch (Exception ex) {
			// Failures are traced and rethrown unchanged, so the caller still sees the original
			// exception.
			debug("CloudAuthentication.authenticate() raised [" + ex + "]");
			throw ex;
		}

		debug("CloudAuthentication.authenticate() returns [" + name + "]");
		return name;
	}

	private void dumpIfNotNull(String param, String origin, String value) {
		if (value == null)
			return;

		// Null values are never traced, but empty strings are.
		if (_trace.isTracing(1))
			_trace.traceText(
					"Parameter [" + param + "] = " + value + (origin == null ? "" : " (origin: " + origin + ")"));
	}

	private boolean isNull(String value) {
		// Empty strings count as missing, so an empty credential falls through to the next source.
		return value == null || value.length() == 0;
	}

	private void debug(String msg) {
		_trace.traceText(msg);
	}
}
