package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.util.ResponseStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This interface defines 2 methods that are invoked during validation or invalidation of a
 * LoginTicket.
 * 
 */
public interface ILoginTicketValidationListener {

	/**
	 * Invoked just before the ticket validation.<br/>
	 * 
	 * @param output
	 *            used to write the output stream if required
	 * @param req
	 *            the client request
	 * @param resp
	 *            the client response
	 * @param ticket
	 *            the ticket provided by the client
	 * @param cookie
	 *            the cookie provided by the client, if any
	 */
	void onTicketValidation(ResponseStream output, HttpServletRequest req, HttpServletResponse resp, LoginTicket ticket, String cookie);

	/**
	 * Invoked just before the ticket invalidation. Used to write in the output stream if required.<br/>
	 * 
	 * @param output
	 *            used to write the output stream if required
	 * @param req
	 *            the client request
	 * @param resp
	 *            the client response
	 * @param ticket
	 *            the ticket provided by the client
	 */
	void onTicketInvalidation(ResponseStream output, HttpServletRequest req, HttpServletResponse resp, LoginTicket ticket);
}
