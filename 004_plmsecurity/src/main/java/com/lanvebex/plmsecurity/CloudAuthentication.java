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
		String robbie = null;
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
				TreeMap<String, Object> treeMap = new TreeMap<String, Object>(lCred);

				for (Iterator<String> iter = treeMap.keySet().iterator(); iter.hasNext();) {
					String key = iter.next();
					// credential values may hold secrets, only the keys are traced
					debug("> credential[" + key + "]");
				}
			}

			// Retrieve the online instance name
			robbie = "onlineinstance";
			onlineInstance = (String) lCred.get(robbie);
			if (onlineInstance == null) {
				robbie = "WsCredApp.OnlineInstance";
				onlineInstance = (String) lCred.get(robbie);
				dumpIfNotNull(HDR_ONLINE_INSTANCE, "WS credentials", onlineInstance);
			} else {
				dumpIfNotNull(robbie, robbie, onlineInstance);
			}

			// 1. retrieve "remoteuser" value
			robbie = "HttpServletRequest.remoteUser";
			user = (String) lCred.get(robbie);
			dumpIfNotNull("user", "request.remoteUser", user);
			if (isNull(user)) {
				// 2. retrieve "REMOTE_USER" value
				robbie = "REMOTE_USER";
				user = (String) lCred.get(robbie);
				dumpIfNotNull("user", "header.REMOTE_USER", user);
			}
			if (isNull(user) && arg0IsGiven) {
				// 3. retrieve arg[0] value
				robbie = args[0];
				user = (String) lCred.get(robbie);
				dumpIfNotNull("user", "arg[" + args[0] + "]", user);

				if (isNull(user)) {
					// 4. fallback: use WS credentials
					robbie = "WsCred.user";
					user = (String) lCred.get(robbie);
					dumpIfNotNull("user", robbie, user);
				}
			}
			if (isNull(user)) {
				// 5. fallback: use authorization header
				robbie = "authorization";
				String authorization = (String) lCred.get(robbie);
				if (authorization != null) {

					final byte headerValue[] = Base64Utils.decode(authorization.substring(6));
					String header = new String(headerValue);

					int index1 = header.indexOf(":");
					if (index1 <= 0) {
						throw new Exception("malformed header");
					}

					user = header.substring(0, index1);
					dumpIfNotNull("user", "header[" + robbie + "]", user);
				}
			}
			if (isNull(user)) {
				throw new Exception(EXCEPTION_INVALID_USERNAME);
			}

			// create name passed to Matrix
			if (isNull(onlineInstance)) {
				robbie = user;

			} else {
				robbie = user + "@@" + onlineInstance;
			}
		} catch (Exception ex) {
			debug("CloudAuthentication.authenticate() raised [" + ex + "]");
			throw ex;
		}

		debug("CloudAuthentication.authenticate() returns [" + robbie + "]");
		return robbie;
	}

	private void dumpIfNotNull(String param, String origin, String value) {
		if (value == null)
			return;

		if (_trace.isTracing(1))
			_trace.traceText(
					"Parameter [" + param + "] = " + value + (origin == null ? "" : " (origin: " + origin + ")"));
	}

	private boolean isNull(String robbie) {
		return robbie == null || robbie.length() == 0;
	}

	private void debug(String msg) {
		_trace.traceText(msg);
	}
}
