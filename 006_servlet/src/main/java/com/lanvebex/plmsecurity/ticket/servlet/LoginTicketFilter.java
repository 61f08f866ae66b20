package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.util.Logger;
import com.matrixone.servlet.FrameworkServlet;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

/**
 * Filter the first request coming from a Login Ticket in order to create a new session (logging)
 * 
 */

public class LoginTicketFilter extends LoginTicketAuditLog implements Filter, LoginTicketConstants {
	
	private static final Logger _log = Logger.getLogger(LoginTicketFilter.class);	
	private static final String _sTicketInvalidateURL = "/ticket/invalidate";
	private static String _sTicketLoginURL;
	
	/**
	 * Default constructor
	 */
	public LoginTicketFilter() {		
	}
	
	/**
     * Filter on the init phase.
     * 
     * @param filterConfig
     */
	public void init(FilterConfig filterConfig) throws ServletException 
	{
		_sTicketLoginURL = filterConfig.getInitParameter("ticketLoginURL");
		if (_sTicketLoginURL == null) 
		{
			_sTicketLoginURL = "/ticket/login";
		}
		else if (_sTicketLoginURL.endsWith("/")) 
		{
			// Removing the '/' from the end of the string ticketRootURL
			_sTicketLoginURL = _sTicketLoginURL.substring(0, _sTicketLoginURL.length() - 1);
		}
		_log.info("init: ticketRootURL={}", _sTicketLoginURL);
	}

	/**
     * Filter the first request coming from a Login Ticket in order to create a new session.
     *
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     *             Failure to reach the next filter of the chain
     */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException 
	{
		HttpServletRequest   req  = (HttpServletRequest)  request;
		HttpServletResponse  res = (HttpServletResponse) response;
		
		HttpSession session = req.getSession(false);
		String sid = (session == null) ?  null :  session.getId();
		
		// Testing the request
		String ticket = req.getParameter("ticket");
		String uri = req.getServletPath();
		_log.debug("--------------------------------------------------------------");
		_log.debug("doFilter(): begin request={}, session={}", req.getRequestURL(), sid);
		
		if (session != null) 
		{
			if (_sTicketInvalidateURL.equals(uri)) 
			{
				_log.debug("doFilter(): invalidate request - checking Ticket Assertion...");
				Object assertion = session.getAttribute("3DSLoginTicket");
				if (assertion == null || !(assertion instanceof LoginTicket)) 
				{
					LoginTicketServlet.sendError(_log, res, 403, "Session contains no valid Login Ticket assertion");
					return;
				}
				_log.debug("doFilter(): ok (found assertion={})", ((LoginTicket)assertion).getKey());
				// Forward request to next filter or servlet
				chain.doFilter(req, res);
			}
			else if (_sTicketLoginURL.equals( uri)) 
			{
				//Check if there is already a session
				if (FrameworkServlet.isLoggedIn(session)) 
				{
					logErrorLogin(null, ticket, "", 2, "Already logged in");
					LoginTicketServlet.sendError(_log, res, 500, "Already logged in");
					return;
				}
				
				String sTargetPage = req.getServletPath();
				_log.debug("doFilter(): ok (forward to ticket validation) [warning: empty session was existing]");
				req.getRequestDispatcher(sTargetPage).forward(req, res);
			}
			else 
			{
				_log.debug("doFilter(): (basic /ticket request)");
				chain.doFilter(req, res);
			}
		} 
		else 
		{
			if (ticket == null) 
			{
				logErrorLogin(null, ticket, "", 2, "Missing ticket");
				LoginTicketServlet.sendError(_log, res, 403, "No login ticket was provided");
				return;
			}
			
			if ((uri == null) || !uri.equals( _sTicketLoginURL)) 
			{
				logErrorLogin(null, ticket, "", 2, "Invalid URL");
				LoginTicketServlet.sendError(_log, res, 403, "Invalid ticket request to " + uri);
				return;
			}
			
			// Redirection towards the validation as session is empty (don't call chain action)
			String sTargetPage = req.getServletPath();				
			_log.debug("doFilter(): ok (forward to ticket validation)");
			req.getRequestDispatcher(sTargetPage).forward(req, res);
		}
		_log.debug("doFilter(): end");
	}

	public void destroy() 
	{
	}
	
}
