/*
 * Serves login tickets over three servlet paths: issuing a ticket for a session that is already
 * logged in, consuming a ticket to log a new session in, and invalidating a ticket, plus an
 * options probe on the login path. processRequest picks the handler by servlet path and wraps it
 * in a ResponseStream opened as "loginRequest" and a probe event. It writes "status" success or
 * error, and on error also sends a 400 response with error headers. init loads a static validation
 * listener by class name and sets the process-wide consumption URL in LoginTicketServices when
 * none is set yet; the login and invalidate handlers call that listener.
 */
package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.servlet.BaseServlet;
import com.lanvebex.plmsecurity.ticket.ILoginTicketAuditLogConstants;
import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.LoginTicketConverter;
import com.lanvebex.plmsecurity.ticket.LoginTicketException;
import com.lanvebex.plmsecurity.ticket.LoginTicketPrincipal;
import com.lanvebex.plmsecurity.ticket.LoginTicketServices;
import com.lanvebex.plmsecurity.ticket.util.ResponseStream;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.ProbeBeginEnd;
import com.lanvebex.vplmsecurity.util.PLMUtil;
import com.matrixone.servlet.Framework;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

/**
 * This servlet service the request to create login ticket and validate login ticket
 */
public class LoginTicketServlet extends BaseServlet implements LoginTicketConstants, ILoginTicketAuditLogConstants
{
    /**
     * Static, so every instance of this servlet shares it; the first init that finds it null loads
     * it. When set, it takes the place of onValidatedTicket after a login and is notified after an
     * invalidation.
     */
    private static ILoginTicketValidationListener _validationListener;

    protected static final Logger _log = Logger.getLogger(LoginTicketServlet.class);

    @Override
    protected Logger getLogger()
    {
        return _log;
    }

    /**
     * Sends an error response with specified exception
     * This method adds X-3DSLogin-error-cause header with the exception cause if exists and X-3DSLogin-error-key header containing the message key if set
     * as well as X-3DSLogin-error containing exception message.
     *
     * @param log the log target to log the error
     * @param response the response
     * @param sc the status code
     * @param e the exception
     * @throws IOException if an I/O error occurs
     */
    public static void sendError(Logger log, HttpServletResponse response, int sc, Throwable e) throws IOException
    {
        // The header and the status message both carry the exception's own message; the cause's
        // message goes to its own header only when a distinct cause exists, and the message key
        // only when that cause is a LoginTicketException.
        String msg = e.getMessage();
        Throwable ecause = e.getCause();
        if (ecause != null && ecause != e)
        {
            response.setHeader("X-3DSLogin-error-cause", ecause.getMessage());
            if (ecause instanceof LoginTicketException)
                response.setHeader("X-3DSLogin-error-key", ((LoginTicketException) ecause).getMsgId());
        }
        // Headers are set before sendError because sendError commits the response, after which
        // further headers are not applied.
        response.setHeader("X-3DSLogin-error", msg);
        response.sendError(sc, msg);
        // A null log still sends the response and only skips logging; the full stack trace is
        // logged separately from the summary line.
        if (log != null)
        {
            log.error("raise error({}): {}", sc, msg);
            log.error(" due to: ", e);
        }
    }

