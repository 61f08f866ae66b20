/*
 * Answers two questions for the security login: whether the framework runs in
 * external-authentication mode, and which database Context belongs to an HTTP request whose
 * session is already logged in. The mode is read once from a framework property and cached in a
 * static field guarded by a shared lock. getLoggedInContext consults that cached mode to flag the
 * session before it fetches the session's Context from the framework.
 */
package com.lanvebex.vplmsecurity;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;
import com.lanvebex.vplmsecurity.util.PLMUtil;
import com.matrixone.servlet.Framework;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

public class PLMSecurityLogin extends PLMTraceableObject
{
	private static final String TRUE = "TRUE";
	private	static final String PROPERTY_EXTERNAL_AUTH = "emxFramework.External.Authentication";
	private	static final String PROPERTY_SESSION_EXIST = "emxSessionExist";

	/**
	 * Shared by every instance through log(), so instance tracing and the static mode lookup write
	 * to the same "Security" logger.
	 */
	private	static	final Logger	_trace = Logger.getLogger ("Security");
	/**
	 * An instance of this class used only as the monitor for the lazy read of _bExternalAuth.
	 */
	private	static final Object 	_lock = new PLMSecurityLogin();
		protected static Boolean	_bExternalAuth;

	public	static boolean isExternalAuthenticationMode()
	{
		synchronized (_lock)
		{
			// Null means the property has not been read yet; after the first call the cached value
			// is returned without reading the property again.
			if (_bExternalAuth == null)
			{
				// Set to FALSE before the read, so a missing property or any Throwable during the
				// read leaves the mode off for good.
				_bExternalAuth = Boolean.FALSE;
				String	value = null;
				try
				{
					try
					{
						value = PLMUtil.getProperty (PROPERTY_EXTERNAL_AUTH);
					}
					catch (Exception ex)
					{	_trace.traceText ("INFO: ["+PROPERTY_EXTERNAL_AUTH+"] property is not set");	}

					// Only the text TRUE in any letter case turns the mode on; values such as
					// "yes" or "1" leave it FALSE.
					if ((value != null) && (value.length() > 0) && (TRUE.equalsIgnoreCase (value) == true))
					{
						_bExternalAuth = Boolean.TRUE;
					}
				}
				catch (Throwable th)
				{
					System.out.println ("ERROR: Could not get the External Authentication mode");
					th.printStackTrace (System.out);
				}
				_trace.traceText ("INFO: ["+PROPERTY_EXTERNAL_AUTH+"] is: "+_bExternalAuth);
			}
		}
		return _bExternalAuth;
	}

// --------------------------------------------------------------------------
	/**
	  * checks if the user is already logged in & retrieve his context
	  * @param request			the HttpServletRequest
	  * @return the user context
	  **/
// --------------------------------------------------------------------------
	public Context getLoggedInContext (Object request)
		throws Exception
	{
		// A null request yields a null Context without tracing.
		Context	ctx				= null;
		if (request == null)
			return ctx;

		boolean bTrace = isTraceOn();
		if (bTrace == true)		traceIn ("PLMSecurityLogin.getLoggedInContext()");

		Object utils			= null;
		HttpServletRequest req	= null;

		// A request of another class is traced with its class name and the ClassCastException is
		// rethrown to the caller.
		try
		{	 req = ((HttpServletRequest)request);	}
		catch (ClassCastException cce)
		{
			StringBuilder	sb = new StringBuilder();
			sb.append ("Unexpected argument class (expected HttpServletRequest, got ")
			  .append (request.getClass().getName()).append (")");
			traceOut (sb.toString(), cce);
			throw cce;
		}

		// Only a session the framework already reports as logged in gets a Context; otherwise the
		// method returns null.
		if ((req != null) && Framework.isLoggedIn (req))
		{
			if (isExternalAuthenticationMode())
			{
				debug ("INFO: External Authentication Mode");
				HttpSession	session = req.getSession();
				if (null != session)
				{
					// In external mode the emxSessionExist attribute is set to TRUE whenever it is
					// missing or FALSE, marking the session as existing for later requests.
					Boolean bSessionExists = (Boolean) session.getAttribute (PROPERTY_SESSION_EXIST);
					debug ("Session Exists: "+bSessionExists);
					if ((bSessionExists == null) || (bSessionExists.booleanValue() == false))
					{
						session.setAttribute (PROPERTY_SESSION_EXIST, Boolean.TRUE);
					}
				}
			}

			// A failure to fetch the Context is traced and rethrown; a null Context is only logged
			// as a warning and returned.
			try
			{	ctx	= Framework.getFrameContext (req.getSession());	}
			catch (Exception ex)
			{
				traceOut ("ERROR: Failed to retrieve Session's Context", ex);
				throw ex;
			}
			if (ctx != null)
				debug ("INFO: already logged in - Session Context: "+ctx+", User: "+ctx.getUser());
			else
				debug ("WARNING: already logged in, but Session Context is null");
		}
		else
		{
			debug ("INFO: not already logged in");
		}

		traceOut();

		return ctx;
	}


	@Override
	protected Logger log()
	{	return _trace;	}
};
