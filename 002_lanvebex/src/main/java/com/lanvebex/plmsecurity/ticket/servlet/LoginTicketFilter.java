package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.util.Logger;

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
 * Filter used to manage login tickets (ticket login and invalidation) before main request servicing.
 * <p>
 * Usage:
 * <ul>
 * <li>Ticket login : request to /ticket/login with ticket attached to {@code ticket} request parameter
 * <li>Invalidate ticket : request to /ticket/invalidate from a session holding a login ticket assertion
 * </ul>
 * <p>
 * The login ticket assertion is read from the {@code 3DSLoginTicket} session attribute
 * <p>
 * Init parameters:
 * <ul>
 * <li>{@code ticketLoginURL} :URL from which ticket login should be performed.
 * </ul>
 */
public class LoginTicketFilter implements Filter, LoginTicketConstants {
	private final static Logger _log = Logger.getLogger(LoginTicketFilter.class);
	/**
	 * URL used to raise login ticket invalidation
	 */
	private static final String _sTicketInvalidateURL		= "/ticket/invalidate";
	
	/**
	 * URL used to raise login ticket validation
	 */
	private static String _sTicketLoginURL	= null;

	public void init(FilterConfig config) throws ServletException {
		_sTicketLoginURL = config.getInitParameter("ticketLoginURL");
		if (_sTicketLoginURL == null) {
			_sTicketLoginURL = "/ticket/login";
		}
		else if (_sTicketLoginURL.endsWith("/")) {
			// remove final /
			_sTicketLoginURL = _sTicketLoginURL.substring(0, _sTicketLoginURL.length()-1);
		}
		_log.info("init: ticketRootURL={}", _sTicketLoginURL);
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		
		HttpSession session = request.getSession(false);
		String sessId = (session == null ? null : session.getId());
		String ticket = request.getParameter("ticket");
		String servletPath = request.getServletPath();
		
		_log.debug("--------------------------------------------------------------");
		_log.debug("doFilter(): begin request={}, session={}",request.getRequestURL(), sessId);
		if (session != null) {
			if (_sTicketInvalidateURL.equals(servletPath)) {
				_log.debug("doFilter(): invalidate request - checking Ticket Assertion...");
				Object lta = session.getAttribute("3DSLoginTicket");
				if (lta == null || !(lta instanceof LoginTicket)) {
					// Cannot invalidate without a ticket assertion
					LoginTicketServlet.sendError(_log, httpResponse, 403, "Session contains no valid Login Ticket assertion");
					return;
				}
				// OK, the session is allowed to invalidate the ticket
				// simply chain to next filter / servlet
				_log.debug("doFilter(): ok (found assertion={})", ((LoginTicket)lta).getKey());
				chain.doFilter(request, response);
			}
			else if (_sTicketLoginURL.equals(servletPath)) {
				if (session.getAttribute("ematrix.context") != null) {
					// Already logged in
					LoginTicketServlet.sendError(_log, httpResponse, 500, "Already logged in");
					return;
				}
				// forward to ticket validation
				servletPath = request.getServletPath();
				_log.debug("doFilter(): ok (forward to ticket validation) [warning: empty session was existing]");
				request.getRequestDispatcher(servletPath).forward(request, httpResponse);
			}
			else {
				// session exists
				// simple chain to next filter
				_log.debug("doFilter(): (basic /ticket request)");
				chain.doFilter(request, response);
			}
		}
		else {
			// session does not exist
			if (ticket == null) {
				LoginTicketServlet.sendError(_log, httpResponse, 403, "No login ticket was provided");
				return;
			}
			else if (servletPath == null || !servletPath.equals(_sTicketLoginURL)) {
				LoginTicketServlet.sendError(_log, httpResponse, 403, "Invalid ticket request to " + servletPath);
				return;
			}
			else {
				// forward to ticket validation
				servletPath = request.getServletPath();
				
				_log.debug("doFilter(): ok (forward to ticket validation)");
				request.getRequestDispatcher(servletPath).forward(request, httpResponse);
			}
		}
		
		_log.debug("doFilter(): end");
	}

	public void destroy() {
	}
}
