package com.lanvebex.plmsecurity.login;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.ProbeBeginEnd;
import com.lanvebex.vplmsecurity.PLMSecurityLogin;
import com.lanvebex.vplmsecurity.PLMSecurityManager;
import com.lanvebex.vplmsecurity.PLMSecurityToken;
import com.lanvebex.vplmsecurity.model.PLMPosContext;
import com.lanvebex.vplmsecurity.util.PLMUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.jsystem.util.Base64Utils;
import com.matrixone.servlet.Framework;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.MDC;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Runs an IConnectedCallable with a connected Context, either in the existing authenticated
 * session or in a new one, and maps failures to HTTP statuses and error headers.
 */
public class LoginService implements ILoginServiceConstants {
	
	// Logging related constants
    private final static XLogger I3DXMONITORINGLOGGER = 
    	XLoggerFactory.getXLogger("i3DXMonitoringServer"); 
    private final static String USER_KEY = "userName";
    private final static String ROLE_KEY = "role";
    private final static String FRAMECONTEXTID_KEY = "frameContextId";
    private final static String TENANT_KEY = "tenant";
    private final static String UPDATE          = "UPDATE";
    
    protected final static Logger _log = Logger.getLogger(LoginService.class);
    
    private final String _host;
	private ILoginServiceListener _listener;
    
    public LoginService(String host) {
        // A null host becomes "", which is the value later passed to new Context.
        _host = host != null ? host : "";
        _listener = null;
    }

    /**
     * Sets the listener
     * @param listener LoginServiceListener
     */
    protected void setListener(final ILoginServiceListener listener)
    {
    	// The listener is only called on the internal-authentication path, after connect() and
    	// before the Context is stored in the session.
    	_listener = listener;
    }
    
    /**
     * 
     * @param statusCode HTTP response status code.
     * @param exc Exception whose message is reported.
     * @throws IOException In case of output exception
     */
    public void sendError(final Logger log, final HttpServletResponse response, final int statusCode, final Throwable exc) throws IOException {
        // Writes the error headers, sends the error when a status is given, and logs it.
        final String msg = exc.getMessage();
        final Throwable cause = exc.getCause();
        // The cause's message is reported separately only when the cause is a different object
        // from the exception itself.
        if (cause != null && cause != exc) {
            final String msgCause = cause.getMessage();
            if (msgCause != null) {
                // Header values are cut to at most 1024 characters, so a 3000-character message
                // keeps its first 1024.
                response.setHeader(LT_RESP_ERROR_CAUSE_HEADER, msgCause.substring(0, Math.min(msgCause.length(), 1024))); 
            }
        }
        if (msg != null) {
            response.setHeader(LT_RESP_ERROR_HEADER, msg.substring(0, Math.min(msg.length(), 1024)));
        }
        // A status of 0 leaves the response status as it is. Only the headers and the log entry
        // are written.
        if (statusCode > 0) {
            response.sendError(statusCode, msg);
        }
        if (log != null) {
            if (statusCode == 0) {
                log.error("raise error: {}", msg);
            } else {
                log.error("raise error({}): {}", statusCode, msg);
            }
        }
    }
    
	/**
	 * Monitoring
	 * @param context
	 * @throws Exception
	 */
    private void monitorContext(final Context context) throws Exception {
        // The MDC keys must be in place before the UPDATE event so the monitoring logger records
        // this user, role and tenant.
        MDC.put(FRAMECONTEXTID_KEY, context.getSession().getSessionId());
        MDC.put(USER_KEY, context.getUser());
        MDC.put(ROLE_KEY, context.getRole());
        MDC.put(TENANT_KEY, context.getTenant());
        
	    I3DXMONITORINGLOGGER.debug(UPDATE);
    }

    /** the monitoring keys are removed at the end of the run: the pooled thread serves other users next */
    private void unmonitorContext() {
        MDC.remove(FRAMECONTEXTID_KEY);
        MDC.remove(USER_KEY);
        MDC.remove(ROLE_KEY);
        MDC.remove(TENANT_KEY);
    }
	
