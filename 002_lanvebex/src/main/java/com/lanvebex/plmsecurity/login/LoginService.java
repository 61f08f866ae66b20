package com.lanvebex.plmsecurity.login;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.ProbeBeginEnd;
import com.lanvebex.vplmsecurity.PLMSecurityLogin;
import com.lanvebex.vplmsecurity.PLMSecurityManager;
import com.lanvebex.vplmsecurity.PLMSecurityToken;
import com.lanvebex.vplmsecurity.util.PLMUtil;
import com.matrixone.jsystem.util.Base64Utils;
import com.matrixone.servlet.Framework;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Helper class to manage login access to the backend environment.
 * 
 * Description:
 * <ul>
 * <li>Runs an IConnectedCallable with a connected Context</li>
 * <li>Security context can be specified as one of the request parameters</li>
 * <li>Security context can be obtained with a preferred security context strategy</li>
 * </ul>
 */

public class LoginService
        implements ILoginServiceConstants
{
    private final String _host;
    protected final static Logger _log = Logger.getLogger(LoginService.class);

    public LoginService(String host)
    {
        _host = (host == null) ? "" : host;
    }

    public void sendError(Logger log, HttpServletResponse response, int rc, Throwable jex) throws IOException
    {
        String statusMsg = jex.getMessage();
        Throwable cause = jex.getCause();
        if((cause!=null) && (cause!=jex)) {
            response.setHeader("X-3DSLogin-error-cause", cause.getMessage());
        }
        response.setHeader("X-3DSLogin-error", statusMsg);
        if(rc>0) {
            response.sendError(rc, statusMsg);
        }
        if(log!=null) {
            if(rc==0) {
                log.error("raise error: {}", statusMsg);
            } else {
                log.error("raise error({}): {}", rc, statusMsg);
            }
        }
    }

    /**
     * Checks that a callable is given and records its name and arguments in the probe event.
     * @param event2Run
     * @param callable
     * @param args
     * @throws Exception
     */
    private void assertValidArguments(ProbeBeginEnd event2Run, IConnectedCallable callable, Object... args) throws Exception
    {
        if(callable==null) {
            IllegalArgumentException jex = new IllegalArgumentException("Required Callable service is null");
            event2Run.put("callable", null);
            throw jex;
        }
        String callableName = callable.getName();
        // if callable has no name - use the class name
        if ((callableName == null) || (callableName.length() == 0)) {
            callableName = callable.getClass().getSimpleName();
        }
        event2Run.put("callable", callableName);
        if(args!=null) {
            // only consider args if not null and len>0
            if(args.length>0) {
                StringBuilder s = new StringBuilder("{");
                for(int i=0 ; i<args.length ; i++) {
                    Object o = args[i];
                    if(i>0) {
                        s.append(',');
                    }
                    s.append('#').append(i).append('=');
                    if(o==null) {
                        s.append("null");
                    } else if(o instanceof String) {
                        s.append((String)o);
                    } else {
                        s.append(o.toString());
                    }
                }
                s.append('}');
                event2Run.put("args", s.toString());
            }
        }
    }

    private static String getParameterFromRequest(String name, HttpServletRequest request)
    {
        String value = request.getParameter(name);
        if (value == null) {
            value = request.getHeader("X-3DS-" + name);
        }
        return value;
    }

    private InternalAuthenticationCredentials getInternalCredentialsFromRequest(
            HttpServletRequest request) throws LoginServiceException
    {
        InternalAuthenticationCredentials result = new InternalAuthenticationCredentials();
        try {
            String auth = request.getHeader("Authorization");
            if(auth==null) {
                throw new IllegalArgumentException("Missing credentials");
            }
            int idx = auth.indexOf(" ");
            if(idx<=0) {
                throw new IllegalArgumentException("Cannot determine Authorization type");
            }
            String type = auth.substring(0,idx);
            if(!"BASIC".equalsIgnoreCase(type)) {
                throw new IllegalArgumentException("Unsupported Authorization type header");
            }
            String base64 = auth.substring(6); // len("BASIC ")
            if((base64==null) || (base64.length()==0)) {
                throw new IllegalArgumentException("Missing BASIC Authorization value");
            }
            String creds = null;
            try {
                byte[] data = Base64Utils.decode(base64);
                creds = new String(data);
            } catch(Exception ex) {
            }
            if (creds==null) {
                throw new IllegalArgumentException("Unexpected BASIC base64 encoded value");
            }
            idx = creds.indexOf(':');
            if(idx<0) {
                throw new IllegalArgumentException("Invalid BASIC Authorization value");
            }
            result._user = creds.substring(0,idx);
            result._password = creds.substring(idx+1);
        } catch(Exception jex) {
            throw new LoginServiceAuthenticationException(jex);
        }
        return result;
    }

    /**
     * Run the Callable with delegate MQL context on an existing Http Session which is already authenticated
     * @param request
     * @param response
     * @param callable
     * @param args
     * @throws Exception
     */
    public void runAsAlreadyAuthenticated(HttpServletRequest request,
                                          HttpServletResponse response,
                                          IConnectedCallable callable,
                                          Object... args) throws Exception
    {
        Context context = null;
        ProbeBeginEnd event2Run = new ProbeBeginEnd("runAlreadyAuth", this, _log, _log);
        event2Run.beginEvent(request);
        try {
            event2Run.setRequestInfos(request);
            assertValidArguments(event2Run, callable, args);
            HttpSession session = request.getSession(false);
            if(session==null) {
                throw new LoginServiceInternalServerException(new IllegalStateException("Service requires a Session"));
            }
            event2Run.setSessionId(session.getId());
            if(!Framework.isLoggedIn(request)) {
                throw new LoginServiceInternalServerException(new IllegalStateException("Session was not authenticated"));
            }
            try {
                context = Framework.getFrameContext(request);
            } catch(Exception jex) {
                throw new LoginServiceInternalServerException(new IllegalStateException("Could not retrieve Context", jex));
            }
            event2Run.setContext(context);
            context.setApplication("VPLM");
            context.setVault("vplm");
            String role = context.getRole();
            if((role==null) || (role.length()==0)) {
                new RequestStrategies(request).apply(context);
                event2Run.setContext(context);
            }
            _log.debug("begin of service:");
            try {
                callable.run(request, response, context, args);
            } catch(Exception jex) {
                throw new LoginServiceCallableException(jex);
            }
            _log.debug("end of service.");
        } catch(LoginServiceException lsjex) {
            Exception jex = lsjex.getRootCause();
            // store it in begin/end block
            event2Run.setFailure(jex);
            if(lsjex instanceof LoginServiceCallableException) {
                // callable may have already sent an error code
                sendError(_log, response, 0, jex);
            } else {
                int status = lsjex.getStatusCode();
                _log.error("raised exception (status code="+String.valueOf(status)+")", jex);
                if (status == 0) {
                    status = response.getStatus();
                    if((status<100) || (status==200)) {
                        // pathologic case - not yet set
                        status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                        _log.debug("no status code was set by callable - set INTERNAL_SERVER_ERROR");
                    } else {
                        // callable may have already sent an error code
                        status = 0;
                        _log.debug("status code {} was set by callable", response.getStatus());
                    }
                }
                sendError(_log, response, status, jex);
            }
            throw jex;
        } catch (Exception jex) {
            // store it in begin/end block
            event2Run.setFailure(jex);
            throw jex;
        } finally {
            event2Run.endEvent();
            if (context != null)
            {
                try {
                    context.shutdown();
                } catch (Exception jex) {}
            }
        }
    }

    /**
     * Run the Callable with delegate MQL context on an existing Http Session (which must not be already authenticated) or
     * on a new Http Session.
     * 
     * @param request
     * @param response
     * @param callable
     * @param args
     * @throws Exception
     */
    public void runInNewAuthenticatedSession(HttpServletRequest request,
                                             HttpServletResponse response,
                                             IConnectedCallable callable,
                                             Object... args) throws Exception
    {
        ProbeBeginEnd event2Run = new ProbeBeginEnd("runNewSession", this, _log, _log);
        Context context = null;
        HttpSession session = null;
        int nNew = 0;
        event2Run.beginEvent(request);
        try {
            event2Run.setRequestInfos(request);
            assertValidArguments(event2Run, callable, args);
            RequestStrategies reqTx = new RequestStrategies(request);
            session = request.getSession(false);
            if (session != null) {
                _log.debug("Session was already existing");
                try {
                    context = Framework.getMainContext(request);
                } catch(Exception ignoreExc) {
                }
                if( context!=null ) {
                    context = null;
                    throw new LoginServiceBadRequestException(new IllegalStateException("Session is already authenticated"));
                }
            } else {
                _log.debug("Creating a new Session");
                session = request.getSession(true);
                if (session == null) {
                    throw new LoginServiceInternalServerException(new IllegalStateException("Could not create session"));
                }
            }
            // the session used here is invalidated at the end of the call
            nNew++;
            event2Run.setSessionId(session.getId());
            if (PLMSecurityLogin.isExternalAuthenticationMode()) {
                if (!Framework.isLoggedIn(request)) {
                    throw new LoginServiceInternalServerException(new IllegalStateException("Authentication failed"));
                }
                try {
                    context = Framework.getMainContext(request);
                } catch(Exception jex) {
                    throw new LoginServiceInternalServerException(new IllegalStateException("Could not retrieve Context", jex));
                }
                if( context==null ) {
                    throw new LoginServiceInternalServerException(new IllegalStateException("Could not retrieve main Context"));
                }
            } else {
                InternalAuthenticationCredentials creds = getInternalCredentialsFromRequest(request);
                try {
                    context = new Context(_host);
                    context.setUser(creds._user);
                    context.setPassword(creds._password);
                    context.setSessionId(session.getId());
                    context.connect();
                } catch(Exception jex) {
                    throw new LoginServiceAuthenticationException(new IllegalArgumentException("Internal Authentication failed", jex));
                }
            }
            reqTx.apply(context);
            event2Run.put("auth", "ok");
            event2Run.setContext(context);
            _log.debug("begin of service:");
            try {
                callable.run(request, response, context, args);
            } catch(Exception jex) {
                throw new LoginServiceCallableException(jex);
            }
            _log.debug("end of service.");
        } catch(LoginServiceException lsjex) {
            Exception jex = lsjex.getRootCause();
            // store it in begin/end block
            event2Run.setFailure(jex);
            if(lsjex instanceof LoginServiceCallableException) {
                // callable may have already sent an error code
                sendError(_log, response, 0, jex);
            } else {
                int status = lsjex.getStatusCode();
                if (status == 0) {
                    status = response.getStatus();
                    if((status<100) || (status==200)) {
                        // pathologic case - not set by callable 
                        status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                        _log.debug("no status code was set by callable - set INTERNAL_SERVER_ERROR");
                    } else {
                        // callable has sent an error already
                        status = 0;
                        _log.debug("status code {} was set by callable", response.getStatus());
                    }
                }
                if (lsjex instanceof LoginServiceAuthenticationException) {
                    response.setHeader("WWW-Authenticate", "BASIC realm=\"runInNewAuthenticatedSession\"");
                }
                sendError(_log, response, status, jex);
            }
            throw jex;
        } catch (Exception jex) {
            // store it in begin/end block
            event2Run.setFailure(jex);
            sendError(_log, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, jex);
            throw jex;
        } finally {
            if (context != null)
            {
                try {
                    context.shutdown();
                } catch (Exception ignoreMqlExc) {}
            }
            if ((session != null) && (nNew>0))
            {
                _log.debug("invalidating session");
                session.invalidate();
            }
            event2Run.endEvent();
        }
    }

    private static class LoginServiceException extends Exception
    {
        private int _rc;
        private Exception _ex;

        public LoginServiceException(int status, Exception ex)
        {
            _rc = status;
            _ex = ex;
        }

        public int getStatusCode()
        {
            return _rc;
        }

        public Exception getRootCause()
        {
            return _ex;
        }
    }

    private static class LoginServiceInternalServerException extends LoginServiceException
    {
        public LoginServiceInternalServerException(Exception e)
        {
            super(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
        }
    }

    private static class LoginServiceCallableException extends LoginServiceException
    {
        public LoginServiceCallableException(Exception e)
        {
            super(0, e);
        }
    }

    private static class LoginServiceBadRequestException extends LoginServiceException
    {
        public LoginServiceBadRequestException(Exception e)
        {
            super(HttpServletResponse.SC_BAD_REQUEST, e);
        }
    }

    private static class LoginServiceAuthenticationException extends LoginServiceException
    {
        public LoginServiceAuthenticationException(Exception e)
        {
            super(HttpServletResponse.SC_UNAUTHORIZED, e);
        }
    }

    private static class InternalAuthenticationCredentials
    {
        public String _user;
        public String _password;
    }

    private static class RequestStrategies
    {
        private SecurityContextStrategy _secCtxStrategy;
        private final String _location;

        public RequestStrategies(HttpServletRequest request) throws LoginServiceException
        {
            // Security Context
            String preferred = getParameterFromRequest("SecurityContext", request);
            if ((preferred == null) || preferred.isEmpty()) {
                throw new LoginServiceBadRequestException(new IllegalArgumentException("Missing Security Context parameter"));
            }
            if (preferred.toLowerCase().equals("preferred")) {
                _secCtxStrategy = new PreferredSecurityContextStrategy();
            } else {
                _secCtxStrategy = new DefinedSecurityContextStrategy(preferred);
            }
            // Security Location
            String location = getParameterFromRequest("SecurityLocation", request);
            _location = (location == null) || (location.isEmpty()) ? null : location;
        }

        public void apply(Context context) throws Exception
        {
            PLMSecurityManager manager = new PLMSecurityManager(context);

            _secCtxStrategy.apply(manager);
            String secCtx = _secCtxStrategy.getSecurityContext();
            if(_location!=null) {
                _log.debug("applying security location: {}", _location);
            }
            PLMSecurityToken token = new PLMSecurityToken(context.getUser(), secCtx, _location);
            _log.debug("applying security token: {}", token.toString());
            manager.setSecurityToken(token.toString());
            context.setApplication("VPLM");
            context.setVault("vplm");
        }
    }

    private static abstract class SecurityContextStrategy
    {
        protected String _secCtx;

        public void apply(PLMSecurityManager manager) throws Exception
        {
            boolean found = false;
            StringList scIds = manager.getSecurityContextIds();
            for (Iterator<String> iter = scIds.iterator(); (iter.hasNext()) && (!found); /* */) {
                String scId = iter.next();
                if ((scId != null) && scId.equals(_secCtx)) {
                    found = true;
                }
            }
            if (!found) {
                _log.error("security context [{}] is not assigned to user [{}]", _secCtx, manager.getCurrentUserId());
                throw new LoginServiceInternalServerException(new IllegalStateException("Security Context is not assigned to user"));
            }
            _log.debug("applying security context: {}", _secCtx);
        }

        public String getSecurityContext()
        {
            return _secCtx;
        }
    }

    private static class PreferredSecurityContextStrategy extends SecurityContextStrategy
    {
        @Override
        public void apply(PLMSecurityManager manager) throws Exception
        {
            _secCtx = manager.getPreferredSecurityContext();
            _log.debug("preferred security context strategy: {}", _secCtx);
            if ((_secCtx == null) || (_secCtx.isEmpty())) {
                _log.error("user [{}] has no preferred security context", manager.getCurrentUserId());
                throw new LoginServiceInternalServerException(new IllegalStateException("User has no preferred Security Context"));
            }
            super.apply(manager);
        }
    }

    private static class DefinedSecurityContextStrategy extends SecurityContextStrategy
    {
        public DefinedSecurityContextStrategy(String secCtx)
        {
            if ((secCtx != null) && (!secCtx.isEmpty())) {
                _secCtx = PLMUtil.M1RoleToContext(secCtx);
                _log.debug("defined security context strategy: {}", _secCtx);
            }
        }
    }
}
