package com.lanvebex.plmsecurity.authentication;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.util.PLMJSLUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import matrix.db.Context;

/**
 * Generic Authentication PLUGIN
 *
 * Use a set of predefined expressions to parse an hashtable of values obtained from the credentials (e.g. remote_user or http.header.remote.user)
 */
public class GenericAuthentication {

    private static final Logger _trace = Logger.getLogger("Authenticate");

    private static final String EXCEPTION_NO_CREDENTIALS = "NO CREDENTIALS";
    private static final String EXCEPTION_NO_USER_OR_TENANT = "MISSING USER or TENANT";
    private static final String DEFAULT_GENERIC_CONFIGURATION = "remote_user";

    // ------------------------------------------------------
    // Expression to extract Authentication class
    private final AuthClassConfigExpression _authClassConfigExpr = new AuthClassConfigExpression();

    // ------------------------------------------------------
    /** Initialization of authentication plugin */
    public GenericAuthentication(Context context, String[] args) {
    }

    /**
     * Subclasses override this to change the expression used when args gives none.
     */
    protected String getDefaultConfiguration() {
        return DEFAULT_GENERIC_CONFIGURATION;
    }

    /**
     * Main method to evaluate expression against credentials
     *
     * @param context
     * @param args  - value of MX_PAM_AUTHENTICATE_ARG if any
     * @return the login or login@@tenant
     * @throws Exception login and/or tenant no obtained
     */
    public String authenticate(Context context, String[] args)
            throws Exception {

        String ret = null;
        try {
            _trace.traceIn("authenticate()");

            // Dump the call stack to diagnose the caller
            if (_trace.isTracing(2)) {
                _trace.traceText("=== Call stack ===");
                PLMJSLUtil.printEntryPoint();
            }

            // Dump arguments in Trace file
            if (args != null && _trace.isTracing(1)) {
                _trace.traceText("Arguments: " + args.length);
                for (int i = 0; i < args.length; i++) {
                    _trace.traceText("> arg[" + i + "] = " + args[i]);
                }
            }

            // get credentials
            Map credentials = context.getCredentials();
            // Only a null map fails here; a missing user or tenant is detected later by the
            // expression evaluation.
            if (credentials == null) {
                throw new Exception(EXCEPTION_NO_CREDENTIALS);
            }

            // Dump credential names in Trace file (their values may be passwords or tokens)
            if (_trace.isTracing(1)) {
                final Set credLogins = new TreeMap(credentials).keySet();
                _trace.traceText("Credentials: " + credLogins.size());
                for (Iterator itCred = credLogins.iterator(); itCred.hasNext(); ) {
                    String name = (String) itCred.next();
                    _trace.traceText("> credential[" + name + "]");
                }
            }

            // Do Authentication with those parameters
            ret = doAuthenticate(context, args, credentials);
        } catch (Exception e) {
            // Failures are traced together with the exception and rethrown unchanged.
            _trace.traceOut("authenticate() failed", e);
            throw e;
        }
        _trace.traceOut("returns [" + ret + "]");
        return ret;
    }


    /**
     * Build the authentication String from :
     *  - the configuration expression (first argument or default configuration)
     *  - credentials Map
     *
     * @param context
     * @param args
     * @param credentials
     * @return the login or login@@tenant
     */
    protected String doAuthenticate(Context context, String[] args, Map credentials) throws Exception {

        _trace.debug("doAuthenticate()");

        // ------------------------------------------------------
        synchronized (_authClassConfigExpr) {
            // The expression is parsed once per instance, under the lock, by the first caller;
            // later calls keep it even if they pass a different args[0].
            if (_authClassConfigExpr.isNull()) {
                // no arguments passed to plugin 
                String expr = ((args == null || args.length == 0) ? getDefaultConfiguration() : args[0]);
                _authClassConfigExpr.parseExpression(expr);
            }
        }

        // ------------------------------------------------------
        // eval expression against the list of value
        String login = "";
        // login starts empty, so an absent "user" key yields "" rather than null.
        String tenant = null;
        // A fresh handler per call keeps the values extracted for one call apart from those of
        // concurrent calls.
        AuthClassConfigHandler handler = new AuthClassConfigHandler();
        // A failed evaluation throws MISSING USER or TENANT; a successful one without a "user" key
        // still returns the empty login.
        if (_authClassConfigExpr.evaluate(credentials, handler)) {
            // expression evaluation success

            // tenant
            if (handler.has("tenant")) {
                // For example, user "alice" with tenant "t1" gives "alice@@t1"; with no tenant the
                // result is just "alice".
                tenant = handler.get("tenant");
            }

            // login
            if (handler.has("user")) {
                login = handler.get("user");
            }

            if (_trace.isDebugEnabled()) {
                if (tenant != null) _trace.debug("=> tenant: {}", tenant);
                _trace.debug("=> user  : {}", login);
            }
        } else {
            throw new Exception(EXCEPTION_NO_USER_OR_TENANT);
        }
        // ------------------------------------------------------

        // Build the authentication.
        // format is 'login' or 'login@@tenant'
        return (tenant == null ? login : login + "@@" + tenant);
    }
}