    // helper
    private void assertValidArguments(final ProbeBeginEnd probe, final IConnectedCallable callable, final Object ... args) throws Exception {
        // assert valid arguments
        if (callable == null) {
        	final IllegalArgumentException exc = new IllegalArgumentException("Required Callable service is null");
            // The probe records a null callable before the exception leaves.
            probe.put("callable", null);
            throw exc;
        }
        final String callableName = callable.getName();
        // When the callable has no name, or an empty one, its simple class name is recorded
        // instead.
        probe.put("callable", (callableName != null && callableName.length() != 0 ? callableName : callable.getClass().getSimpleName()));
        if (args != null && args.length > 0) {
        	// Arguments are recorded as text, e.g. "{#0=abc,#1=null,#2=42}".
        	final StringBuilder s = new StringBuilder("{");
        	for (int i = 0; i < args.length; ++i) {
        		final Object arg = args[i];
        		if (i > 0) { s.append(','); }
        		s.append('#').append(i).append('=');
        		if (arg == null) {
        			s.append("null");
        		} else {
        			if (arg instanceof String) {
        				s.append((String)arg);
        			} else {
        				s.append(arg.toString());
        			}
        		}
        	}
        	s.append('}');
            probe.put("args", s.toString());
        }
    }
    
    private static String getParameterFromRequest(String name, HttpServletRequest request) {
    	// A request parameter takes precedence. A header named HEADER_PREFIX plus the name is only
    	// consulted when the parameter is absent.
    	String value = request.getParameter(name);
    	if (value == null) {
    		final String headerName = HEADER_PREFIX + name;
        	value = request.getHeader(headerName);
    	}
    	return value;
    }

    private static class InternalAuthenticationCredentials {
    	public String _user;
    	public String _password;
    }
    
    /**
     * Every failure here is wrapped as an authentication exception, which means 401, plus a BASIC
     * challenge in runInNewAuthenticatedSession.
     */
    private InternalAuthenticationCredentials getInternalCredentialsFromRequest(HttpServletRequest request) throws LoginService.LoginServiceException {
    	InternalAuthenticationCredentials internalCredentials = new InternalAuthenticationCredentials();
    	try {
            String header = request.getHeader(AUTHORIZATION_HEADER);
            if (header == null) {
            	throw new IllegalArgumentException(ERR_MissingCredentials);
            }
            final int idx = header.indexOf(" ");
            // Rejects a header with no space and a header that starts with a space.
            if (idx <= 0) {
            	throw new IllegalArgumentException("Cannot determine Authorization type");
            }
            final String authType = header.substring(0, idx);
            if (!AUTHORIZATION_TYPE_BASIC.equalsIgnoreCase(authType)) {
                throw new IllegalArgumentException(ERR_UnsupportedAuthType);
            }
            // authType equals the BASIC constant ignoring case, so idx equals that constant's
            // length, and this skips the type and one space.
            final String authValue = header.substring(AUTHORIZATION_TYPE_BASIC.length() + 1); // removing "BASIC "
            if (authValue == null || authValue.length() == 0) {
                throw new IllegalArgumentException(ERR_MissingBASICAuthValue);
            }
            String value = null;
            // Any decoding failure is turned into the "unexpected BASIC value" error.
            try {
                final byte[] authValueBytes = Base64Utils.decode(authValue);
                value = new String(authValueBytes);
            } catch (Exception exc) { 
                value = null;
            }
            if (value == null) {
                throw new IllegalArgumentException(ERR_UnexpectedBASICAuthValue);
            }
            // user and password are separated by the first ':' sign
            final int userPasswordSeparatorIdx = value.indexOf(':');
            if (userPasswordSeparatorIdx < 0) {
                throw new IllegalArgumentException(ERR_InvalidBASICAuthValue);
            }
            // Only the first ':' splits, so the password may contain ':' and either part may be
            // empty. "bob:a:b" gives user "bob" and password "a:b".
            internalCredentials._user = value.substring(0, userPasswordSeparatorIdx);
            internalCredentials._password = value.substring(userPasswordSeparatorIdx + 1);
    	} catch (Exception excCred) {
    		throw new LoginServiceAuthenticationException(excCred);
    	}
    	return internalCredentials;
    }
    
