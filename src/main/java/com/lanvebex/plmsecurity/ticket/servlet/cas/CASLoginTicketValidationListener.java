/*
 * Reacts to login-ticket validation: on success it puts the validated user name and a CAS
 * assertion built from that name into the request's existing HTTP session, and on invalidation it
 * does nothing.
 */
package com.lanvebex.plmsecurity.ticket.servlet.cas;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.servlet.ILoginTicketValidationListener;
import com.lanvebex.plmsecurity.ticket.util.ResponseStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.AssertionImpl;

public class CASLoginTicketValidationListener implements ILoginTicketValidationListener
{	
	@Override
	public void onTicketValidation(ResponseStream response, HttpServletRequest request, HttpServletResponse httpResponse, 
			LoginTicket ticket, String user)
	{
		// Passing false means no session is created here, so a request without a session gets no
		// attributes.
		HttpSession session = request.getSession(false);
		if (session != null)
		{
			// prepare session variable for JavaSecurityContextFilter
			session.setAttribute("currentUser", user);
			// prepare session variable for CASAuthenticationFilter
			session.setAttribute("_const_cas_assertion_", new AssertionImpl(user));
		}
	}

	/**
	 * Attributes already set by an earlier validation stay in the session.
	 */
	@Override
	public void onTicketInvalidation(ResponseStream response, HttpServletRequest request, HttpServletResponse httpResponse, 
			LoginTicket ticket)
	{
	}
}