    /**
     * Sends an error response with specified message
     *
     * @param log the log target to log the error
     * @param response the response
     * @param sc the status code
     * @param msg the message of the exception
     * @throws IOException if an I/O error occurs
     */
    public static void sendError(Logger log, HttpServletResponse response, int sc, String msg) throws IOException
    {
        // Same order as the exception variant: header first, then sendError, since the response is
        // committed afterwards.
        response.setHeader("X-3DSLogin-error", msg);
        response.sendError(sc, msg);
        if (log != null)
            log.error("raise error({}): {}", sc, msg);
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // A later init, whether from another instance or a re-init, keeps the listener already
        // loaded, so it is not created or registered with LoginTicketServletServices a second
        // time.
        if (_validationListener != null)
        {
            _log.info("init(): validation listener already loaded: {}", _validationListener);
        }
        else
        {
            _validationListener = null;
            // The "validationListener" parameter wins; "registrationListener" is read only when
            // the first is absent.
            String val = getInitParameter(config, "validationListener", null);
            if (val == null)
                val = getInitParameter(config, "registrationListener", null);
            _log.info("init(): validation listener = {}", val);
            if (val != null)
            {
                try
                {
                    // The class needs an accessible no-argument constructor. A class that does not
                    // implement the interface fails with ClassCastException when the instance is
                    // assigned. Any failure here is logged and init goes on with no listener.
                    @SuppressWarnings("unchecked")
                    Class<? extends ILoginTicketValidationListener> cls = (Class<? extends ILoginTicketValidationListener>) Class.forName(val);
                    _validationListener = cls.newInstance();
                    // Registration comes before the info message, so that message shows only when
                    // both creation and registration succeeded.
                    LoginTicketServletServices.addValidationListener(_validationListener);
                    _log.info("init(): loaded validation listener: {}", val);
                }
                catch (Exception e)
                { // let's be permitted
                    _log.error("init(): Could not find validation listener: " + val, e);
                }
            }
        }
        // The consumption URL is set once per process: if another servlet already set it, this
        // servlet's parameter is ignored. Unlike a bad listener, an invalid URL aborts init.
        if (LoginTicketServices.getConsumptionURL() == null)
        {
            String consumptionURL = getInitParameter(config, "consumptionURL", null);
            if (consumptionURL != null)
            {
                try
                {
                    LoginTicketServices.setConsumptionURL(consumptionURL);
                    _log.info("init(): ticket consumption URL is: {}", consumptionURL);
                }
                catch (Exception e)
                {
                    _log.error("init(): ticket consumption URL [" + consumptionURL + "] is not a valid URL", e);
                    throw new ServletException("Could not initialize " + config.getServletName() + " servlet because 'consumptionURL' parameter is invalid",
                            e);
                }
            }
        }
        _log.info("init({}) done", getServletName());
    }