    /**
     * Perform an authenticated and connected run of the passed callable.
     * The HttpSession must exist and must be authenticated, otherwise an exception is thrown.
     * If the frame Context has no role yet, the security context strategies of the request
     * are applied before the run. The frame Context is shut down afterwards.
     * 
     * @param request The HttpServletRequest
     * @param response The HttpServletResponse
     * @param callable The callable that will receive the connected Context
     * @param args arguments passed to callable
     * @throws Exception the root cause if the authentication or the callable failed
     */
    public void runAsAlreadyAuthenticated(final HttpServletRequest request, final HttpServletResponse response, final IConnectedCallable callable, final Object ... args) throws Exception { 
        // context is declared outside the try so the finally block can shut it down, even after a
        // failure.
        final ProbeBeginEnd probe = new ProbeBeginEnd("runAlreadyAuth", this, _log, _log);
        probe.beginEvent(request);
        Context context = null;
        try {
            // assert valid arguments
            probe.setRequestInfos(request);
            assertValidArguments(probe, callable, args);
            // assert existing Session
            HttpSession session = request.getSession(false);
            if (session == null) {
            	throw new LoginServiceInternalServerException(new IllegalStateException(ERR_ShouldHaveSession));
            }
            probe.setSessionId(session.getId());
            // check that will be already authenticated
            if (!Framework.isLoggedIn(request)) {
            	throw new LoginServiceAuthenticationException(new IllegalStateException(ERR_ShouldBeAuthenticated));
            }

            // assert existing Context
            try {
            	context = Framework.getFrameContext(request);
            } catch (Exception _e) {
            	throw new LoginServiceInternalServerException(new IllegalStateException("Could not retrieve Context", _e));
            }
            probe.setContext(context);
            // These are set again by RequestStrategies.apply when strategies run.
            context.setApplication("VPLM");
            context.setVault("vplm");
            
            // security context strategies are only applied when no role is set yet
            final String roleInAppServer = context.getRole();
            // RequestStrategies is only built in this branch. A missing security-context parameter
            // therefore only fails (400) when the context has no role yet.
            if (roleInAppServer == null || roleInAppServer.length() == 0) {
            	monitorContext(context);
                
                RequestStrategies strategies = new RequestStrategies(request);
                strategies.apply(context);
                // security context switch, test the new security context
                probe.setContext(context);
            }
            _log.debug("begin of service:");
        	try {
        		callable.run(request, response, context, args);
        	} catch (Exception callableExc) {
                // Wrapping marks the failure as the callable's own, so it gets status 0 below.
                throw new LoginServiceCallableException(callableExc);
        	}
            _log.debug("end of service.");
            
        } catch (LoginServiceException serviceExc) {
            final Exception exc = serviceExc.getRootCause();
            probe.setFailure(exc);
            final int status;
            // A callable failure leaves the response status to the callable. Only the error
            // headers are added, and the root cause is rethrown.
            if (serviceExc instanceof LoginServiceCallableException) {
                sendError(_log, response, 0, exc);
                throw exc;
            }
            // else has not been processed explicitly by the callable, implicit handling of generic error
            status = serviceExc.getStatusCode();
            _log.error("raised exception (status code=" + status + ")", exc);
            final int finalStatus;
            // With no code on the exception, a non-200 status already on the response is kept.
            // Otherwise 500 is sent.
            if (status == 0) {
            	final int responseStatus = response.getStatus();
            	if (responseStatus >= 100 && responseStatus != HttpServletResponse.SC_OK) { // 200 is default value, cannot be reliable in such case 
            		finalStatus = 0;
            		_log.debug("status code {} was set by callable", response.getStatus());
            	} else {
            		finalStatus = HTTP_INTERNAL_SERVER_ERROR;
            		_log.debug("no status code was set by callable - set INTERNAL_SERVER_ERROR");
            	}
            } else {
            	finalStatus = status;
            }
            sendError(_log, response, finalStatus, exc);
            throw exc;
        } catch (Exception exc) {
            probe.setFailure(exc);
            throw exc;
        } finally {
            // Shutdown errors are swallowed so they cannot replace the exception already
            // propagating from the try block.
            unmonitorContext();
            probe.endEvent();
            if (context != null) {
            	try { context.shutdown(); } catch (Exception _e) { }
            }
        }
    }

