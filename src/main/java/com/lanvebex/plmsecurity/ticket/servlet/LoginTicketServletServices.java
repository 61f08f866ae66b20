/*
 * Validates encoded login tickets against a ticket store and turns a validated ticket into a
 * connected Matrix Context, optionally registered in an HTTP session. validateLoginTicket parses
 * the string and reads the stored ticket through a short-lived context. It checks dates, client
 * restrictions and use count, then applies the use-count change at once or, when a request is
 * given, records it as a pending operation on the returned ticket. authenticate connects that
 * ticket's principal either internally (user, tenant, password) or through checkAuthentication's
 * external path. It verifies the connected user, applies the role, and stores Context and ticket
 * in the session. Validation is meant to run first so that any pending operation travels with the
 * ticket into the session.
 */
package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.ILoginTicketParam;
import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.LoginTicketAuthenticationException;
import com.lanvebex.plmsecurity.ticket.LoginTicketConverter;
import com.lanvebex.plmsecurity.ticket.LoginTicketException;
import com.lanvebex.plmsecurity.ticket.LoginTicketExceptionConstants;
import com.lanvebex.plmsecurity.ticket.LoginTicketPrincipal;
import com.lanvebex.plmsecurity.ticket.LoginTicketServices;
import com.lanvebex.plmsecurity.ticket.LoginTicketWithPendingOperation;
import com.lanvebex.plmsecurity.ticket.store.LoginTicketStore;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.security.CryptKey;
import com.lanvebex.vplmsecurity.security.CryptService;
import com.lanvebex.vplmsecurity.util.PLMUtil;
import com.matrixone.servlet.Framework;
import com.matrixone.servlet.MatrixBindingListener;
import com.matrixone.servlet.ServletUtil;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class contains services to handle Login Tickets (Servlet environment).
 */
public class LoginTicketServletServices extends LoginTicketServices implements LoginTicketExceptionConstants, LoginTicketConstants {

    private final static Logger _log = Logger.getLogger(LoginTicketServletServices.class);

    /**
     * Class-wide slot for one validation listener, shared by every caller in the JVM.
     */
    private static ILoginTicketValidationListener _validationListener = null;

    public static void addValidationListener(ILoginTicketValidationListener listener) {
        // Once a non-null listener is stored, later registrations are silently ignored;
        // registering null leaves the slot open for a later call.
        if (_validationListener != null)
            return;

        _validationListener = listener;
    }

    public static ILoginTicketValidationListener getValidationListener() {
        return _validationListener;
    }

    /**
     * Validate a Login Ticket. <p> Checks if the ticket is known and valid.</p>
     * @param ticketString (Encoded ticket)
     * @param clientName (will be compared to ticket client restriction)
     * @return LoginTicket Object containing the Login Ticket definition (including the Principal)
     * @throws LoginTicketException
     * @throws Exception
     * 
     */
    public static LoginTicket validateLoginTicket(String ticketString, String clientName) throws LoginTicketException, Exception {
        // A null request means any use-count change is written to the store immediately instead of
        // being left pending on the ticket.
        return validateLoginTicket(null, ticketString, clientName);
    }

