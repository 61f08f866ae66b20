package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.util.Logger;
import com.matrixone.servlet.FrameworkServlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Guards the ticket URLs: only lets ticket login requests reach the validation servlet,
 * and invalidate requests through when the session holds a Login Ticket assertion
 *
 */
public class LoginTicketFilter extends LoginTicketAuditLog implements Filter, LoginTicketConstants {

    private static final Logger _log = Logger.getLogger( LoginTicketFilter.class);

    // ------------------------------------------------------------

    private static final String _sTicketInvalidateURL = "/ticket/invalidate";

    // The context servlet name (store to avoid forcing a fixed ticket URL to /ticket
    private static String _sTicketLoginURL;

    // ------------------------------------------------------------

    public void init(FilterConfig filterConfig) throws ServletException {
    	// Login path comes from the ticketLoginURL init parameter, defaulting to "/ticket/login".
    	// One trailing slash is dropped so "/ticket/login/" still equals the servlet path
    	// "/ticket/login". The field is static, so the last init sets it for every instance.
    	_sTicketLoginURL = filterConfig.getInitParameter("ticketLoginURL");
        if(_sTicketLoginURL == null) {
        	_sTicketLoginURL = "/ticket/login";
        }
        else if (_sTicketLoginURL.endsWith("/")){
        		//Remove the last /
        	_sTicketLoginURL = _sTicketLoginURL.substring(0, _sTicketLoginURL.length() -1);
        }
        _log.info("init: ticketRootURL={}", new Object[]{_sTicketLoginURL});

    }

    // ------------------------------------------------------------

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        final HttpServletRequest  httpReq  = (HttpServletRequest) request;
        final HttpServletResponse httpResp = (HttpServletResponse) response;

        // getSession(false) never creates a session. A missing session is what selects the
        // first-login branch below.
        final HttpSession session = httpReq.getSession(false);
        final String sessionId    = (session == null) ? null : session.getId();

        // obtain the ticket from the URL parameter, so we know in advance what to do
        String xticket = httpReq.getParameter(LT_PARAM);

        final String servletPath = httpReq.getServletPath();

        _log.debug("--------------------------------------------------------------");
        _log.debug("doFilter(): begin request={}, session={}", new Object[]{httpReq.getRequestURL(), sessionId});

        if (session != null) {
            // Invalidate passes only when LT_ASSERTION holds a LoginTicket. Null or any other type
            // is answered with 403.
            if(_sTicketInvalidateURL.equals(servletPath)) {
                // received an explicit invalidate request attempt, error unless assertion is present
                _log.debug("doFilter(): invalidate request - checking Ticket Assertion...");
                final Object loginTicketObject = session.getAttribute( LT_ASSERTION);
                if(loginTicketObject==null || !(loginTicketObject instanceof LoginTicket)) {
                    LoginTicketServlet.sendError(_log, httpResp, HttpServletResponse.SC_FORBIDDEN,"Session contains no valid Login Ticket assertion");
                }
                else {
                    _log.debug("doFilter(): ok (found assertion={})", new Object[]{((LoginTicket)loginTicketObject).getKey()});
                    chain.doFilter(httpReq, httpResp);
                }
            }
            else if(_sTicketLoginURL.equals(servletPath)) {
                // You  are already logged in
                if (FrameworkServlet.isLoggedIn(session)){
                    // Severity 2 marks an error. The user name is empty, so only the ticket hash
                    // identifies the attempt.
                    logErrorLogin(null, xticket, "", 2, "Already logged in");
                    LoginTicketServlet.sendError(_log, httpResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Already logged in");
                }
                else {
                    //if a ticket is provided, then pass request to login servlet for validation
                    final String ticketValidationURL =  httpReq.getServletPath();
                	_log.debug("doFilter(): ok (forward to ticket validation) [warning: empty session was existing]");
                    // The login path is forwarded to its servlet rather than passed down the
                    // chain.
                    httpReq.getRequestDispatcher(ticketValidationURL).forward(httpReq, httpResp);
                }
            }
            else {
                _log.debug("doFilter(): (basic /ticket request)");
                // Other paths pass unchecked whenever a session exists.
                chain.doFilter(httpReq, httpResp);
            }
        }
        else {
            // no session, we expect a LT + login servlet path
            if( xticket == null) {
                // Only an absent ticket parameter is rejected here. An empty "ticket=" value goes
                // on to the path check.
                logErrorLogin(null, xticket, "", 2, "Missing ticket");
                LoginTicketServlet.sendError(_log, httpResp, HttpServletResponse.SC_FORBIDDEN,"No login ticket was provided");
            }  else if (servletPath == null || !servletPath.equals(_sTicketLoginURL)){
            	logErrorLogin(null, xticket, "", 2, "Invalid URL");
                LoginTicketServlet.sendError(_log, httpResp, HttpServletResponse.SC_FORBIDDEN,"Invalid ticket request to " + servletPath);
            }
            else {
                // pass request to login servlet for validation
            	final String ticketValidationURL =  httpReq.getServletPath();
            	_log.debug("doFilter(): ok (forward to ticket validation)");
                httpReq.getRequestDispatcher(ticketValidationURL).forward(httpReq, httpResp);
            }
        }
        _log.debug("doFilter(): end");
    }

    // ------------------------------------------------------------

    public void destroy() {
    	//nothing
    }
}