    /**
     * Perform an authenticated and connected run of the passed callable in a new session,
     * invalidating the session at the end of the run.
     * 
     * @param request The HttpServletRequest
     * @param response The HttpServletResponse
     * @param callable The callable that will receive the connected Context
     * @param args arguments passed to callable
     * @throws Exception the root cause if the authentication or the callable failed
     */
    public void runInNewAuthenticatedSession(final HttpServletRequest request, final HttpServletResponse response, final IConnectedCallable callable, final Object ... args) throws Exception {
        // The created session is invalidated at the end of the run by default.
        this.runInNewAuthenticatedSession(request, response, true, callable, args);
    }
    	
    /**
     * Perform an authenticated and connected run of the passed callable in a new session.
     * Fails if the existing session already holds a main Context.
     * In external authentication mode the request must already be logged in, otherwise the
     * M1 Context is connected with the BASIC credentials of the request.
     * The security context strategies of the request are applied before the run.
     * 
     * @param request The HttpServletRequest
     * @param response The HttpServletResponse
     * @param invalidateSession Should the created session be invalidated at the end of the run ?
     * @param callable The callable that will receive the connected Context
     * @param args arguments passed to callable
     * @throws Exception the root cause if the authentication or the callable failed
     */
    public void runInNewAuthenticatedSession(final HttpServletRequest request, final HttpServletResponse response, final boolean invalidateSession, final IConnectedCallable callable, final Object ... args) throws Exception {
        final ProbeBeginEnd probe = new ProbeBeginEnd("runNewSession", this, _log, _log);
        probe.beginEvent(request);
        Context context = null;
        HttpSession session = null;
        try {
            // assert valid arguments
            probe.setRequestInfos(request);
            assertValidArguments(probe, callable, args);
            // Built first, so a missing security-context parameter fails with 400 before any
            // session is created.
            final RequestStrategies strategies = new RequestStrategies(request);
            // assert existing Session
            session = request.getSession(false);
            if (session != null) {
            	_log.debug("Session was already existing");
            	try {
            		// Any failure to read a main Context counts as having none.
            		context = Framework.getMainContext(request);
            	} catch (Exception _e) {
            		context = null;
            	}
            	if (context != null) {
            		context = null;
                    throw new LoginServiceBadRequestException(new IllegalStateException(ERR_ShouldNotBeAuthenticated)); 
            	}
            } else {
            	_log.debug("Creating a new Session");
                session = request.getSession(true);
                if (session == null) {
                	throw new LoginServiceInternalServerException(new IllegalStateException("Could not create session"));
                }
            }
            // Both an existing unauthenticated session and a new one get this marker.
            // invalidateNewSession only invalidates sessions that carry it.
            session.setAttribute("mustInvalidateSession", Boolean.TRUE);
            probe.setSessionId(session.getId());

            Context mainContext = null;
            // In external mode the request must already be logged in (403 otherwise), and the
            // existing main Context is used.
            if (PLMSecurityLogin.isExternalAuthenticationMode()) {
                // SSO check
                if (!Framework.isLoggedIn(request)) {
                	throw new LoginServiceForbiddenException(new IllegalStateException("Authentication failed -> Forbidden"));
                }
                try {
                	mainContext = Framework.getMainContext(request);
                } catch (Exception _e) {
                	throw new LoginServiceInternalServerException(new IllegalStateException("Could not retrieve Context", _e));
                }
                if (mainContext == null) {
                	throw new LoginServiceInternalServerException(new IllegalStateException("Could not retrieve main Context"));
                }
            } else {
            	// internal authentication with the BASIC credentials of the request
            	final InternalAuthenticationCredentials internalCredentials = getInternalCredentialsFromRequest(request);
    			try {
    				// The M1 Context is tied to the servlet session id. Any failure in connect,
    				// the listener or setContext is reported as 403.
    				mainContext = new Context(_host);
    				mainContext.setUser(internalCredentials._user);
    				mainContext.setPassword(internalCredentials._password);
    				mainContext.setSessionId(session.getId());
    				mainContext.connect();
        			if (_listener != null) { _listener.onCreateM1Session(mainContext, session); }
    				Framework.setContext(session, mainContext);
    			} catch (Exception _e) {
    				mainContext = null;
                	throw new LoginServiceForbiddenException(new IllegalArgumentException(ERR_InternalAuthenticationFailed, _e));
    			}
            }

            // Monitoring starts only once a main Context is available.
            monitorContext(mainContext);
            
            // A security context that is missing, not assigned or ambiguous fails here, before the
            // callable runs.
            strategies.apply(mainContext);
            probe.put("auth", "ok");
            // security context switch, test the new security context
            probe.setContext(mainContext);

            // if connected, then can execute the runnable
            _log.debug("begin of service:");
        	try {
        		callable.run(request, response, mainContext, args);
        	} catch (Exception callableExc) {
                throw new LoginServiceCallableException(callableExc);
        	}
            _log.debug("end of service.");
            
        } catch (LoginServiceException serviceExc) {
            final Exception exc = serviceExc.getRootCause();
            probe.setFailure(exc);
            final int status;
            if (serviceExc instanceof LoginServiceCallableException) {
                sendError(_log, response, 0, exc);
                throw exc;
            }
            // else has not been processed explicitly by the callable, implicit handling of generic error
            status = serviceExc.getStatusCode();
            final int finalStatus;
            if (status == 0) {
            	final int responseStatus = response.getStatus();
            	if (responseStatus >= 100 && responseStatus != HttpServletResponse.SC_OK) { // 200 is default value, cannot be reliable in such case 
            		finalStatus = 0;
            		_log.debug("status code {} was set by callable", response.getStatus());
            	} else {
            		finalStatus = HTTP_INTERNAL_SERVER_ERROR;
            		_log.debug("no status code was set by callable - set INTERNAL_SERVER_ERROR");
            	}
            } else {
            	finalStatus = status;
            }
            // Only credential failures get the BASIC challenge, so the client can retry with
            // credentials.
            if (serviceExc instanceof LoginServiceAuthenticationException) {
                response.setHeader("WWW-Authenticate", "BASIC realm=\"runInNewAuthenticatedSession\"");
            }
            sendError(_log, response, finalStatus, exc);
            throw exc;
        } catch (Exception exc) {
            probe.setFailure(exc);
            // Unlike runAsAlreadyAuthenticated, unexpected failures are answered with 500 here.
            sendError(_log, response, HTTP_INTERNAL_SERVER_ERROR, exc);
            throw exc;
        } finally {
        	// This runs in finally so the session is also cleaned up after failures. It shuts down
        	// the session's main Context as well.
        	if (invalidateSession) {
	            invalidateNewSession(request, response);
        	}
            unmonitorContext();
            probe.endEvent();
        }
    }

