/*
 * Authenticates requests that carry the login-ticket header, runs the rest of the chain as that
 * user, then logs the new session out, so each ticket request gets its own short-lived session;
 * requests without the header pass through untouched. The ticket is URL-decoded, refused if the
 * request already has a logged-in session, validated, refused for an empty or guest user, then
 * used to authenticate a new session. Refusals are audited with severity 2 and failures with
 * severity 1, and both end in a ServletException; success is audited before chaining.
 */
package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.LoginTicketPrincipal;
import com.lanvebex.plmsecurity.util.Logger;
import com.matrixone.servlet.FrameworkServlet;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

/*******************************************************************
 * Filter that recognize Login Ticket header, to perform user validation and
 * then either chain to next filter if it exists, or go to apply request
 *
 */

public class LoginTicketAuthenticationFilter extends LoginTicketAuditLog implements Filter,LoginTicketConstants  {

    protected static final Logger _log = Logger.getLogger(LoginTicketAuthenticationFilter.class);


    // ------------------------------------------------------------

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        _log.info("init filter");
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpReq = (HttpServletRequest) req;

        // just forward request to next filter if no login ticket header found
        if (httpReq.getHeader(LT_REQ_TICKET_HEADER) == null) {
            chain.doFilter(req, resp);
        } else
            doAuthenticationFilter(httpReq, (HttpServletResponse) resp, chain);
    }

    // ------------------------------------------------------------

    @SuppressWarnings("null")
    private void doAuthenticationFilter(HttpServletRequest httpReq, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {

        // get the ticket
        final String ticket = httpReq.getHeader(LT_REQ_TICKET_HEADER);
        if (ticket == null) {
            logErrorLogin(null, ticket, "", 2, "Missing ticket");
            throw new ServletException("Missing ticket");
        }
        // The header is URL-decoded as UTF-8 before validation and auditing; e.g. "a%2Bb" becomes
        // "a+b", while a literal "+" becomes a space.
        String myTicket = URLDecoder.decode(ticket, "UTF-8");

        // if already logged in, reject the request
        final HttpSession existingSession = httpReq.getSession(false);
        // getSession(false) avoids creating a session just for this check; a logged-in session
        // makes the request unauthorized, and the reason is also sent in LT_RESP_ERROR_HEADER.
        if (existingSession != null && FrameworkServlet.isLoggedIn(existingSession)) {
            resp.addHeader(LT_RESP_ERROR_HEADER, "Ticket cannot be used because there is already a session");
            logErrorLogin(null, myTicket, "", 2, "Already logged in");
            throw new ServletException("Unauthorized request - Request is already logged in");
        }

        // -- proceed with authentication --
        String userName = "";

        final LoginTicket theTicket;

        try {
            // check validity
            theTicket = LoginTicketServletServices.validateLoginTicket(httpReq, myTicket, httpReq.getHeader(LT_REQ_CLIENT_HEADER));
            final LoginTicketPrincipal principal = theTicket.getPrincipal();

            userName = principal.getName();
            _log.debug("Ticket: Tk.user=={}, Tk.runas=={}, user={}, tenant={}", new Object[]{principal.getUser(), principal.getRunAsUser(), userName, principal.getTenant()});

            // Avoid to login as anonymous
            if (userName == null || userName.isEmpty() || userName.equals("guest")) {
                logErrorLogin(null, myTicket, userName, 2, "Anonymous user");
                throw new ServletException("Unauthorized request - Cannot execute as anonymous user");
            }
            if (_log.isDebugEnabled()) {
                final Date expDate = theTicket.getTicketParams().getExpirationDate();
                _log.debug("Ticket: user={}, expiration={}", new Object[]{userName, expDate == null ? "null" : expDate.toString()});
            }
        } catch (ServletException e) {
            throw e; // the anonymous user was refused and audited above
        } catch (Exception e) {
            // Any other validation error is audited with severity 1; userName is still "" here
            // when validateLoginTicket itself threw.
            logErrorLogin(null, myTicket, userName, 1, "Check failed");
            throw new ServletException("Checking Login Ticket failed", e);
        }

        final HttpSession session = httpReq.getSession(true);

        // The LT_SESSION_OVERWRITE environment variable names the cookie to expire, or "off" skips
        // the step; it is read on every request.
        overwriteSession(System.getenv("LT_SESSION_OVERWRITE"), resp);
        // -- do authenticate and chain --
        Context mcsContext = null;
        try {
            // Authenticate the LoginTicket
            try {
                mcsContext = LoginTicketServletServices.authenticate(httpReq, session, theTicket);

                // The validation listener is told only when authenticate returned a context; a
                // null context still reaches the success audit and the chain.
                if (mcsContext != null) {
                    // register the user validated by the ticket for later user validation
                    ILoginTicketValidationListener validationListener = LoginTicketServletServices.getValidationListener();
                    if (validationListener != null) {
                        validationListener.onTicketValidation(null, httpReq, resp, theTicket, userName);
                    }
                }
            } catch (final Throwable e) {
                // Something failed during authentication
                final String errorMsg = "Authentication failed";
                // Catching Throwable means errors as well as exceptions from authenticate or the
                // listener are audited and wrapped; the finally below still logs the session out.
                logErrorLogin(null, myTicket, userName, 1, errorMsg);
                _log.error(errorMsg, e);
                throw new ServletException(errorMsg, e);
            }
            logSuccessLogin(null, myTicket, userName, mcsContext);

            // pass the request along the filter chain
            _log.debug("chaining to next filter or to service");
            chain.doFilter(httpReq, resp);

        } finally {
            // Runs whether chaining succeeded or threw. This method's name is one of the patterns
            // LoginTicketListener matches on the call stack, so renaming it changes whether
            // pending ticket operations run when the session is invalidated.
            doLogout(httpReq, resp);
        }
    }


    /**
     * Expires the session cookie the container set in this response. The cookie name is the
     * argument, JSESSIONID when null, and "off" disables the step. Only the first Set-Cookie
     * header, as getHeader returns it, is examined, and only if it contains that name. Failures
     * are logged and swallowed so they never stop authentication.
     */
    private void overwriteSession(String jsessionidFromLT, HttpServletResponse resp){
        if("off".equals(jsessionidFromLT)) {
            _log.debug("No overwritting of the JESSIONID given through the LT");
            return;
        }
        _log.debug("Try overwriting the JESSIONID given by the Tomcat");
        try {
            if (resp.containsHeader("Set-Cookie")) {
                String sJESSIONID = resp.getHeader("Set-Cookie");
                if (null == jsessionidFromLT){// If not set defaut = JSESSIONID
                    jsessionidFromLT = "JSESSIONID";
                }
                if (sJESSIONID.contains(jsessionidFromLT)) {
                    String sPath = "/";
                    // The path
                    String[] lCookies = sJESSIONID.split(";");
                    // Example: "JSESSIONID=abc; Path=/app; HttpOnly" splits into segments
                    // including " Path=/app", and substring(6) drops the leading space and "Path="
                    // to give "/app"; with no Path segment the deletion cookie uses "/".
                    for (int i = 0; i < lCookies.length; i++) {
                        if (lCookies[i].contains("Path=")) {
                            // skip the leading space and "Path="
                            sPath = lCookies[i].substring(6);
                            break;
                        }
                    }
                    // set to null to clean the JSESSIONID given by tomcat
                    Cookie jessionID = new Cookie(jsessionidFromLT, null);
                    jessionID.setPath(sPath);
                    jessionID.setHttpOnly(sJESSIONID.contains("HttpOnly"));
                    // set Max age.
                    jessionID.setMaxAge(0);
                    resp.addCookie(jessionID);
                }
            }
        } catch (Exception e) {
            _log.error("Overwriting LT JSESSIONID failed");
        }
    }

    /**
     * Shuts down the context stored under "ematrix.context" before invalidating, because
     * attributes cannot be read from an invalidated session. Each step has its own catch, so a
     * failed shutdown still lets the session be invalidated and neither failure reaches the
     * caller.
     */
    private void doLogout(HttpServletRequest httpReq, HttpServletResponse resp) throws IOException, ServletException {

        final HttpSession session = httpReq.getSession(false);
        if (session == null)
            return;

        // always shutdown main context
        final Context mainCtx = (Context) session.getAttribute("ematrix.context");
        if (mainCtx != null) {
            try {
                mainCtx.shutdown();
                _log.debug("shutdown main context");
            } catch (Exception e) { // not sure it generate an exception
                _log.error("Could not shutdown main context", e);
            }
        }

        try {
            // Invalidation unbinds the session's attributes, so a stored ticket assertion reaches
            // LoginTicketListener.attributeRemoved while this method is on the call stack.
            session.invalidate();
            _log.debug("invalidate session");
        } catch (Exception e) {
            _log.error("Could not invalidate session", e);
        }
    }

    // ------------------------------------------------------------

    @Override
    public void destroy() {
        // noop
    }
}