    /**
     * Validate a Login Ticket. <p> Checks if the ticket is known and valid.</p>
     * @param request
     * @param ticketString (Encoded ticket)
     * @param clientName (will be compared to ticket client restriction)
     * @return LoginTicket Object containing the Login Ticket definition (including the Principal)
     * @throws LoginTicketException
     * @throws Exception
     * 
     */
    public static LoginTicket validateLoginTicket(HttpServletRequest request, String ticketString, String clientName) throws LoginTicketException, Exception {

        if (_log.isDebugEnabled())
            _log.debug("validateLoginTicket(ticket={}, client={})", ticketString, clientName);

        LoginTicket loginTicket = null;
        LoginTicket st_ticket = null;
        LoginTicketStore store_ticket = null;
        Context ctx = null;

        // Converting the String to a LoginTicket will fail if the format is bad:
        try {
            // Format is checked before any store access; an IllegalArgumentException from parsing
            // becomes InvalidTicketFormat carrying the raw string.
            loginTicket = LoginTicketConverter.toTicket(ticketString);
        } catch (IllegalArgumentException e) {
            throw new LoginTicketException(e, "PLMSecurityLoginTicket", "Exception.InvalidTicketFormat", new String[]{ticketString});
        }

        try {
            /*
             * This context is used to retrieve the stored ticket
             */
            ctx = getUserAgentContextFromTicket(loginTicket);

            store_ticket = LoginTicketStore.getStore(ctx, loginTicket);

            // Lookup is by key only; from here on the stored ticket's parameters, not the parsed
            // ones, drive every check and are what the caller receives.
            st_ticket = store_ticket.queryTicket(loginTicket.getKey());

            if (st_ticket == null)
                throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketDoesNotExist", new String[]{ticketString});

            boolean isActive = true;

            ILoginTicketParam ticketParams = st_ticket.getTicketParams();

            Date todayDate = new Date(System.currentTimeMillis());

            Date startDate = ticketParams.getStartDate();

            if (startDate != null) {
                // Start is inclusive: a ticket is usable at exactly its start date. A null start
                // date means no lower bound.
                isActive = todayDate.compareTo(startDate) >= 0;
                if (!isActive) {
                    throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketNotYetActive", new String[]{ticketString});
                }
            }

            Date endDate = ticketParams.getExpirationDate();
            if (endDate != null) {
                // End is exclusive: at exactly the expiration date the ticket counts as expired. A
                // null date means no upper bound.
                isActive = endDate.compareTo(todayDate) > 0;
                if (!isActive) {
                    throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketHasExpired", new String[]{ticketString});
                }
            }

            // A null or empty set means any client, including a null clientName, is accepted;
            // otherwise clientName must be in the set.
            Set allowedClients = ticketParams.getClientsRestrictions();

            // A ticket with client restrictions requires a matching client name
            if (allowedClients != null && allowedClients.size() > 0 && (clientName == null || !allowedClients.contains(clientName))) {
                throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketHasClientRestriction", new String[]{ticketString, clientName});
            }

            HttpSession hts = (request == null) ? null : request.getSession(false);

            // Update usage counter (when the ticket is limited to a number of uses)
            int maxUse = ticketParams.getMaxNumberOfUse();

            // Zero or negative maximum means unlimited use; the stored counter is neither read nor
            // changed.
            if (maxUse <= 0) {// no restriction for this ticket
                _log.debug("No max use limit");

            } else {
                int ticketUse = ticketParams.getNumberOfUse();
                // A negative stored count is rejected before being incremented.
                if (ticketUse < 0)
                    throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketHasInvalidUseCount", new String[]{ticketString, Integer.toString(ticketUse)});

                // ticketUse now includes the current use. Example: max 3, stored 2 gives 3, the
                // last allowed use; stored 3 gives 4, which exceeds 3 and is rejected.
                ticketUse++;

                if (ticketUse > maxUse) {
                    _log.debug("Max use limit ({}) was reached - Ticket is no more valid", maxUse);
                    // The ticket is invalidated in the store before the exception, so an over-used
                    // ticket does not stay there.
                    store_ticket.invalidateTicket(st_ticket);
                    throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketMaxUseLimit", new String[]{ticketString, Integer.toString(maxUse)});
                }

                // The request only selects when the count change takes effect; the same limits
                // apply on both paths.
                if (request == null) {
                    /*
                     * No Request is provided: the operation is applied immediately (not deferred)
                     */
                    if (ticketUse < maxUse) {
                        _log.debug("Number of max use ({}) still not reached (currently {})", maxUse, ticketUse);
                        // The use is recorded and persisted now. When this use reaches the
                        // maximum, the ticket is invalidated instead, yet still returned as valid
                        // for this call.
                        st_ticket.oneMoreUse();
                        store_ticket.updateTicket(st_ticket);
                    } else {
                        _log.debug("Number of max use ({}) is now reached: remove ticket", maxUse);
                        store_ticket.invalidateTicket(st_ticket);
                    }
                } else {
                    /*
                     * In a full Http context the operation is set as pending on the ticket
                     */

                    LoginTicket.PendingOperation operation = LoginTicket.PendingOperation.NONE;

                    if (ticketUse < maxUse) {
                        _log.debug("Number of max use ({}) still not reached (currently {}) ... update operation is pending", maxUse, ticketUse);
                        operation = LoginTicket.PendingOperation.ONEMORE;
                    } else {
                        _log.debug("Number of max use ({}) is now reached: ... removing ticket operation is pending", maxUse);
                        operation = LoginTicket.PendingOperation.INVALIDATE;
                    }
                    // Nothing is written to the store here; the pending operation rides on the
                    // returned ticket, and authenticate wraps it into
                    // LoginTicketWithPendingOperation in the session.
                    st_ticket.setPendingOperation(operation);

                }
            } // end of general case

        } finally {
            if (ctx != null) {
                try {
                    // A shutdown failure is only logged, so it neither masks an exception already
                    // thrown nor the validated result.
                    ctx.shutdown();
                } catch (Exception ignore) {
                    _log.warn("Could not shutdown Context", ignore);
                }
            }
        }

        // Returns the stored ticket, carrying any pending operation set above.
        return st_ticket;

    }