    /**
     * Shuts down the session's main Context, then invalidates the session only if it carries the
     * mustInvalidateSession marker. Without a session it does nothing.
     */
    public void invalidateNewSession(final HttpServletRequest request, final HttpServletResponse response) { 
        final ProbeBeginEnd probe = new ProbeBeginEnd("invalidateNewSession", this, _log, _log);
        probe.beginEvent(request);
        Context context = null;
        try {
            // assert valid arguments
            probe.setRequestInfos(request);
            // get existing Session
            HttpSession session = request.getSession(false);
            if (session == null) {
                return;
            }
            probe.setSessionId(session.getId());
            // get Context
            try {
            	context = Framework.getMainContext(request);
                if (context != null) {
                    probe.setContext(context);
                    _log.debug("shutdown context");
                    context.shutdown();
                    probe.put("shutdown", "ok");
                    context = null;
                }
            } catch (Exception _e) {
                context = null;
            }
            // postprocessing : invalidate working session if marker found
            if (session.getAttribute("mustInvalidateSession") != null) {
                _log.debug("invalidate session");
                session.invalidate();
                probe.put("invalidate", "ok");
                session = null;
            }
        } finally {
            probe.endEvent();
        }
    }
    
    /**
     * Carries an HTTP status and a root cause but no message. The root cause is what gets reported
     * and rethrown.
     */
    private static class LoginServiceException extends Exception {

        private int _statusCode;
        private Exception _rootCause;
        
        public LoginServiceException(final int statusCode, final Exception rootCause) {
            super();
            _statusCode = statusCode;
            _rootCause = rootCause;
        }
        
        public int getStatusCode() {
            return _statusCode;
        }
        
        public Exception getRootCause() {
            return _rootCause;
        }
    }

    private static class LoginServiceInternalServerException extends LoginServiceException {

        public LoginServiceInternalServerException(final Exception rootCause) {
            super(HTTP_INTERNAL_SERVER_ERROR, rootCause);
        }
        
