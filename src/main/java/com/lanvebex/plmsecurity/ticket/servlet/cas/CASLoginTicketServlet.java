package com.lanvebex.plmsecurity.ticket.servlet.cas;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.servlet.LoginTicketServlet;
import com.lanvebex.plmsecurity.ticket.util.ResponseStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.AssertionImpl;

/**
 * Login ticket servlet that prepares the CAS session attributes once a ticket is validated.
 */
public class CASLoginTicketServlet extends LoginTicketServlet
{
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		_log.warn("init() CASLoginTicketServlet [deprecated]");
	}

	/**
	 * Writes the same two session attributes as
	 * CASLoginTicketValidationListener.onTicketValidation.
	 */
	@Override
	protected void onValidatedTicket(ResponseStream response, HttpServletRequest request, HttpServletResponse httpResponse, 
			LoginTicket ticket, String user)
	{
		// getSession(false) never creates a session, so without an existing one nothing is set and
		// the user is not carried over.
		HttpSession session = request.getSession(false);
		if (session != null)
		{
			// prepare session variable for JavaSecurityContextFilter
			session.setAttribute("currentUser", user);
			// prepare session variable for CASAuthenticationFilter
			session.setAttribute("_const_cas_assertion_", new AssertionImpl(user));
		}
	}
}
