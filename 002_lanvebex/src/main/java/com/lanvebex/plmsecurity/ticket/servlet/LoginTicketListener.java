package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.LoginTicketWithPendingOperation;
import com.lanvebex.plmsecurity.ticket.store.LoginTicketStore;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.ProbeBeginEnd;
import com.lanvebex.vplmsecurity.util.PLMJSLUtil;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import matrix.db.Context;

public class LoginTicketListener implements HttpSessionAttributeListener {
	private final static String LOGOUT_REGEX =	"com.matrixone.vplm.corecommands.LogoutProcessor.executeLogout" +
			"|com.matrixone.servlet.FrameworkServlet.doLogout" +
			"|com.lanvebex.plmsecurity.ticket.servlet.LoginTicketAuthenticationFilter.doLogout";

	
	Logger _log = Logger.getLogger(LoginTicketListener.class);
	
	public LoginTicketListener() {
	}
		
	private void assertionAttributeCheck(String action, HttpSessionBindingEvent bind) {
		if (bind == null) {
			return;
		}
		
		HttpSession session = bind.getSession();
		if (session == null) {
			// should never happen
			return;
		}
		
		// check the name of the attribute:
		// we don't want to log and execute
		// anything else than assertion modifications
		String name = bind.getName();
		if (!"3DSLoginTicket".equals(name)) {
			return;
		}
		
		if (_log.isDebugEnabled()) {
			_log.debug("{}({},{})", action, session.getId(), name);
			if (_log.isTraceEnabled()) {
				_log.trace("=== Call stack ===");
				PLMJSLUtil.printEntryPoint();
			}
		}
		
		LoginTicket assertion = null;
		try {
			assertion = (LoginTicket) bind.getValue();
		}
		catch (Exception e) {
			_log.error("Invalid login ticket object", e);
			return;
		}
		
		if (assertion == null) {
			// this should not happen
			_log.error("LoginTicket assertion is null");
			return;
		}
		
		if (assertion instanceof LoginTicketWithPendingOperation) {
			LoginTicket.PendingOperation op = assertion.getPendingOperation();
			_log.debug("type=LoginTicketAssertion: {} / pending operation = {}", assertion.getKey(), op);
			
			if (assertion.hasPendingOperation()) {
				// the pending operation is only committed when called from a logout method
				boolean commitLogout = false;
				StackTraceElement[] stack = new Throwable().getStackTrace();
				for (int i = 0; i < stack.length && !commitLogout; ++i) {
					StackTraceElement ste = stack[i];
					String m = ste.getClassName() + '.' + ste.getMethodName();
					if (m.matches(LOGOUT_REGEX)) {
						commitLogout = true;
					}
				}
				_log.trace("logout call stack : {}", commitLogout);
				
				LoginTicketWithPendingOperation lta = (LoginTicketWithPendingOperation) assertion;
				Context ctx = lta.getFrameContext();
				if (ctx != null) {
					try {
						if (commitLogout) {
							ProbeBeginEnd probe = new ProbeBeginEnd(null, this, _log, _log);
							probe.beginEvent();
							probe.setSessionId(session.getId());
							_log.trace("performing pending operation {}", op);
							try {
								// Apply the pending operation to the ticket store
								LoginTicketStore store = LoginTicketStore.getStore(ctx, lta);
								probe.put("tk",lta.getToken());
								probe.put("tkid",lta.getKey());
								
								if (op == LoginTicket.PendingOperation.ONEMORE) {
									lta.oneMoreUse();
									int one = lta.getTicketParams().getNumberOfUse();
									probe.put("tk_cmd", "onemoreuse");
									probe.put("tk_use", Integer.toString(one));
									_log.debug("| One more use - Now: {}", one);
									store.updateTicket(lta);
								}
								else if (op == LoginTicket.PendingOperation.INVALIDATE) {
									probe.put("tk_cmd", "invalidate");
									_log.debug("| Invalidating ticket");
									store.invalidateTicket(lta);
								}
							}
							catch (Exception e) {
								_log.error("Could not perform pending operation", e);
								probe.setFailure(e);
							}
							finally {
								probe.endEvent();
							}
						}
					}
					finally {
						// important: close the context !
						_log.trace("ticket assertion context shutdown");
						try {
							ctx.shutdown();
						}
						catch (Exception e) {
							// ignore
						}
					}
				}
			}
		}
		else {
			_log.debug("type=LoginTicket {} - No action", assertion.getKey());
		}
	}
    
	public void attributeAdded(HttpSessionBindingEvent bind) {
		// nothing to do when an attribute is added
	}

	public void attributeRemoved(HttpSessionBindingEvent bind) {
		assertionAttributeCheck("attributeRemoved", bind);
	}

	public void attributeReplaced(HttpSessionBindingEvent bind) {
		assertionAttributeCheck("attributeReplaced", bind);
	}
}