    /**
     * Returns a valid user Context based on valid loginTicket
     * This can be used to connect with MatrixOne dataServer (using a valid login ticket)
     * This will:
     * <ul>
     * <li>connect with user name (+tenant if provided in Ticket).</li>
     * <li>connect with role, if role is provided.</li>
     * <li>store Context into the HttpSession</li>
     * <li>store the ticket (with its pending operation, if any) into the HttpSession</li>
     * </ul>
     * 
     * @param request
     * @param session
     * @param loginTicket
     * @return user context
     * @throws IllegalArgumentException : Ticket is null
     * @throws LoginTicketAuthenticationException : Ticket Authentication failed
     * @throws LoginTicketException : Invalid Ticket Configuration
     */
    public static Context authenticate(HttpServletRequest request, HttpSession session, LoginTicket loginTicket) throws IllegalArgumentException, LoginTicketAuthenticationException,
            LoginTicketException {

        Context userContext = null;

        // Checked before anything else so no context is created for a null ticket.
        if (loginTicket == null)
            throw new IllegalArgumentException("Login ticket is null");

        LoginTicketPrincipal principal = loginTicket.getPrincipal();
        String loginName = principal.getName();

        // Null, empty and the literal name guest are refused before any connection attempt.
        if (loginName == null || loginName.isEmpty() || "guest".equals(loginName))
            throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.TicketPrincipalIsNullOrGuest", new String[]{loginName});

        ILoginTicketParam ticketParams = loginTicket.getTicketParams();

        Map map = null;

        // Only tickets whose parameters report grace get a custom-data map; otherwise map stays
        // null and no custom data is set on the context.
        if (ticketParams != null && ticketParams.hasGrace()) {
            {
                map = new HashMap();
                map.put("3DIndexKey", getIdxKey());
            }
        }

        // The inherited mode check selects between the internal connection branch and the external
        // checkAuthentication branch below.
        boolean isExternalAuth = isExternalAuthenticationMode();

        try {
            String sessionId = (session == null) ? null : session.getId();

            _log.debug("Checking authentication, session={}", sessionId);

            // Guarded so the run-as string is only built when debug logging is on.
            if (_log.isDebugEnabled()) {
                String runAs = principal.getRunAsUser();
                _log.debug("ticket({})[{}] user:{}{}", isExternalAuth ? 'y' : 'n', loginTicket.getKey(), principal.getUser(), runAs == null ? "" : " [as:" + runAs + "]");
            }

            if (!isExternalAuth) {

                try {// Use ENOVIA ID PAM
                    userContext = new Context(getDefaultHost());
                    // The tenant, when present, is appended with "@@": user u1 and tenant t1 give
                    // "u1@@t1".
                    StringBuilder sb = new StringBuilder(principal.getUser());

                    if (principal.getTenant() != null) {
                        sb.append("@@").append(principal.getTenant());
                    }
                    userContext.setUser(sb.toString());

                    // A password is set only when the principal carries a non-empty one; otherwise
                    // the context connects without one.
                    if (principal.getPassword() != null && !principal.getPassword().isEmpty()) {
                        String password = null;
                        // The store for the ticket's algorithm is looked up only to ask whether
                        // stored passwords are encrypted.
                        LoginTicketStore storeHandler = LoginTicketStore.getStore(new Context(getDefaultHost()), loginTicket.getAlgorythm());
                        if (storeHandler.useEncryption()) {
                            try {
                                // The decryption key is derived from the ticket key's bytes and
                                // the inherited _keyHash; the stored password is hex-decoded. Any
                                // failure becomes CouldNotDecryptPwd, with the cause logged only
                                // at debug.
                                CryptKey key = ks.getSecretKeySpec(loginTicket.getKey().getBytes(), _keyHash);
                                password = new String(ks.decrypt(principal.getPassword().getBytes(), key, new CryptService.HexEncoder()));
                                _log.trace("encrypted:[{}], decrypted:[{}]", principal.getPassword(), toHidden(password));
                            } catch (Exception ex) {
                                _log.debug("Could not decrypt password", ex);
                                throw new LoginTicketException("PLMSecurityLoginTicket", "Exception.CouldNotDecryptPwd", new String[]{loginName});
                            }
                        } else
                            password = principal.getPassword();

                        userContext.setPassword(password);
                    }

                    if (request != null) {
                        // Accept-Language feeds both locale and language; the mx-timezone header
                        // supplies the timezone.
                        userContext.setLocale(Framework.getLocale(request.getHeader("Accept-Language")));
                        userContext.setLanguage(request.getHeader("Accept-Language"));
                        userContext.setTimezone(request.getHeader("mx-timezone"));
                    }

                    if (session != null)
                        userContext.setSessionId((session.getId()));

                    if (map != null) {
                        userContext.setCustomData(map);
                    }
                    // A MatrixException from connect or any setter above is rethrown as
                    // TicketAuthenticationFailedEx naming the login.
                    userContext.connect();

                    _log.debug("authenticate(): context is created with internal user ({})", loginName);
                } catch (MatrixException mxEx) {
                    _log.error("authenticate(): failed to create internal context", mxEx);
                    throw new LoginTicketAuthenticationException(mxEx, "PLMSecurityLoginTicket", "Exception.TicketAuthenticationFailedEx", new String[]{loginName});
                }
            } // ENOVIA ID is used
            else {
                //
                // Use external authentication PAM
                //
                HashMap<String, String> credentials = new HashMap<String, String>();
                // These entries override the request-derived values of the same keys, because
                // checkAuthentication merges this map last.
                credentials.put("HttpServletRequest.remoteUser", loginName);
                credentials.put("HttpServletRequest.userPrincipal", loginName);
                if (principal.getTenant() != null)
                    credentials.put("tenant", principal.getTenant());

                try {
                    // asOwner=true makes checkAuthentication return a context even when no user
                    // name resulted, leaving the mismatch check below to reject it.
                    userContext = checkAuthentication(request, getDefaultHost(), credentials, map, true);
                } catch (Exception authEx) {
                    _log.error("authenticate(): failed to check external authentication", authEx);
                    throw new LoginTicketAuthenticationException(authEx, "PLMSecurityLoginTicket", "Exception.TicketAuthenticationFailedEx", new String[]{loginName});
                }
            }

            // Reached only when checkAuthentication returned null, since the internal branch
            // throws on its own failures.
            if (userContext == null) { // Should not get there if exception is thrown for errors
                _log.error("authenticate(): failed to create context");
                throw new LoginTicketAuthenticationException("PLMSecurityLoginTicket", "Exception.TicketAuthenticationFailed", new String[]{loginName});
            }

            String userCheck = userContext.getUser();
            // The connected user is compared with principal.getName(), not with the string passed
            // to setUser. On mismatch the context is shut down and authentication fails, so no
            // context for another user is returned.
            if (!loginName.equals(userCheck)) {
                _log.debug("authenticate(): context was created , but is not owner by expected user ({}) - Is PAM class correctly set ?", loginName);

                try {
                    userContext.shutdown();
                } catch (MatrixException e) {
                    _log.error("authenticate(): raised exception while trying to disconnect context", e);
                }

                userContext = null;
                throw new LoginTicketAuthenticationException("PLMSecurityLoginTicket", "Exception.TicketAuthenticationFailed", new String[]{loginName});
            }
            _log.debug("authenticate(): context is created with user ({})", userCheck);

            String loginRole = principal.getSecurityContext();

            if (loginRole != null && !loginRole.isEmpty()) {
                // The ticket's security context is converted with PLMUtil.ContextToM1Role before
                // resetting the role; null or empty leaves the default role.
                userContext.resetRole(PLMUtil.ContextToM1Role(loginRole));
            }

            // Copies the raw Cookie header of the request onto the context.
            if (request != null)
                userContext.setRequestCookie(request.getHeader("Cookie"));

            // Put Context into session
            if (session != null) {
                _log.debug("registering main Context");
                // The context goes into the session before the ticket, so both are present once
                // the ticket entry exists.
                registerContext(session, userContext);

                /*
                 * Register Ticket: - either a simple Ticket without use counting - or a Ticket with its pending operation
                 */

                if (loginTicket.hasPendingOperation()) {
                    _log.debug("registering login ticket with pending operation {}", loginTicket.getPendingOperation());
                    try {
                        // If the frame context cannot be obtained, the error is only logged:
                        // authentication still succeeds but no ticket entry, and so no pending
                        // operation, is stored in the session.
                        Context frameContext = Framework.getFrameContext(request);
                        ServletUtil.putSessionValue(session, "3DSLoginTicket", new LoginTicketWithPendingOperation(frameContext, loginTicket));
                    } catch (Exception ex) {
                        _log.error("Could not get frame Context for login ticket pending operations", ex);
                    }
                } else {
                    _log.debug("registering simple login ticket");
                    // Tickets without a pending operation are stored as-is under the same session
                    // key.
                    ServletUtil.putSessionValue(session, "3DSLoginTicket", loginTicket);
                }

            }

        } // End of Authentication exception
        catch (LoginTicketAuthenticationException ticketEx) {
            // Authentication failures are logged here and rethrown unchanged.
            _log.error("authenticate(): Failed to Authenticate", ticketEx);
            throw ticketEx;
        } catch (MatrixException mxEx) {
            // the context connected before the failure is shut down
            if (userContext != null) {
                // A MatrixException after connection, e.g. from resetRole, shuts the connected
                // context down before wrapping the error as TicketAuthenticationFailed.
                try {
                    userContext.shutdown();
                } catch (MatrixException e) {
                    _log.error("authenticate(): raised exception while trying to disconnect context", e);
                }
            }
            // Create a login exception
            LoginTicketAuthenticationException authEx = new LoginTicketAuthenticationException(mxEx, "PLMSecurityLoginTicket", "Exception.TicketAuthenticationFailed",
                    new String[]{loginName});
            _log.error("authenticate(): Failed to complete Authentication", mxEx);
            throw authEx;
        }

        return userContext;
    }

