package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.LoginTicketPrincipal;
import com.lanvebex.plmsecurity.ticket.LoginTicketServices;
import com.lanvebex.plmsecurity.util.Logger;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

/**
 * Servlet filter used to perform ticket authentication for requests that carry a login ticket in an HTTP header.
 * Requests without the ticket header are passed through.
 * <p> Expected headers :
 * <ul>
 * <li>X-3DSLogin-ticket : login ticket</li>
 * <li>X-3DSLogin-client : client identifier</li>
 * </ul>
 */
public class LoginTicketAuthenticationFilter implements Filter, LoginTicketConstants {
	protected final static Logger _log = Logger.getLogger(LoginTicketAuthenticationFilter.class);

	public void init(FilterConfig config) throws ServletException {
		_log.info("init filter");
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;

		// Expect X-3DSLogin-ticket header
		String header = request.getHeader("X-3DSLogin-ticket");
		if (header == null) {
			// Non-ticket authentication
			chain.doFilter(servletRequest, response);
		}
		else {
			// Ticket authentication
			doAuthenticationFilter(request, (HttpServletResponse) response, chain);
		}
	}

	/**
	 * Filters HTTP request according to Login Ticket authentication strategy
	 * 
	 */
	private void doAuthenticationFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Expect X-3DSLogin-ticket header
		String header = request.getHeader("X-3DSLogin-ticket");
		if (header == null) {
			throw new ServletException("Missing ticket");
		}
		HttpSession session = request.getSession(false);
		if (session != null) {
			throw new ServletException("Unauthorized request - Request is already logged in"); 
		}

		String clientId = "";
		LoginTicket ticket;
		LoginTicketPrincipal ltPrincipal;
		String userName = null;
		Context context = null;
		try {
			ticket = LoginTicketServices.validateLoginTicket(request, header, request.getHeader("X-3DSLogin-client"));
			ltPrincipal = ticket.getPrincipal();
			userName = ltPrincipal.getName();
			_log.debug("Ticket: Tk.user=={}, Tk.runas=={}, user={}, tenant={}",
						ltPrincipal.getUser(), ltPrincipal.getRunAsUser(),
						userName, ltPrincipal.getTenant());
			if ((userName == null) || userName.isEmpty() || userName.equals("guest")) {
				throw new ServletException("Unauthorized request - Cannot execute as anonymous user");
			}
			if (_log.isDebugEnabled()) {
				Date exp = ticket.getTicketParams().getExpirationDate();
				String expStr = (exp == null ? "null" : exp.toString());
				_log.debug("Ticket: user={}, expiration={}",userName, expStr);
			}
		}
		catch (Exception e) {
			// Checking ticket failed
			throw new ServletException("Checking Login Ticket failed", e);
		}
		
		// Create the session for the ticket request
		HttpSession ticketSession = request.getSession(true);
		
		try {
			//-----------------------------------------
			// Create and Associate context
			//----------------------------------------- 
			try {
				Context ctx = null;
				ctx = LoginTicketServices.authenticate(request, ticketSession, ticket);
				if (ctx != null) {
					// authenticate method has created a context:
					// status is validated

					ILoginTicketValidationListener listener = LoginTicketServices.getValidationListener();
					if (listener != null) {
						listener.onTicketValidation(
							null,
							request,
							response,
							ticket,
							userName);
					}
				}

			}
			catch (Throwable e) {
				_log.error("Authentication failed", e);
				throw new ServletException("Authentication failed", e);
			}

			//-----------------------------------------
			// Forward request to next filter or service
			//----------------------------------------- 
			_log.debug("chaining to next filter or to service");

			chain.doFilter(request, response);
		}
		finally {
			// shut down the context and invalidate the session
			doLogout(request, response);
		}
	}

	private void doLogout(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		HttpSession s = request.getSession(false);
		if (s != null) {
			Context ctx = (Context) s.getAttribute("ematrix.context");
			if (ctx != null) {
				try {
					ctx.shutdown();
					_log.debug("shutdown main context");
				}
				catch (Exception e) {
					_log.error("Could not shutdown main context", e);
				}
			}
			// must invalidate the session in any case
			try {
				s.invalidate();
				_log.debug("invalidate session");
			}
			catch (Exception e) {
				_log.error("Could not invalidate session", e);
			}
		}

	}

	public void destroy() {
	}
}
