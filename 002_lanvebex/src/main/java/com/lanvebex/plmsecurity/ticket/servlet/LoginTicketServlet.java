package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.servlet.BaseServlet;
import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.LoginTicketPrincipal;
import com.lanvebex.plmsecurity.ticket.LoginTicketServices;
import com.lanvebex.plmsecurity.ticket.util.ResponseStream;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.ProbeBeginEnd;
import com.lanvebex.vplmsecurity.util.PLMUtil;
import com.matrixone.servlet.Framework;

import java.io.IOException;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

public class LoginTicketServlet extends BaseServlet implements LoginTicketConstants
{   
   private static ILoginTicketValidationListener _validationListener;
   protected final static Logger _log = Logger.getLogger(LoginTicketServlet.class);

   @Override
   protected Logger getLogger()
   {
      return _log;
   }
   
   public static void sendError(Logger logger, HttpServletResponse response, int error, Throwable ex) throws IOException
   {
      String message = ex.getMessage();
      Throwable cause = ex.getCause();
      if (cause!=null && cause!=ex)
         response.setHeader("X-3DSLogin-error-cause", cause.getMessage());
      response.setHeader("X-3DSLogin-error", message);
      response.sendError(error, message);
      if (logger != null)
      {
        logger.error("raise error({}): {}", error, message);
        logger.error(" due to: ", ex);
      }
   }
   
   public static void sendError(Logger logger, HttpServletResponse response, int error, String message) throws IOException
   {
      response.setHeader("X-3DSLogin-error", message);
      response.sendError(error, message);
      if (logger != null)
        logger.error("raise error({}): {}", error, message);
   }
   