    /** Returns the index key sent as custom data for tickets with grace */
    private static String getIdxKey() {
        // The value is a literal, so every grace ticket sends the same string under "3DIndexKey".
        return "LBTMHHMUWJVF";
    }

    /*
     * This will store the Context in the user session (used when retrieving Context) + register a Matrix Binding Listener
     */
    /**
     * Use this function to register a MatrixOne Context in a User Session.<br> The Context is stored under "ematrix.context" and a MatrixBindingListener
     * is stored under "ematrix.bindings.listener".
     * 
     * @param session
     * @param ctx
     */
    public static void registerContext(HttpSession session, Context ctx) {
        try {
            // Copying the session id is best-effort; any exception is swallowed so both session
            // entries are still stored.
            ctx.setSessionId(session.getId());
        } catch (Exception ignore) {
        }
        ServletUtil.putSessionValue(session, "ematrix.context", ctx);
        // The listener wraps the same context object that is stored under "ematrix.context".
        ServletUtil.putSessionValue(session, "ematrix.bindings.listener", new MatrixBindingListener(ctx));
    }

    /**
     * Builds a credentials map from the request and inMap, then connects a new Context to
     * modelerName. The result is null on failure unless asOwner asks for the unconnected context
     * to be returned.
     */
    private static Context checkAuthentication(HttpServletRequest request, String modelerName, Map<String, String> inMap, Map<String, String> customData, boolean asOwner) {

        Context context = null;
        // Check user credentials
        String userName = null;
        HttpSession session = (request == null) ? null : request.getSession(false);

        try {
            // build the credentials map
            Map credentials = new HashMap();
            // Request fields, headers, cookies and parameters all go into one map in that order,
            // so a later source overwrites an earlier key of the same name, and inMap overwrites
            // everything.
            if (request != null) {
                credentials.put("HttpServletRequest.remoteUser", request.getRemoteUser());
                credentials.put("HttpServletRequest.authType", request.getAuthType());
                credentials.put("HttpServletRequest.method", request.getMethod());
                credentials.put("HttpServletRequest.URI", request.getRequestURI());
                credentials.put("HttpServletRequest.protocol", request.getProtocol());
                credentials.put("HttpServletRequest.pathInfo", request.getPathInfo());
                // Numbers are stored as strings; "" + getUserPrincipal() turns a null principal
                // into the text null.
                credentials.put("HttpServletRequest.contentLength", "" + request.getContentLength());
                credentials.put("HttpServletRequest.contentType", request.getContentType());
                credentials.put("HttpServletRequest.serverName", request.getServerName());
                credentials.put("HttpServletRequest.serverPort", "" + request.getServerPort());
                credentials.put("HttpServletRequest.remoteAddr", request.getRemoteAddr());
                credentials.put("HttpServletRequest.remoteHost", request.getRemoteHost());
                credentials.put("HttpServletRequest.scheme", request.getScheme());
                credentials.put("HttpServletRequest.userPrincipal", "" + request.getUserPrincipal());

                for (Enumeration e = request.getHeaderNames(); e.hasMoreElements(); ) {
                    String key = (String) e.nextElement();
                    credentials.put(key, request.getHeader(key));
                }

                Cookie cookies[] = request.getCookies();
                if (cookies != null)
                    for (int i = 0; i < cookies.length; i++) {
                        credentials.put(cookies[i].getName(), cookies[i].getValue());
                    }

                // The null check on the enumeration lets a request without parameter names pass.
                for (Enumeration e = request.getParameterNames(); e != null && e.hasMoreElements(); ) {
                    String key = (String) e.nextElement();
                    String value = request.getParameter(key);
                    credentials.put(key, value);
                }
            }

            if (inMap != null) {
                // Entries supplied by the caller win over any request-derived value with the same
                // key.
                credentials.putAll(inMap);
            }

            context = new Context(modelerName);

            if (request != null) {
                context.setLocale(Framework.getLocale(request.getHeader("Accept-Language")));
                context.setLanguage(request.getHeader("Accept-Language"));
                context.setTimezone(request.getHeader("mx-timezone"));
            }
            context.setCredentials(credentials);
            if (session != null)
                context.setSessionId((session.getId()));
            if (customData != null)
                context.setCustomData(customData);
            // Any exception from building, setting up or connecting is only logged; the outcome is
            // decided by userName below.
            context.connect();

            userName = context.getUser();

            _log.debug("checkAuthentication(): context is created with user ({})", userName);
        } catch (Exception mxEx) {
            _log.error("checkAuthentication(): failed to create context", mxEx);
        }

        // No user name means failure. Without asOwner, or when no context was built, null is
        // returned. With asOwner the context is returned with credentials cleared; e.g. connect
        // throws, userName stays null, and authenticate's user check then rejects it.
        if (((userName == null) || (userName.length() == 0))) {
            if (!asOwner || context == null)
                return null;
            else { // Ignore exception, provide the context so the caller can detect the error
                context.setCredentials(null);
            }
        }

        // When the request had no session, getSession() creates one and its id is set on the
        // context.
        if (session == null && request != null)
            context.setSessionId(request.getSession().getId());

        return context;
    }

}
