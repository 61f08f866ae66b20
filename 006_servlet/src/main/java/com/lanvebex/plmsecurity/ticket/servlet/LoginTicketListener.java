package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.LoginTicketWithPendingOperation;
import com.lanvebex.plmsecurity.ticket.store.LoginTicketStore;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.ProbeBeginEnd;
import com.lanvebex.vplmsecurity.util.PLMJSLUtil;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionAttributeListener;
import jakarta.servlet.http.HttpSessionBindingEvent;

import matrix.db.Context;

/**
 * Performs the pending operation of a Login Ticket assertion
 * (one more use or invalidation) when the assertion is removed or
 * replaced in the session during a logout.
 *
 */

public class LoginTicketListener implements HttpSessionAttributeListener
{
	/**
	 * Regexp matching the methods whose presence in the call stack marks a logout.
	 */
	private static final String LOGOUT_REGEX = "com.matrixone.vplm.corecommands.LogoutProcessor.executeLogout|com.matrixone.servlet.FrameworkServlet.doLogout|com.lanvebex.plmsecurity.ticket.servlet.LoginTicketAuthenticationFilter.doLogout";


	Logger _log = Logger.getLogger(LoginTicketListener.class);

	/**
	 * Check the Assertion on the session upon logoff to process the pending iteration of the ticket.
	 * The frame context of the assertion is used to increment or invalidate the Ticket,
	 * then it is shut down.
	 * 
	 * @param methodName
	 * @param se
	 */
    private void assertionAttributeCheck(String methodName, HttpSessionBindingEvent se ) 
    {
    	if (se == null)
    		return;
    	
		HttpSession session = se.getSession();
		if (session == null)
			return;

	    String name = se.getName();
	    if( !"3DSLoginTicket".equals( name)) 
		{
			return;
	    }
	    
        if (_log.isDebugEnabled()) 
        {
        	_log.debug("{}({},{})", methodName, session.getId(), name);
            if (_log.isTraceEnabled()) 
            {
    			_log.trace("=== Call stack ===");
                PLMJSLUtil.printEntryPoint();
            }
        }
        
        LoginTicket assertion = null;
        try {
        	assertion = (LoginTicket)se.getValue();	
        }
        catch (Exception e) {
    		_log.error("Invalid login ticket object", e);
        	return;
        }

        if (assertion == null) 
        {
    		_log.error("LoginTicket assertion is null");
        }
        else if (assertion instanceof LoginTicketWithPendingOperation)
        {
        	LoginTicket.PendingOperation pending = assertion.getPendingOperation();
        	_log.debug("type=LoginTicketAssertion: {} / pending operation = {}", assertion.getKey(), pending);
        	
			if(assertion.hasPendingOperation()) 
			{	
				boolean bLogoutInCallStack = false;
				StackTraceElement[] stack = (new Throwable()).getStackTrace();
				for (int i=0; i < stack.length && !bLogoutInCallStack; i++)
				{
					StackTraceElement m = stack[i];
					String whole = m.getClassName() + "." + m.getMethodName();
					if (whole.matches(LOGOUT_REGEX))
					{
						bLogoutInCallStack = true;
					}
				}
				_log.trace("logout call stack : {}", bLogoutInCallStack);

				LoginTicketWithPendingOperation assertionWithPoke = (LoginTicketWithPendingOperation)assertion;
	            Context pfctx = assertionWithPoke.getFrameContext();
				if (pfctx != null) 
				{
					try 
					{
						if (bLogoutInCallStack)
						{
							//-- start trace --
							ProbeBeginEnd probe = new ProbeBeginEnd(null, this, _log, _log);
							probe.beginEvent();
							probe.setSessionId(session.getId());
							
							_log.trace("performing pending operation {}", pending);
							try 
							{
								LoginTicketStore store = LoginTicketStore.getStore(pfctx, assertionWithPoke);
								probe.put("tk", assertionWithPoke.getToken());
								probe.put("tkid", assertionWithPoke.getKey());
								if (pending == LoginTicket.PendingOperation.ONEMORE) 
								{
									assertionWithPoke.oneMoreUse();
									int count = assertionWithPoke.getTicketParams().getNumberOfUse();
									probe.put("tk_cmd", "onemoreuse");
									probe.put("tk_use", Integer.toString(count));
									_log.debug("| One more use - Now: {}", count);
									store.updateTicket(assertionWithPoke);
								}
								else if (pending == LoginTicket.PendingOperation.INVALIDATE) 
			    	        	{
									probe.put("tk_cmd", "invalidate");
									_log.debug("| Invalidating ticket");
									store.invalidateTicket(assertionWithPoke);
			    	        	}
							}
							catch (Exception e) 
							{
								_log.error("Could not perform pending operation",e);
								probe.setFailure(e);								
							}
							finally
							{
								probe.endEvent();
							}
						}
					}
					finally 
					{
						_log.trace("ticket assertion context shutdown"); 
						try 
						{
							pfctx.shutdown(); 
						}
						catch (Exception e) {}                   	        	
					}
				}
			}
        }
        else 
        {
        	_log.debug("type=LoginTicket {} - No action", assertion.getKey());
        }
    }

    /**
     * Nothing to do when an attribute is added.
     */
    @Override
    public void attributeAdded(HttpSessionBindingEvent se) 
    {
    }

    /**
     * Check of attribute on removal from the session.
     */
    @Override
    public void attributeRemoved(HttpSessionBindingEvent se) 
    {
    	assertionAttributeCheck("attributeRemoved", se);
    }

    /**
     * Check of attribute on replacement in the session.
     */
    @Override
    public void attributeReplaced(HttpSessionBindingEvent se) 
    {
    	assertionAttributeCheck("attributeReplaced", se);
    }

}