   @Override
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);
      if (_validationListener!=null) {
         _log.info("init(): validation listener already loaded: {}", _validationListener);         
      } else {
         _validationListener = null;
         String listener = getInitParameter(config, "validationListener", null);
         if (listener == null)
            listener = getInitParameter(config, "registrationListener", null);
         _log.info("init(): validation listener = {}", listener);
         if (listener != null) {
            try {
               _validationListener = (ILoginTicketValidationListener)Class.forName(listener).newInstance();
               LoginTicketServices.addValidationListener(_validationListener);
               _log.info("init(): loaded validation listener: {}", listener);
            } catch (Exception ex) {
               _log.error("init(): Could not find validation listener: " + listener, ex);
            }
         }
      }
      if (LoginTicketServices.getConsumptionURL()==null) {
         String url = getInitParameter(config, "consumptionURL", null);
         if (url!=null) {
            try {
               LoginTicketServices.setConsumptionURL(url);
               _log.info("init(): ticket consumption URL is: {}", url);
            } catch (Exception ex) {
               _log.error("init(): ticket consumption URL [" + url + "] is not a valid URL", ex);
               throw new ServletException("Could not initialize " + config.getServletName() + " servlet because 'consumptionURL' parameter is invalid", ex);
            }
         }
      }
      _log.info("init({}) done", getServletName());
   }

   @Override
   protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      ResponseStream stream = null;
      try {
         stream = ResponseStream.get(request, response);
      } catch (IllegalArgumentException ex) {
         _log.error("LoginTicketServlet(): could not create response stream", ex);
         LoginTicketServlet.sendError(_log, response, HttpServletResponse.SC_NOT_ACCEPTABLE, ex);
         throw ex;
      }
      stream.open("loginRequest");
      ProbeBeginEnd begin = new ProbeBeginEnd(null, this, _log, _log); 
      begin.beginEvent(request);
   
      try {
         String action = request.getServletPath();
         
         _log.debug("LoginTicketServlet({})", action);
         
         if ("/ticket/get".equals(action)) {
            processLoginRequest(stream, request, response, begin);
         } else
         if ("/ticket/login".equals(action)) {
            processValidateRequest(stream, request, response, begin);
         } else
         if ("/ticket/invalidate".equals(action)) {
            processRemoveRequest(stream, request, response, begin);
         } else {
            throw new ServletException("Unexpected request " + action);
         }
         
         stream.println("status", "success");
   
      } catch (Throwable ex) {
         begin.setFailure(ex);
         _log.error("exception was raised: {}", ex.getMessage());
         stream.println("status", "error");
         stream.println("error", ex.getMessage());
         if (ex.getCause()!=null && ex.getCause()!=ex)
            stream.println("errorCause", ex.getCause().getMessage());
         ex.printStackTrace();
         LoginTicketServlet.sendError(_log, response, HttpServletResponse.SC_BAD_REQUEST, ex);
         return;
         
      } finally {
         stream.close();
         begin.endEvent();
      }  
   }

   protected void processLoginRequest(ResponseStream stream, HttpServletRequest request, HttpServletResponse response, ProbeBeginEnd begin) throws ServletException, IOException
   {
      begin.put("tk_cmd", "create");
      
      HttpSession session = request.getSession(/*create*/ false);
      if (session == null) {
         throw new ServletException("Unauthorized request - Login ticket request requires a session");
      }
      String sessionId = session.getId();
      begin.setSessionId(sessionId);
      
      Context context = null;
      try {
         if (Framework.isLoggedIn(request)) {
            context = Framework.getFrameContext(request);
            if (context != null && _log.isDebugEnabled()) {
             _log.debug("Context user=" + context.getUser() + ", tenant=" + context.getTenant() + ", session=" + sessionId + ", initialized? " + context.isInitialized() + ", set? " + context.isContextSet());
            }
         }
         if (context==null)
            throw new IllegalStateException("Unauthorized request - Login ticket request requires a valid Context");

         begin.setContext(context);
         matrix.db.Context ctx;
         String tenant = null, username = null;
         try {
            ctx = (matrix.db.Context)context;
            if (ctx.isTenant())
               tenant = ctx.getTenant();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         username = context.getUser();
         
         String securityContext = (context.getRole()==null)? null : PLMUtil.M1RoleToContext(context.getRole());
         String runAs = request.getParameter("runas");
         String runAsCtx = request.getParameter("runasctx");
         if (runAsCtx != null)
            securityContext = runAsCtx;
         if (securityContext==null)
            throw new IllegalArgumentException("No security context is specified");

         // get optional filters
         
         int numberOfUse = 0;
         String svalue = request.getParameter("maxuse");
         if (svalue != null) 
         {
            try {
               numberOfUse = Integer.parseInt(svalue);
               if (numberOfUse < 0)
                  numberOfUse = 0;
            }
            catch (NumberFormatException ex) {
               throw new IllegalArgumentException("Illegal value for 'numberOfUse' parameter", ex);
            }
         }
      
         Date expiration = null;
         svalue = request.getParameter("expiration");
         if (svalue != null) {
            expiration = LoginTicketServices.getDateFromParameter(svalue, "expiration");
            long t = System.currentTimeMillis();
            if (t >= expiration.getTime())
               throw new IllegalArgumentException("'expiration' date has already expired");
         }

         Date start = null;
         svalue = request.getParameter("start");
         if (svalue != null) {
            start = LoginTicketServices.getDateFromParameter(svalue, "start");
         }

         Set clients = null;
         svalue = request.getParameter("clients");
         if (svalue != null) 
         {
            // comma separated list of clients codes
            String[] codes = PLMUtil.split(svalue, ",");
            if (codes != null && codes.length > 0) {
               clients = new TreeSet();
               for (int i=0; i<codes.length; ++i) {
                  clients.add(codes[i]);
               }
            }
         }
         LoginTicket ticket = LoginTicketServices.requireLoginTicket(context, runAs, securityContext, start, expiration, numberOfUse, clients);
   
         String token = null;
         String algo;
         if ((algo=request.getParameter("algo"))!=null) {
            token = ticket.getToken(algo, request.getParameter("algoparam"));
         } else {
            token = ticket.getToken();
         }
         begin.put("tk", token);
         if (_log.isDebugEnabled())
            begin.put("tkid", ticket.getKey());
         _log.debug("Login ticket = {}", token);
         
         stream.println("ticket", token);
         
      } catch (Exception ex) {
         throw new ServletException(ex);
      } finally {
         if (context != null) {
            try { 
               context.shutdown();
            } catch (Exception ex) {
            }
         }
      }
   }

   protected void processValidateRequest(ResponseStream stream, HttpServletRequest request, HttpServletResponse response, ProbeBeginEnd begin) throws ServletException, IOException
   {
      begin.put("tk_cmd", "login");
      
      String token = request.getParameter("ticket");
      begin.put("tk", token);
      if (token == null) {
         throw new ServletException("Missing ticket");
      }
      boolean trace = request.getParameter("trace")!=null;
      
      HttpSession session = request.getSession(/*create*/ false);
      if (session != null) {
         if (session.getAttribute("ematrix.context") != null)
            throw new ServletException("Unauthorized request - Request is already logged in");
         _log.debug("INFO: an empty session already exists");
         begin.setSessionId(session.getId());
      }
      
      String user = "";
      Context context = null;
      
      LoginTicket loginTicket;
      try {
         loginTicket = LoginTicketServices.validateLoginTicket(request, token, request.getHeader("X-3DSLogin-Client"));
         LoginTicketPrincipal tkp = loginTicket.getPrincipal();
         user = tkp.getName();
         if (_log.isDebugEnabled()) {
            _log.debug("Ticket: Tk.user=" + tkp.getUser() + ", Tk.runas=" + tkp.getRunAsUser() + ", user=" + user + ", tenant=" + tkp.getTenant());
         }
         if (user==null || user.isEmpty() || user.equals("guest")) {
            throw new ServletException("Unauthorized request - Cannot execute as anonymous user");
         }
         
         Date expiration = loginTicket.getTicketParams().getExpirationDate();
         String timeout = (expiration==null)? "null" : expiration.toString();
         
         if (_log.isDebugEnabled()) {
            _log.debug("Ticket: user=" + user + ", tenant=" + tkp.getTenant() + ", expiration=" + timeout);
         }
      } catch (Exception ex) {
         throw new ServletException("Checking Login Ticket failed", ex);
      }
      
      session = request.getSession(/*create*/ true);
      String sid = session.getId();
      begin.setSessionId(sid);

      context = null;
      try {
         context = LoginTicketServices.authenticate(request, session, loginTicket);
         
         if (context!=null) {
            // the authentication did not fail
            if (_validationListener!=null)
               _validationListener.onTicketValidation(stream, request, response, loginTicket, user);
            else
               onValidatedTicket(stream, request, response, loginTicket, user);
            stream.println("session", sid);
         
            begin.setContext(context);
         }
         
      } catch (Throwable ex) {
         throw new ServletException("Authentication failed", ex);
      }
   }
   
   protected void onValidatedTicket(ResponseStream stream, HttpServletRequest request, HttpServletResponse response, LoginTicket loginTicket, String user) {
      // nothing is done by default
   }

   protected void processRemoveRequest(ResponseStream stream, HttpServletRequest request, HttpServletResponse response, ProbeBeginEnd begin) throws ServletException, IOException
   {
      begin.put("tk_cmd", "invalidate");

      String token = request.getParameter("ticket");
      if (token == null) {
         throw new ServletException("Missing ticket");
      }
      begin.put("tk", token);
      HttpSession session = request.getSession(/*create*/ false);
      if (session==null) {
         throw new ServletException("Unauthorized request - No session exists");
      }
      String sid = session.getId();
      begin.setSessionId(sid);

      Context context = null;
      try {
         context = Framework.getFrameContext(request);
         if (context == null) throw new IllegalStateException("Session is not a valid V6 session");
         begin.setContext(context);

         LoginTicketServices.invalidateLoginTicket(context, token);
         if (_validationListener!=null)
            _validationListener.onTicketInvalidation(stream, request, response, null);
         
      } catch (Exception ex) {
         _log.error("Failed to remove ticket", ex);
         throw new ServletException(ex);
         
      } finally {
         if(context != null) { 
            try
            { 
               context.shutdown(); 
            } catch (Exception e) { }
         }
      }
   }
   
   public String getServletInfo()
   {
      return "Login Ticket servlet";
   }
}
