/*
 * Audits login, logout and session expiry by emitting Probe events to the proc.audit.end logger.
 * The servlet answers every GET or POST with 403; its init only builds the logout-method regex,
 * once while the static field stays set, and registers a session listener. The two nested filters
 * wrap the chain for login and logout requests and report the outcome with the session id and the
 * Context kept in the session. The listener reports a destroyed session as expired only when it
 * carries the rich client attribute and no stack frame matches the logout regex, so init must run
 * before any session is destroyed.
 */
package com.lanvebex.plmsecurity.servlet;

import com.lanvebex.plmsecurity.http.filter.BaseFilter;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.Probe;
import com.lanvebex.plmsecurity.util.Probe.LEVEL;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import matrix.db.Context;

public class LogoutAuditConfigServlet extends BaseServlet {

    protected static final Logger _log = Logger.getLogger(LogoutAuditConfigServlet.class);
    /**
     * Audit events from the filters and the listener go to this named logger rather than the class
     * logger.
     */
    private static final Logger _logEnd = Logger.getLogger("proc.audit.end");

    private static final String SERVLET_LOGIN = "servlet.login";
    private static final String SERVLET_LOGOUT = "servlet.logout";

    /**
     * Session attribute whose value is cast to matrix.db.Context and attached to each probe.
     */
    private static final String LOGOUT_SESSION_ATTR_CONTEXT = "ematrix.context";
    private static final String LOGOUT_SESSION_ATTR_RICH = "nRefCount";

    // The default method to recognize a logout
    private static final String LOGOUT_EV6_METHODS = "com.matrixone.vplm.corecommands.LogoutProcessor.executeLogout|com.matrixone.servlet.FrameworkServlet.doLogout|com.lanvebex.plmsecurity.ticket.servlet.LoginTicketAuthenticationFilter.doLogout";

    // Optional extension of default methods - Must be a regular expression
    private static final String LOGOUT_EXTRA_METHODS_PARAM = "logout.methods.regex";

    /**
     * Holds the default logout names joined with any extra regex by '|', so matching is a
     * whole-string test against an alternation; null until the first init.
     */
    private static String _logoutMethods = null; // Must be final but set in init() method