    /**
     * Called in Servlet Service
     */
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // If no response stream can be built for the request, there is nothing to write into, so
        // the 406 error is sent directly and the exception is rethrown to the container.
        ResponseStream stream = null;
        try
        {
            stream = ResponseStream.get(request, response);
        }
        catch (IllegalArgumentException e)
        {
            _log.error("LoginTicketServlet(): could not create response stream", e);
            sendError(_log, response, HttpServletResponse.SC_NOT_ACCEPTABLE, e);
            throw e;
        }
        // The stream opens before the probe event begins and closes before it ends, in the finally
        // block, on both paths.
        stream.open("loginRequest");
        ProbeBeginEnd pbe = new ProbeBeginEnd(null, this, _log, _log);
        pbe.beginEvent(request);
        try
        {
            String servletPath = request.getServletPath();
            _log.debug("LoginTicketServlet({})", servletPath);
            // The login path serves the options probe when the client header is "checkodtsupport"
            // and ticket consumption otherwise; any other path falls into the catch below as an
            // error.
            if ("/ticket/get".equals(servletPath))
            {
                processLoginRequest(stream, request, response, pbe);
            }
            else if ("/ticket/login".equals(servletPath))
            {
                if ("checkodtsupport".equals(request.getHeader("X-3DSLogin-client")))
                    retrieveOptions(stream, request, response, pbe);
                else
                    processValidateRequest(stream, request, response, pbe);
            }
            else if ("/ticket/invalidate".equals(servletPath))
            {
                processRemoveRequest(stream, request, response, pbe);
            }
            else
            {
                throw new ServletException("Unexpected request " + servletPath);
            }
            // Written only when the handler returned without throwing.
            stream.println("status", "success");
        }
        catch (Throwable e)
        { // every failure is reported in the stream and as an error response
            // Handlers wrap failures in ServletException, so "error" usually holds the wrapper's
            // text and "errorCause" the original message. The same exception also produces a 400
            // response with headers.
            pbe.setFailure(e);
            _log.error("exception was raised: {}", e.getMessage());
            stream.println("status", "error");
            stream.println("error", e.getMessage());
            if (e.getCause() != null && e.getCause() != e)
                stream.println("errorCause", e.getCause().getMessage());
            sendError(_log, response, HttpServletResponse.SC_BAD_REQUEST, e);
        }
        finally
        {
            stream.close();
            pbe.endEvent();
        }
    }

    /**
     * Process the login ticket creation request
     */
    protected void processLoginRequest(ResponseStream stream, HttpServletRequest request, HttpServletResponse response, ProbeBeginEnd pbe)
            throws ServletException, IOException
    {
        // The command is tagged first so that even early rejections are labelled in the probe.
        pbe.put("tk_cmd", "create");
        // getSession(false) never creates a session: a ticket is only issued for a caller who
        // already has one.
        HttpSession session = request.getSession(false);
        if (session == null)
            throw new ServletException("Unauthorized request - Login ticket request requires a session");
        String sessionId = session.getId();
        pbe.setSessionId(sessionId);

        Context ctx = null;
        try
        {
            // A context is fetched only for a logged-in request; otherwise ctx stays null and the
            // check below rejects the call.
            if (Framework.isLoggedIn(request))
            {
                ctx = Framework.getFrameContext(request);
                if (ctx != null && _log.isDebugEnabled())
                {
                    _log.debug("Context user=" + ctx.getUser() + ", tenant=" + ctx.getTenant() + ", session=" + sessionId + ", initialized? "
                            + ctx.isInitialized() + ", set? " + ctx.isContextSet());
                }
            }
            if (ctx == null)
            {
                throw new IllegalStateException("Unauthorized request - Login ticket request requires a valid Context");
            }
            pbe.setContext(ctx);
            try
            {
                if (ctx.isTenant())
                    ctx.getTenant();
            }
            catch (Exception e)
            { // tenant lookup failures are only printed
                e.printStackTrace();
            }

            ctx.getUser();
            // The security context comes from the role through PLMUtil.M1RoleToContext, but
            // "runasctx" overrides it even when a role exists; with neither, creation fails.
            // "runas" is passed on as given and may be null.
            String securityContext = ctx.getRole() == null ? null : PLMUtil.M1RoleToContext(ctx.getRole());

            String runas = request.getParameter("runas");
            String runasctx = request.getParameter("runasctx");
            if (runasctx != null)
                securityContext = runasctx;
            if (securityContext == null)
                throw new IllegalArgumentException("No security context is specified");
            // Absent "maxuse" stays 0 and negative values are raised to 0, e.g. "-5" gives 0 and
            // "3" gives 3; a non-numeric value such as "abc" fails the request.
            int numberOfUseWanted = 0;
            String nbuse = request.getParameter("maxuse");
            if (nbuse != null)
            {
                try
                {
                    numberOfUseWanted = Integer.parseInt(nbuse);
                    if (numberOfUseWanted < 0)
                        numberOfUseWanted = 0;
                }
                catch (NumberFormatException nfe)
                {
                    throw new IllegalArgumentException("Illegal value for 'numberOfUse' parameter", nfe);
                }
            }
            String sexpiration = request.getParameter("expiration");
            Date expiration = null;
            // The expiration must lie strictly after the current time; a value equal to now is
            // refused. The start date is parsed but not compared with now or with the expiration
            // here.
            if (sexpiration != null)
            {
                expiration = LoginTicketServices.getDateFromParameter(sexpiration, "expiration");
                if (System.currentTimeMillis() >= expiration.getTime())
                    throw new IllegalArgumentException("'expiration' date has already expired");
            }
            String sstart = request.getParameter("start");
            Date start = null;
            if (sstart != null)
                start = LoginTicketServices.getDateFromParameter(sstart, "start");

            Set restrictClientsTo = null;
            String sclients = request.getParameter("clients");
            // The comma list goes into a TreeSet, so duplicates collapse and order is sorted, e.g.
            // "b,a,b" becomes {a, b}; with no parameter or no parts, null is passed.
            if (sclients != null)
            {
                String clts[] = PLMUtil.split(sclients, ",");
                if (clts != null && clts.length > 0)
                {
                    restrictClientsTo = new TreeSet();
                    for (int i = 0; i < clts.length; i++)
                    {
                        restrictClientsTo.add(clts[i]);
                    }
                }
            }

            LoginTicket tk = LoginTicketServices.requireLoginTicket(ctx, runas, securityContext, start, expiration, numberOfUseWanted, restrictClientsTo);
            String ticket = null;
            // "algo" selects the token form through getToken(algo, algoparam), where algoparam may
            // be null; without it the default token is used.
            String algo = request.getParameter("algo");
            if (algo != null)
            {
                ticket = tk.getToken(algo, request.getParameter("algoparam"));
            }
            else
            {
                ticket = tk.getToken();
            }
            // The token itself is always put in the probe; the internal key is added only when
            // debug logging is on.
            pbe.put("tk", ticket);
            if (_log.isDebugEnabled())
                pbe.put("tkid", tk.getKey());

            _log.debug("Login ticket id = {}", tk.getKey());
            stream.println("ticket", ticket);
        }
        catch (Exception e)
        {
            // Every failure, argument errors included, leaves as a ServletException, so
            // processRequest reports them all the same way.
            throw new ServletException(e);
        }
        finally
        {
            // The context is shut down on both success and failure; a shutdown error is swallowed
            // so it cannot hide the original exception.
            if (ctx != null)
            {
                try
                {
                    ctx.shutdown();
                }
                catch (Exception e)
                {
                    // ignored
                }
            }
        }
    }

    /**
     * Get back the server options (specified during registration)
     */
    private void retrieveOptions(ResponseStream stream, HttpServletRequest request, HttpServletResponse response, ProbeBeginEnd pbe)
            throws ServletException, IOException
    {
        // Each option is reported only when its parameter is present, whatever its value; "all"
        // turns on all three. The listener appears as its class name or the text "null".
        boolean validationListener = request.getParameter("listener") != null;
        boolean consumptionUrl = request.getParameter("consumptionURL") != null;
        boolean odt = request.getParameter("odtmode") != null;
        if (request.getParameter("all") != null)
        {
            odt = true;
            consumptionUrl = true;
            validationListener = true;
        }
        pbe.put("tk_cmd", "options");
        if (validationListener)
            stream.println("validationListener", _validationListener == null ? "null" : _validationListener.getClass().getName());
        if (consumptionUrl)
            stream.println("consumptionURL", LoginTicketServices.getConsumptionURL());
        if (odt)
        {
            try
            {
                // ODT support is detected by requesting the "ODT" converter; any exception is
                // reported as "false" instead of failing the request.
                LoginTicketConverter.getConverter("ODT", null);
                stream.println("odt", "true");
            }
            catch (Exception e)
            {
                stream.println("odt", "false");
                // ignore, unsupported ODT features on server
            }
        }
    }

    /**
     * Service the ticket consumption
     */
    protected void processValidateRequest(ResponseStream stream, HttpServletRequest request, HttpServletResponse response, ProbeBeginEnd pbe)
            throws ServletException, IOException
    {
        pbe.put("tk_cmd", "login");
        String ticket = request.getParameter("ticket");
        pbe.put("tk", ticket);
        // A missing ticket is audited with severity 2 and an empty user before the request is
        // refused.
        if (ticket == null)
        {
            logErrorLogin(null, ticket, "", 2, "Missing ticket");
            throw new ServletException("Missing ticket");
        }
        boolean trace = request.getParameter("trace") != null;

        // An existing session is accepted only if it has no "ematrix.context" attribute; one that
        // has it counts as already logged in, and the request is audited and refused.
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            if (session.getAttribute("ematrix.context") != null)
            {
                logErrorLogin(null, ticket, "", 2, "Already logged in");
                throw new ServletException("Unauthorized request - Request is already logged in");
            }
            _log.debug("INFO: an empty session already exists");
            pbe.setSessionId(session.getId());
        }
        String user = "";
        LoginTicket tk = null;
        try
        {
            // The client header is passed along with the ticket, so validation can take into
            // account which client presents it.
            tk = LoginTicketServletServices.validateLoginTicket(request, ticket, request.getHeader("X-3DSLogin-client"));
            LoginTicketPrincipal ltp = tk.getPrincipal();
            user = ltp.getName();
            if (_log.isDebugEnabled())
            {
                _log.debug("Ticket: Tk.user=" + ltp.getUser() + ", Tk.runas=" + ltp.getRunAsUser() + ", user=" + user + ", tenant=" + ltp.getTenant());
            }
            // A null, empty or "guest" principal name is refused, so a ticket cannot log in an
            // anonymous user.
            if (user == null || user.isEmpty() || user.equals("guest"))
            {
                logErrorLogin(null, ticket, user, 2, "Anonymous user");
                throw new ServletException("Unauthorized request - Cannot execute as anonymous user");
            }
            Date expiration = tk.getTicketParams().getExpirationDate();
            String sexpir = expiration == null ? "null" : expiration.toString();
            if (_log.isDebugEnabled())
                _log.debug("Ticket: user=" + user + ", tenant=" + ltp.getTenant() + ", expiration=" + sexpir);
        }
        catch (ServletException e)
        {
            // Rethrowing ServletException unchanged keeps the severity 2 refusal above from being
            // audited a second time as a severity 1 "Check failed".
            throw e; // the anonymous user was refused and audited above
        }
        catch (Exception e)
        {
            logErrorLogin(null, ticket, user, 1, "Check failed");
            throw new ServletException("Checking Login Ticket failed", e);
        }

        // The session is created only after the ticket is valid, so a failed check never creates
        // one. A session that existed before gets a new id so the pre-login id does not carry
        // over, and the id is read after that change so the response reports the new one.
        HttpSession loginSession = request.getSession(true);
        if (session != null)
            request.changeSessionId(); // the session that existed before the login gets a new identifier
        String sessionId = loginSession.getId();
        pbe.setSessionId(sessionId);

        Context ctx = null;
        try
        {
            // When authenticate returns null, no session id is written and no success is audited,
            // yet no exception is raised either.
            ctx = LoginTicketServletServices.authenticate(request, loginSession, tk);
            if (ctx != null)
            {
                // While a listener is loaded, an overriding onValidatedTicket is not called.
                // Listener output is written before the session id.
                if (_validationListener != null)
                    _validationListener.onTicketValidation(stream, request, response, tk, user);
                else
                    onValidatedTicket(stream, request, response, tk, user);
                stream.println("session", sessionId);
                pbe.setContext(ctx);
                logSuccessLogin(null, ticket, user, ctx);
            }
        }
        catch (Throwable e)
        {
            // Throwable is caught, so listener failures and errors are also audited with severity
            // 1 and wrapped.
            logErrorLogin(null, ticket, user, 1, "Authentication failed");
            throw new ServletException("Authentication failed", e);
        }
    }

    /**
     * Write extra info in response after authenticating user, by default does nothing
     *
     * @param stream the response outputstream
     * @param request current servlet request
     * @param response current servlet response
     * @param tk the validated ticket
     * @param user the user that was validated
     */
    protected void onValidatedTicket(ResponseStream stream, HttpServletRequest request, HttpServletResponse response, LoginTicket tk, String user)
    {
    }

    /**
     * Invalidation needs the ticket and an existing session with a context. The ticket is
     * invalidated under the caller's context, the listener is notified with a null ticket
     * argument, and the context is shut down in every case.
     */
    protected void processRemoveRequest(ResponseStream stream, HttpServletRequest request, HttpServletResponse response, ProbeBeginEnd pbe)
            throws ServletException, IOException
    {
        pbe.put("tk_cmd", "invalidate");
        String ticket = request.getParameter("ticket");
        // Unlike a login, a missing ticket here is not audited, and the ticket reaches the probe
        // only after this check.
        if (ticket == null)
        {
            throw new ServletException("Missing ticket");
        }
        pbe.put("tk", ticket);

        HttpSession session = request.getSession(false);
        if (session == null)
        {
            throw new ServletException("Unauthorized request - No session exists");
        }
        pbe.setSessionId(session.getId());

        Context ctx = null;
        try
        {
            // No logged-in check is made first; a null context means the session never logged in,
            // and the request is refused.
            ctx = Framework.getFrameContext(request);
            if (ctx == null)
            {
                // Context not set
                throw new IllegalStateException("Session is not a valid V6 session");
            }
            pbe.setContext(ctx);

            LoginTicketServices.invalidateLoginTicket(ctx, ticket);
            if (_validationListener != null)
                _validationListener.onTicketInvalidation(stream, request, response, null);
        }
        catch (Exception e)
        {
            _log.error("Failed to remove ticket", e);
            throw new ServletException(e);
        }
        finally
        {
            if (ctx != null)
            {
                try
                {
                    ctx.shutdown();
                }
                catch (Exception e)
                {
                    // ignored
                }
            }
        }
    }

    @Override
    public String getServletInfo()
    {
        return "Login Ticket servlet";
    }

    /**
     * The runtime class's simple name is the audit source, so subclasses are logged under their
     * own name; callers here always pass a null map.
     */
    private void logErrorLogin(Map<String, Object> m, String ticket, String user, int severity, String msg)
    {
        LoginTicketAuditLog.logErrorLogin(getClass().getSimpleName(), m, ticket, user, severity, msg);
    }

    /**
     * Called only after authenticate returned a context, so the audit entry records the context of
     * the new session.
     */
    private void logSuccessLogin(Map<String, Object> m, String ticket, String user, Context context)
    {
        LoginTicketAuditLog.logSuccessLogin(getClass().getSimpleName(), m, ticket, user, context);
    }

}
