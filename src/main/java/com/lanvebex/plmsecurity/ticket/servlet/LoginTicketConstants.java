package com.lanvebex.plmsecurity.ticket.servlet;

/**
 * Names shared by the filter, the login servlet and the session listener. LT_ASSERTION is the
 * session key the listener watches, so renaming it stops pending operations from running.
 */
public interface LoginTicketConstants {
    
    // ------------------------------------------------------------
	
	/**
	 * Session key of the Login Ticket assertion 
	 */
	String LT_ASSERTION 				= "3DSLoginTicket";
	
	// ------------------------------------------------------------
		
	/**
	 * HTTP header used to identify the client requiring the ticket 
	 */
	String LT_REQ_CLIENT_HEADER 		= "X-3DSLogin-client";

	/**
	 * HTTP header used to pass the ticket value in request
	 */
	String LT_REQ_TICKET_HEADER 		= "X-3DSLogin-ticket";
	
	// ------------------------------------------------------------
	
	/**
	 * HTTP header used by server to pass an error description 
	 */
	String LT_RESP_ERROR_HEADER 		= "X-3DSLogin-error";

	/**
	 * HTTP header used by server to pass an error cause description
	 */
	String LT_RESP_ERROR_CAUSE_HEADER 	= "X-3DSLogin-error-cause";

	// ------------------------------------------------------------
	
	/**
	 * URL parameter used to pass the ticket value in request
	 */
	String LT_PARAM 					= "ticket";
	
	// ------------------------------------------------------------
}