        public LoginServiceInternalServerException(final int statusCode, final Exception rootCause) {
            super(statusCode, rootCause);
        }
    }

    private static class LoginServiceCallableException extends LoginServiceException {

        public LoginServiceCallableException(final Exception rootCause) {
            // Status 0 means the callable decides the response status.
            super(0, rootCause);
        }
    }

    private static class LoginServiceBadRequestException extends LoginServiceException {

        public LoginServiceBadRequestException(final Exception rootCause) {
            super(HTTP_BAD_REQUEST, rootCause);
        }
    }

    private static class LoginServiceAuthenticationException extends LoginServiceException {

        public LoginServiceAuthenticationException(final Exception rootCause) {
            super(HTTP_UNAUTHORIZED, rootCause);
        }
    }

    private static class LoginServiceForbiddenException extends LoginServiceException {

        public LoginServiceForbiddenException(final Exception rootCause) {
            super(HTTP_FORBIDDEN, rootCause);
        }
    }

    /**
     * "preferred" and "computed" are matched ignoring case. Any other value is treated as a
     * defined security context.
     */
    private static class RequestStrategies {
        
        private SecurityContextStrategy _secCtxStrategy;
        private final String _location;
        
        public RequestStrategies(final HttpServletRequest request) throws LoginServiceException {
        	final String secCtx = getParameterFromRequest(SEC_CTX_PARAM, request);
        	if (secCtx == null || secCtx.isEmpty()) {
        		throw new LoginServiceBadRequestException(new IllegalArgumentException(ERR_MissingSecurityContext));
        	}
        	
            if (secCtx.toLowerCase().equals("preferred")) {
                _secCtxStrategy = new PreferredSecurityContextStrategy();
            } else if (secCtx.toLowerCase().equals("computed")) {
                _secCtxStrategy = new ComputedSecurityContextStrategy();
            } else {
                _secCtxStrategy = new DefinedSecurityContextStrategy(secCtx);
            }
            
        	String location = getParameterFromRequest(SEC_LOC_PARAM, request);
            // An empty location is kept as null.
            _location = (location == null || location.isEmpty() ? null : location);
        }
        
        /**
         * Order matters: the strategy chooses and validates the context, the token is set, the
         * application and vault are set, and only then is the Context checked.
         */
        public void apply(final Context m1Ctx) throws Exception {
            final PLMSecurityManager nlsMgr = new PLMSecurityManager(m1Ctx);
            _secCtxStrategy.apply(nlsMgr);

            String secCtx = _secCtxStrategy.getSecurityContext();
            /* since we extract Sec Loc even with Preferred Sec Ctx we log it
             * logging done prior setting token
             */
            if (_location != null) {
                _log.debug("applying security location: {}", _location);
            }
            // The location may be null.
            final PLMSecurityToken secToken = new PLMSecurityToken(m1Ctx.getUser(), secCtx, _location);
            _log.debug("applying security token: {}", secToken.toString());
            nlsMgr.setSecurityToken(secToken.toString());
            m1Ctx.setApplication("VPLM");
            m1Ctx.setVault("vplm");
            if (!m1Ctx.checkContext()) {
            	throw new LoginServiceInternalServerException(new IllegalStateException("Checking Context failed"));
            }
        }

    }
    
    /**
     * A strategy sets _secCtx, and the base apply then requires it to be one of the user's
     * assigned contexts.
     */
    private static abstract class SecurityContextStrategy {
        
        protected String _secCtx;

        public void apply(final PLMSecurityManager nlsMgr) throws Exception {
            // available security contexts
            boolean bFound = false;
            // Stops at the first match. A null _secCtx never matches, so it ends in 500.
            for (final Iterator iterSc = nlsMgr.getSecurityContextIds().iterator(); iterSc.hasNext() && !bFound;) {
                final String sCurrentSC = (String) iterSc.next();
                if (sCurrentSC != null && sCurrentSC.equals(_secCtx)) {
                    bFound = true;
                }
            }
            // throw an error if provided SC was not assigned to user
            if (!bFound) {
                _log.error("security context [{}] is not assigned to user [{}]", _secCtx, nlsMgr.getCurrentUserId());
                throw new LoginServiceInternalServerException(new IllegalStateException(ERR_SecurityContextNotAssigned));
            }
            _log.debug("applying security context: {}", _secCtx);
        }
        