    @Override
    protected Logger getLogger() {
        return _log;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Because the state is static, only the first instance to initialise builds the regex and
        // registers the listener; later instances just log.
        if (_logoutMethods == null) {

            StringBuilder sb = new StringBuilder(LOGOUT_EV6_METHODS);
            final String extraMethods = config.getServletContext().getInitParameter(LOGOUT_EXTRA_METHODS_PARAM);
            if (extraMethods != null) {
                // The extra value is inserted raw as another alternative, so it must be valid
                // regex syntax or String.matches will throw later.
                sb.append("|").append(extraMethods);
                _log.info("init({}): extra methods={}", getServletName(), extraMethods);
            }
            _logoutMethods = sb.toString();

            // A failure to register the listener is logged without stopping initialisation, and
            // then no expiry events are emitted.
            try {
                final LogoutSessionListener listener = new LogoutSessionListener();
                config.getServletContext().addListener(listener);
                _log.info("init({}): add listener={}", getServletName(), listener);
            } catch (Exception x) {
                _log.error("init({}): failed to add listener", getServletName(), x);
            }
        } else {
            _log.info("init({}): already done", getServletName());
        }
    }

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Direct requests are refused; the class's work happens in init, the filters and the
        // listener.
        response.sendError(HttpServletResponse.SC_FORBIDDEN); // 403
    }

    /**
     * Check if the method calling all the block
     * corresponds to any match of the logout methods registered so far
     *
     * @return true if a caller on the stack matches the logout methods
     */
    public static boolean isInsideLogoutMethod() {
        boolean yes = false;
        String meth;
        // A fresh Throwable captures the current call stack; each frame becomes class.method and
        // must match the whole regex, so FrameworkServlet.doLogout matches but a method named
        // doLogoutNow does not.
        final StackTraceElement[] al = new Throwable().getStackTrace();

        // The first element is this method, so no need to search for it
        for (int i = 1; i < al.length && !yes; i++) {
            StackTraceElement elem = al[i];
            meth = elem.getClassName() + '.' + elem.getMethodName();
            yes = meth.matches(_logoutMethods);
        }
        _log.trace("isInsideLogoutMethod(): {}", yes);
        return yes;
    }

    /**
     * Check if a session object has been saved by a rich client connector
     *
     * @param session the session to check
     * @return true if the rich client attribute is set
     */
    public static boolean isRichClientSession(final HttpSession session) {
        return session.getAttribute(LOGOUT_SESSION_ATTR_RICH) != null;
    }

    // ------------------------------------------------------------------
    // Filters

    public static class LoginFilter extends BaseFilter implements Filter {

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            final Probe probe = new Probe(null, "LoginFilter", _logEnd);
            String ssid = null;

            // The id is taken before the chain so the exception paths can still report it.
            HttpSession session = ((HttpServletRequest) req).getSession(false);
            if (session != null) {
                ssid = session.getId();
            }

            try {
                chain.doFilter(req, res);

                final int status = ((HttpServletResponse) res).getStatus();

                // after the request proceeded
                // or for some login pages combinations
                // if login was performed the session might have been created
                // during call to chain.doFilter()
                if (session == null) {
                    session = ((HttpServletRequest) req).getSession(false);
                }
                // Request details and Context are attached only when a session exists; otherwise
                // the event still goes out with a null id.
                if (session != null) {
                    ssid = session.getId();
                    probe.setRequestInfos((HttpServletRequest) req);
                    probe.setContext((Context) session.getAttribute(LOGOUT_SESSION_ATTR_CONTEXT));
                }
                // A 200 or 302 status counts as a successful login at INFO; any other status is
                // reported at ERROR.
                probe.sendEvent((status == HttpServletResponse.SC_OK || status == HttpServletResponse.SC_FOUND) ? LEVEL.INFO : LEVEL.ERROR, SERVLET_LOGIN, ssid);
            } catch (IOException iox) {
                // IO and servlet failures are reported with their exception and rethrown so the
                // container still handles them.
                probe.sendEvent(iox, SERVLET_LOGIN, ssid);
                throw iox;
            } catch (ServletException sex) {
                probe.sendEvent(sex, SERVLET_LOGIN, ssid);
                throw sex;
            }
        }
    }

    public static class LogoutFilter extends BaseFilter implements Filter {

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            final Probe probe = new Probe(null, "LogoutFilter", _logEnd);
            // Session id and Context are read before the chain runs, so the event records what the
            // request arrived with even if the chain invalidates the session.
            final HttpSession session = ((HttpServletRequest) req).getSession(false);

            String ssid = null;

            if (session != null) {
                ssid = session.getId();
                probe.setRequestInfos((HttpServletRequest) req);
                probe.setContext((Context) session.getAttribute(LOGOUT_SESSION_ATTR_CONTEXT));
            }

            try {
                chain.doFilter(req, res);
                // Any chain that completes without exception counts as a logout at INFO, whatever
                // the response status.
                probe.sendEvent(LEVEL.INFO, SERVLET_LOGOUT, ssid);
            } catch (IOException iox) {
                probe.sendEvent(iox, SERVLET_LOGOUT, ssid);
                throw iox;
            } catch (ServletException sex) {
                probe.sendEvent(sex, SERVLET_LOGOUT, ssid);
                throw sex;
            }
        }
    }

    // ------------------------------------------------------------------
    // Listener

    /*
     * Reports destroyed rich client sessions that were not ended by a logout method
     * as expired sessions.
     */
    private static class LogoutSessionListener implements HttpSessionListener {

        @Override
        public void sessionDestroyed(HttpSessionEvent se) {
            if (se == null) {
                return;
            }
            final HttpSession session = se.getSession();
            if (session == null) {
                return;
            }
            // Session invalidation done inside a matching logout method has that method on the
            // current stack, so a destroy reached by any other path is treated as expiry.
            final boolean logout = isInsideLogoutMethod();
            final boolean rich = isRichClientSession(session);
            _log.debug("session[{}].destroy(): logout={}, richclient={}", session.getId(), logout, rich);
            // Sessions without the rich client attribute produce only the debug line above.
            if (!logout && rich) {
                final Probe probe = new Probe(null, "LogoutListener", _logEnd);
                probe.setContext((Context) session.getAttribute(LOGOUT_SESSION_ATTR_CONTEXT));
                probe.sendEvent(LEVEL.INFO, "session.expired", session.getId());
            }
        }

        @Override
        public void sessionCreated(HttpSessionEvent se) {
        }
    }
}
