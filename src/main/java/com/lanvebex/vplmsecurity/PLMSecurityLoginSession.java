/*
 * Issues and checks short-lived service tickets tied to a session ID. getTicket purges expired
 * entries, creates a random 32-character lowercase hex ticket and stores it in a static map keyed
 * by ticket; checkTicket looks the ticket up, rejects it as unknown, expired or belonging to
 * another session, and removes any ticket it finds. Both are synchronized on the class, which
 * guards the shared map. Session matching can be turned off through the ServerSessionCompare
 * environment variable.
 */
package com.lanvebex.vplmsecurity;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.util.NLSException;
import com.matrixone.jsystem.util.Sys;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PLMSecurityLoginSession
{
	private	final static Logger			_trace = Logger.getLogger ("SecuritySession");
						private	final static String		_gsIsServerSessionCompare	= Sys.getEnvEx ("ServerSessionCompare");
						/**
						 * True only when ServerSessionCompare is "false" in any letter case; then
						 * compareSessions accepts any pair.
						 */
						protected	static boolean	_bDoNotCompareServerSession	=
												((_gsIsServerSessionCompare != null) && _gsIsServerSessionCompare.equalsIgnoreCase ("false"));
						protected	final static HashMap<String, PLMSecurityLoginSession>	_sessions = new HashMap<String,PLMSecurityLoginSession>();

	private static SecureRandom		_rng = new SecureRandom();
	private static SimpleDateFormat	_datefmt = new SimpleDateFormat();
	private static final char[] _hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'  };

	private static final String _catalogName = "PLMSecurityLoginSession";
	private static final String	TRACE_EQUALS	= "equals";
	private static final String	TRACE_ISLIKE	= "isLike";
	private static final String	TRACE_STARTS	= "startsWith";

	/**
	 * Ticket lifetime in milliseconds: 1000 * 60 * 5 = 300000, five minutes.
	 */
	protected	static long	_maxTicketDuration	= 1000 * 60 * 5;

	private String _sessionID;
	private String _serviceTicket;
	private long _ticketTS = 0;

	private PLMSecurityLoginSession (String sessionID)
	{
		_sessionID = sessionID;
		generateTicket();
	}
	protected PLMSecurityLoginSession()
	{	}

	private String getSessionID()
	{	return _sessionID;	}
	private String getTicket()
	{	return _serviceTicket;	}
	private long getTicketTS()
	{	return _ticketTS;	 }


// generates a random ticket
	private String generateTicket()
	{
		// 16 random bytes give 32 hex characters. Masking the sign-extended int keeps negative
		// bytes in range: byte -1 gives 0xf0 >> 4 = 15 and 0x0f = 15, so "ff".
		byte[] bytes = new byte [16];
		_rng.nextBytes (bytes);

		StringBuilder tck = new StringBuilder();

		int nybble1, nybble0;
		for (byte b : bytes)
		{
			nybble1 = (((int)b)&0x00f0) >> 4;
			nybble0 = (((int)b)&0x000f);
			tck.append (_hexChars[nybble1]);
			tck.append (_hexChars[nybble0]);
		}
		// The timestamp is refreshed on every regeneration, so expiry counts from the last ticket
		// made.
		_ticketTS = System.currentTimeMillis();
		_serviceTicket = tck.toString();
		return _serviceTicket;
	}

	public	static	synchronized String	getTicket (String session)
	{
		// purge the expired tickets that were never checked
		for (Iterator<PLMSecurityLoginSession> it = _sessions.values().iterator(); it.hasNext(); )
			if (_maxTicketDuration < (System.currentTimeMillis() - it.next().getTicketTS()))
				it.remove();

		PLMSecurityLoginSession psls = new PLMSecurityLoginSession (session);
		String ticket = psls.getTicket();
		// Regenerates on a rare collision; the hex characters are already lowercase, so the lookup
		// key and the stored key agree.
		while (_sessions.containsKey (ticket))
			ticket = psls.generateTicket();
		_sessions.put (ticket.toLowerCase(), psls);

		_trace.traceText ("getTicket("+session+") = "+ticket);

		return ticket;
	}

	private static String getShortSessionID (String longSessionID)
	{
		int i=-1;
		// Cuts at the first '!' or, when there is none, the first ':'. Example: "AbC!x1" gives
		// "abc"; a separator at position 0 or none keeps the whole string, lowercased.
		i = longSessionID.indexOf ("!");
		if (i < 0)				i = longSessionID.indexOf (":");
		return ((i > 0) ? longSessionID.substring (0,i) : longSessionID).toLowerCase();
	}
	public static boolean compareSessions (String clientSessionID,
																					String serviceSessionID)
	{
		if (_bDoNotCompareServerSession == true)
			return true;
		if (clientSessionID == null)
			return false;

		String client = clientSessionID;
		String server = serviceSessionID;
		String mode   = TRACE_EQUALS;
		// Exact match ignoring case first; only then are the shortened IDs compared, traced as
		// isLike.
		boolean bCompare = clientSessionID.equalsIgnoreCase (serviceSessionID);
		if (bCompare == false)
		{
			client = getShortSessionID (clientSessionID);
			server = getShortSessionID (serviceSessionID);
			bCompare = server.equals (client);
			mode = TRACE_ISLIKE;
		}

		if (_trace.isActive() == true)
		{
			StringBuilder	msg = new StringBuilder();
			msg .append ("Comparing client [").append (client)
					.append ("] to server [").append (server).append ("] => ")
					.append (bCompare).append (" (").append (mode).append (")");
			_trace.traceText (msg.toString());
		}

		return bCompare;
	}

	public static	synchronized	void	checkTicket (String	session,
																					String	ticket,
																					String	xtra
																				)
		throws NLSException
	{
		// Lowercased to match the keys stored by getTicket.
		ticket = ticket.toLowerCase();
		_trace.traceIn ("checkTicket(session="+session+",ticket="+ticket+")");

		String[]	tickets = { ticket };

		boolean		bRemove			= true;
		NLSException nlsex		= null;
		PLMSecurityLoginSession psls = _sessions.get (ticket);
		if (psls == null)
		{
			nlsex = new NLSException ("Exception.InvalidTicket", _catalogName, null).setMessageParameters (tickets);
		}
		else
		{
			boolean	bExpired = _maxTicketDuration < (System.currentTimeMillis() - psls.getTicketTS());

			if (_trace.isTracing (2) == true)
			{
				_trace.traceText ("Sessions corresponding to ticket = ["+psls.getSessionID()+"]");
				_trace.traceText ("Sessions: "+_sessions.size());
				Set<String> keys = _sessions.keySet();
				for (String key : keys)
				{
					PLMSecurityLoginSession p = _sessions.get (key);
					_trace.traceText ("  ticket=["+p.getTicket()+"], session=["+p.getSessionID()+"], time="+
														_datefmt.format (new Date(p.getTicketTS()))+", expired="+(_maxTicketDuration < (System.currentTimeMillis() - p.getTicketTS())));
				}
			}
			if (bExpired == true)
			{
				nlsex = new NLSException ("Exception.TicketExpired", _catalogName, null).setMessageParameters (tickets);
			}
			else
			{
				// Every ticket found in the map is removed, whether valid, expired or mismatched,
				// so a ticket passes at most once.
				bRemove = true;
				boolean bCompare = compareSessions (session, psls.getSessionID());
				if (bCompare == false)
				{
					String[]	s = { ticket, session+"/"+psls.getSessionID() };
					nlsex = new NLSException ("Exception.InvalidSession", _catalogName, null).setMessageParameters (s);
				}
			}

			if (bRemove == true)
			{
					_trace.traceText ("removing session: "+ticket);
					_sessions.remove (ticket);
			}
		}

		if (nlsex != null)
		{
			StringBuilder msg = new StringBuilder (nlsex.getMessage());
			// The extra text only goes into the trace message; the thrown exception carries the
			// catalog message alone.
			if (xtra != null)
				msg.append (" - INFO: ").append (xtra);
			_trace.traceOut ("=> INVALID: "+msg, nlsex);
			throw nlsex;
		}

		_trace.traceOut ("=> TICKET is VALID");
	}

}