        public String getSecurityContext() {
            return _secCtx;
        }
        
    }

    private static class PreferredSecurityContextStrategy extends SecurityContextStrategy {
        
        @Override
        public void apply(final PLMSecurityManager nlsMgr) throws Exception {
            _secCtx = nlsMgr.getPreferredSecurityContext();
            _log.debug("preferred security context strategy: {}", _secCtx);
            // With no preferred context it fails before the assignment check.
            if (_secCtx == null || _secCtx.isEmpty()) {
            	_log.error("user [{}] has no preferred security context", nlsMgr.getCurrentUserId());
            	throw new LoginServiceInternalServerException(new IllegalStateException(ERR_NoPreferredSecurityContext));
            }
            
            super.apply(nlsMgr);
        }
                
    }
    
    private static class ComputedSecurityContextStrategy extends SecurityContextStrategy {
        
        @Override
        public void apply(final PLMSecurityManager nlsMgr) throws Exception {
            _secCtx = computeSecurityContext(nlsMgr);
            _log.debug("computed security context strategy: {}", _secCtx);
            super.apply(nlsMgr);
        }
        
        /*
         *	- user is associated with only 1 security context
         *		=> no need to set dynamically the security context
         *
         *	- user is associated with many security contexts :
         *		* if the applicative administrator is associated with a single one and ADMIN role
         *			=> apply this context
         *		* else if a multi-context is currently configured
         *			=> apply first one
         *		* else
         *			=> throw exception
         */
        private String computeSecurityContext(final PLMSecurityManager nlsMgr) throws Exception {
            // Zero contexts gives 403, exactly one is returned directly, and several contexts go
            // through the role and Team checks below.
            _log.debug("computing security context...");
            StringList slSC = nlsMgr.getSecurityContextIds();
            
            if (_log.isActive()) {
                _log.debug("number of SC: " + slSC.size());
                for (int i = 0; i < slSC.size(); ++i) {
                    _log.debug("    SC[" + i + "] = " + (String)slSC.get(i));
                } 
            }
            if (slSC.size() == 0) { 
                _log.debug("... case 1: no security context assigned - throwing exception");
                throw new LoginServiceInternalServerException(HTTP_FORBIDDEN, new IllegalStateException(ERR_NoSecurityContextAssigned));
            } 
            else if (slSC.size() == 1) {
                _log.debug("... case 2: 1 security context assigned - setting it automatically");
                return (String)slSC.get(0);
            }

            // many security contexts : need to list them
            PLMPosContext securityContext = null;
            int nbSC_teamSolution = 0;
            int nbSC_notAdminOrOwner = 0;

            // for the contextual rule :  1 sc = admin ou owner + 1 autre SC
            String firstAdminOwnerNLSSCid = "";
            String firstAdminOwnerProjectId="";
            boolean containsAdminContex = false;
            boolean containsTeamContext = false;
            for (int iSC = 0; iSC<slSC.size(); iSC++) {
                String sSecurityContextId = (String)slSC.get(iSC);
                securityContext = new PLMPosContext(nlsMgr.getM1Context(), sSecurityContextId);	
                final String role = securityContext.getRole().getM1Id();
                // Contexts with these three roles are only flagged. The others are counted, and
                // the first of them is remembered with its project.
                if ("VPLMAdmin".equals(role) ||
                    "VPLMProjectAdministrator".equals(role)  ||
                    "3DSRestrictedOwner".equals(role) ) {
                    // admin and owner contexts are not counted among the other contexts
                    containsAdminContex=true;
                } else {
                    ++nbSC_notAdminOrOwner;
                    if (nbSC_notAdminOrOwner == 1) {
                        firstAdminOwnerNLSSCid = securityContext.getM1Id();
                        firstAdminOwnerProjectId = securityContext.getProject().getM1Id();
                    }
                }
                
                // check whether the project of this context belongs to the Team solution
                final String sSolutionProject = securityContext.getProject().getM1Id();
                // Runs one query per assigned context, admin ones included. Only an exact "Team"
                // reply counts.
                final String sQuery = "print role $1 select $2 dump $3";
                final String sReplies = MqlUtil.mqlCommand(nlsMgr.getM1Context(), sQuery, 
                    new String[] { sSolutionProject, "property[SOLUTION].value", "|" });
                if (null != sReplies) {
                    if ("Team".equals(sReplies)) {
                        ++nbSC_teamSolution;
                        containsTeamContext = true;
                    }
                }
            }
            // à ce stade :
            // 		- nbSC_notAdminOrOwner indique le nombre de SC qui ne sont pas des contextes d'administration ou d'ownership
            //
            // on analyse les cas :
            //	- s'il a un contexte admin/owner&&1contexte autre ET maintenant s'il a le statut Team Solution : on positionne le Security Context correspondant à la 1ère et seule SC non admin/owner dans ce cas

            if(containsTeamContext && containsAdminContex && (nbSC_notAdminOrOwner==1)){

                // Case 3 needs a Team context, an admin or owner context and exactly one other
                // context. That other context is returned when a VPLMAdmin context exists, or when
                // an admin or owner context shares its project. Otherwise cases 4 to 6 apply.
                for (final Iterator iterSc = slSC.iterator(); iterSc.hasNext();) {
                    final String sCurrentSC = (String) iterSc.next();
                    securityContext = new PLMPosContext(nlsMgr.getM1Context(), sCurrentSC);
                    final String sCurrentRoleId = securityContext.getRole().getM1Id();
                    final String sCurrentProjectId = securityContext.getProject().getM1Id();

                    if("VPLMAdmin".equals(sCurrentRoleId) || 
                      (sCurrentProjectId.equals(firstAdminOwnerProjectId) && 
                      	("VPLMProjectAdministrator".equals(sCurrentRoleId) || 
                      	 "3DSRestrictedOwner".equals(sCurrentRoleId))))
                    {
                        _log.debug("... case 3: 1 non-admin/owner SC assigned - settting it automatically");
                        return firstAdminOwnerNLSSCid;
                    }
                }

            }

            // 	- si possède au moins 1 SC statut team, et possède plusieurs contextes non admin/owner :
            // 		=> masque multi-contextes possible ? autorise et prend la 1ère SC
            // 		=> multi-contextes non autorise ? erreur
            if (nbSC_teamSolution != 0) {	
                // Reached when at least one context is a Team one.
                boolean multiContext = false;
                String strQuery = "print expression $1 select value dump $2";
                String strReplies = MqlUtil.mqlCommand(nlsMgr.getM1Context(), strQuery,
                    new String[] { "MultiContextualPrivateReadAccess", "|" });
                strReplies = strReplies.trim();
                if (strReplies.equals("true")) {
                    multiContext = true;
                } else {
                    multiContext = false;
                }
                // A non-empty system property overrides the expression. Any value other than
                // "false" enables it, so "no" also gives true.
                String sSystemProperty = System.getProperty("LoginServiceTest_MultiContextualPrivateReadAccess");
                if ((sSystemProperty != null) && (sSystemProperty.length() > 0)) {
                    multiContext = !("false".equals(sSystemProperty));
                }
                if (multiContext) {
                    _log.debug("... case 4: multiple non-admin:owner SC assigned & cross-read active - setting first one automatically");
                    // Returns the first assigned context, whatever its role.
                    return (String)slSC.get(0);
                } else {
                    _log.debug("... case 5: multiple non-admin:owner SC assigned & cross-read inactive - throwing exception");
                    throw new LoginServiceInternalServerException(HTTP_INTERNAL_SERVER_ERROR, new IllegalStateException(ERR_MultipleSecurityContextAssigned));
                }						
            } else {
                // With several contexts and none of them Team, the result is always 500.
                _log.debug("... case 6: default - throwing exception");
                throw new LoginServiceInternalServerException(HTTP_INTERNAL_SERVER_ERROR, new IllegalStateException(ERR_MultipleSecurityContextAssigned));
            }
        }
        
    }
    
    private static class DefinedSecurityContextStrategy extends SecurityContextStrategy {
    	
        public DefinedSecurityContextStrategy(final String secCtx) {
            // A null or empty value leaves _secCtx null, so the later assignment check fails with
            // 500.
            if (secCtx == null || secCtx.isEmpty()) {
                return;
            }
            // convert the given M1 role into a security context id
        	final String secCtxId = PLMUtil.M1RoleToContext(secCtx);
            _secCtx = secCtxId;
            _log.debug("defined security context strategy: {}", _secCtx);
        }

    }
    
}
