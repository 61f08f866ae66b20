/*
 * Finishes a ticket's pending operation when its assertion leaves a session during logout. When
 * the LT_ASSERTION attribute is removed or replaced, the value that left is examined, and only a
 * LoginTicketWithPendingOperation with a pending operation triggers work. The call stack is then
 * scanned for a known logout method; if one is found, the ticket store either counts one more use
 * or invalidates the ticket, and the step is recorded as a ProbeBeginEnd event. Whenever such a
 * ticket carries a frame context, that context is shut down afterwards, whether or not a logout
 * was found.
 */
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

/**
 * Listen to session attribute events when a ticket is
 * present in session in order to track when the ticket assertion is removed or replaced,
 * even when there is no servlet to inform. On logout, the pending operation
 * of the ticket (one more use or invalidation) is performed.
 *
 */
public class LoginTicketListener implements HttpSessionAttributeListener {
	
	/**
	 * Each alternative is a full class name plus method name; String.matches must match the whole
	 * "class.method" string, and the unescaped dots also match any character.
	 */
	private static final String LOGOUT_REGEX ="com.matrixone.vplm.corecommands.LogoutProcessor.executeLogout|com.matrixone.servlet.FrameworkServlet.doLogout|com.lanvebex.plmsecurity.ticket.servlet.LoginTicketAuthenticationFilter.doLogout";
	
	Logger _log = Logger.getLogger(LoginTicketListener.class);
	
	private void assertionAttributeCheck(String methodName, HttpSessionBindingEvent event) {

		if(event==null) return;
		final HttpSession session = event.getSession();
		if(session==null) return;
		final String attrName = event.getName();
		// detect login ticket assertion attribute related events
		if(!LoginTicketConstants.LT_ASSERTION.equals(attrName)) return;
		
		// probably a session assertion ejected from session
		
		if (_log.isDebugEnabled()){
			_log.debug("{}({},{})", new Object[]{methodName, session.getId(), attrName});
			if(_log.isTraceEnabled()) {
				_log.trace("=== Call stack ===");
				PLMJSLUtil.printEntryPoint();
			}
		}
		
		Object value = null;
		try {
			// For removed and replaced events getValue returns the value that left the session;
			// anything that is not a LoginTicket fails the cast and ends processing with an error
			// log.
			value = (LoginTicket)event.getValue();
		}
		catch (Exception e) {
			_log.error("Invalid login ticket object",e);
			return;
		}
		
		if(value==null) {
			// unknown object
			_log.error("LoginTicket assertion is null");
		 }
		else if (value instanceof LoginTicketWithPendingOperation){
			
			LoginTicket.PendingOperation pendingop = ((LoginTicket)value).getPendingOperation();
			_log.debug("type=LoginTicketAssertion: {} / pending operation = {}", new Object[]{((LoginTicket)value).getKey(),pendingop});
			
			if(((LoginTicket)value).hasPendingOperation()) {
				
				boolean logoutCall = false;
				
				// A fresh Throwable captures the current stack so the loop can tell whether this
				// removal happens inside one of the logout methods.
				StackTraceElement[] stElement = new Throwable().getStackTrace();
				
				//Search regex inside StackTraceElement
	            for(int i = 0; i < stElement.length && !logoutCall; i++){
	            	
	            	StackTraceElement sE = stElement[i];
	            	
	            	String sCallPath = sE.getClassName() + '.'+sE.getMethodName();
	            	
	            	//Search logout regex.
	            	if(sCallPath.matches(LOGOUT_REGEX)) {
	            		logoutCall = true;
	            	}
	            	
	            }				
				_log.trace("logout call stack : {}", new Object[]{Boolean.valueOf(logoutCall)});

				// When present, this context is shut down in the finally below even if no logout
				// was found and the pending operation is left undone.
				Context ctx = ((LoginTicketWithPendingOperation)value).getFrameContext();
				if (ctx != null) {
					try {

						// Only perform the pending operation on the ticket in case of logout operation.
						if(logoutCall) {

							ProbeBeginEnd p = new ProbeBeginEnd(null,this, _log, _log);
							p.beginEvent();
							p.setSessionId(session.getId());
							_log.trace("performing pending operation {}", new Object[]{pendingop});
							try {
								final LoginTicketStore store = LoginTicketStore.getStore(ctx, (LoginTicketWithPendingOperation)value);
								p.put("tk", ((LoginTicketWithPendingOperation)value).getToken());
								p.put("tkid", ((LoginTicketWithPendingOperation)value).getKey());
								if(pendingop==LoginTicket.PendingOperation.ONEMORE) {
									((LoginTicketWithPendingOperation)value).oneMoreUse();
									// The count is read after oneMoreUse so the probe and log show
									// the updated number of uses, and the store is updated with
									// that new state.
									final int oneMoreUseCount = ((LoginTicketWithPendingOperation)value).getTicketParams().getNumberOfUse();
									p.put("tk_cmd", "onemoreuse");
									p.put("tk_use",Integer.toString(oneMoreUseCount));
									_log.debug("| One more use - Now: {}", new Object[]{Integer.valueOf(oneMoreUseCount)});
									store.updateTicket((LoginTicketWithPendingOperation)value);
								}
								else if (pendingop==LoginTicket.PendingOperation.INVALIDATE) {
									p.put("tk_cmd", "invalidate");
									_log.debug("| Invalidating ticket");
									//invalidate ticket
									store.invalidateTicket((LoginTicketWithPendingOperation)value);
								}
							} catch (Exception e) {
								_log.error("Could not perform pending operation",e);
								// Store failures are logged and recorded on the probe but not
								// rethrown, so attribute removal carries on and the context is
								// still shut down.
								p.setFailure(e);
							}
							finally {
								p.endEvent();
							}

						}
					}
					finally {
						// shutdown frame context if any
						_log.trace("ticket assertion context shutdown");
						try {
							ctx.shutdown();
						}
						catch (Exception ignored) {}
					}
				}
			}
		}
		else {
			_log.debug("type=LoginTicket {} - No action", new Object[]{((LoginTicket)value).getKey()});
		}
	}

	/**
	 * Adding an assertion needs no work; only its removal or replacement can finish a pending
	 * operation.
	 */
	@Override
	public void attributeAdded(HttpSessionBindingEvent event) {
		// no op
	}

	@Override
	public void attributeRemoved(HttpSessionBindingEvent event) {
		assertionAttributeCheck("attributeRemoved", event);
	}

	@Override
	public void attributeReplaced(HttpSessionBindingEvent event) {
		assertionAttributeCheck("attributeReplaced", event);		
	}
}
