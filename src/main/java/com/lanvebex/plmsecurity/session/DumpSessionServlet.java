/*
 * Serves an HTML diagnostic page about the HTTP sessions and session events held by
 * PLMSessionServices, and picks the action from the part of the URI after "<context>/session".
 * "/clear" empties the event history, "/config" switches the snoop listener and the stack flag,
 * and anything else renders the sessions table, the events table and, for a session chosen with
 * "s", its attribute table. init reads the defaults from init parameters, may register
 * HttpSessionSnoopListener, and logs the servlet mappings and session tracking modes. SessionTimes
 * turns one session's timestamps into display strings. LifeLine keeps a static list of per-session
 * columns that is rebuilt each time the events table is drawn.
 */
package com.lanvebex.plmsecurity.session;

import com.lanvebex.plmsecurity.servlet.BaseServlet;
import com.lanvebex.plmsecurity.util.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Servlet to dump HttpSession's
 */
public class DumpSessionServlet extends BaseServlet
{
    private static final Logger _log = Logger.getLogger(DumpSessionServlet.class);
    /**
     * Default for the lifeline columns, set in init from the "showLifeLine" init parameter; a
     * request uses it only when it carries neither "lifeline" nor "filter".
     */
    private static boolean _gbShowLifeline = false;

    @Override
    protected Logger getLogger()
    {
        return _log;
    }

    /**
     * Reads three boolean init parameters, each defaulting to false, then logs what it finds; the
     * mapping and tracking-mode lookups below only produce log output.
     */
    @Override
    /**
     * Servlet Init
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        boolean gbListen = getBooleanInitParameter(config, "listener", false);
        boolean gbShowStack = getBooleanInitParameter(config, "showStack", false);
        _gbShowLifeline = getBooleanInitParameter(config, "showLifeLine", false);

        _log.info("init: listen={}, stack={}, lifelines={}", gbListen, gbShowStack, _gbShowLifeline);

        // The listener is added only once per context, and the showStack init parameter is applied
        // only in that case; otherwise PLMSessionServices keeps its current flag.
        if (!HttpSessionSnoopListener.isActive() && gbListen)
        {
            _log.debug("add listener");
            this.getServletContext().addListener(HttpSessionSnoopListener.class);
            PLMSessionServices.setShowStack(gbShowStack);
        }

        ServletContext servletContext = getServletContext();

        // -- Get ServletRegistration
        ServletRegistration registration = servletContext.getServletRegistration("DumpSessionServlet");
        Collection<String> mappings = null;

        // Null when no servlet is registered under the name "DumpSessionServlet"; the
        // tracking-mode log below then prints a null servlet name.
        if (registration != null)
        {
            // -- Get mappings
            mappings = registration.getMappings();
            if (mappings != null && mappings.size() > 0)
            {
                _log.debug("servlet[{}] : {} mapping(s)", registration.getName(), mappings.size());
                for (String mapping : mappings)
                    _log.trace("servlet[{}] : mapping = {}", registration.getName(), mapping);
            }
            else
                _log.info("servlet[{}] : no mapping", registration.getName());
        }

        // -- Get Session Tracking Mode
        Set<SessionTrackingMode> sessionTrackingModes = servletContext.getDefaultSessionTrackingModes();

        if (sessionTrackingModes != null)
            for (SessionTrackingMode mode : sessionTrackingModes)
                _log.trace("servlet[{}] : Session tracking mode {}",
                        (registration == null ? null : registration.getName()), mode.toString());
    }

    /**
     * Returns the hash code in hex, so rows can be matched by object identity, e.g. 255 gives
     * "ff"; obj must not be null.
     */
    private String reference(Object obj)
    {
        return Integer.toHexString(obj.hashCode());
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again,
     * e.g. "<a&b>" becomes "&lt;a&amp;b&gt;"; null stays null.
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
            return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Puts the exception message in the cell's tooltip and shows the replacement text, or
     * "[error]" when it is null.
     */
    private void printException(PrintWriter out, Exception e, String replacement)
    {
        out.println("    <td class=\"error\" title=\"" + e.getMessage() + "\">" + (replacement == null ? "[error]" : replacement) + "</td>");
    }

    private void printCell(PrintWriter out, String value)
    {
        printCell(out, null, value);
    }

    /**
     * A null css gives a bare cell and a null value an empty cell; the value is written as is, so
     * callers pass HTML-ready text.
     */
    private void printCell(PrintWriter out, String css, String value)
    {
        if (css == null)
            out.print("    <td>");
        else
            out.print("    <td class=\"" + css + "\">");
        out.print((value == null ? "" : value));
        out.println("</td>");
    }

    /**
     * A null entry becomes an empty header cell, which is how the events table gets a blank
     * "Stack" header when stacks are hidden.
     */
    private void printHeaders(PrintWriter out, String... headers)
    {
        out.println("  <tr class=\"head\">");
        if (headers != null)
            for (int i = 0; i < headers.length; i++)
                printCell(out, null, headers[i]);
        out.println("  </tr>");
    }

    /**
     * Builds a link that selects a session while keeping the current filters, e.g.
     * ("/app/session", "ABC", "times=true") gives "/app/session?s=ABC&amp;times=true". The new "s"
     * comes first, so getParameter("s") returns it even when the old query already held an "s".
     */
    private String getSessionHREF(String serverURL, String sessionId, String queryString)
    {
        StringBuilder href = new StringBuilder(serverURL);

        href.append("?s=");
        href.append(sessionId);
        if (queryString != null)
        {
            href.append("&");
            href.append(escapeHtml(queryString));
        }

        return href.toString();
    }
     
    /**
     * Traitement des requetes
     * 
     * @param req la requete HTTP
     * @param resp la reponse HTTP
     */
    @Override
    protected void processRequest(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
    {
        // These headers stop caching, so each load shows the current session state.
        resp.setContentType("text/html;charset=UTF-8");
        resp.setHeader("Pragma", "No-cache");
        resp.setHeader("Cache-Control", "no-cache,no-store,max-age=0");
        resp.setDateHeader("Expires", 0);

        // -- Init
        PrintWriter out = resp.getWriter();

        // The finally block closes the writer on the forbidden return and on exceptions too.
        try
        {
            String uri = req.getRequestURI();
            String context = req.getContextPath();
            // Only "<context>/session" and paths below it are served, e.g. with context "/app",
            // "/app/session/clear" gets action "/clear", while "/app/sessionx" gets 403.
            String mapping = context + "/session";
            if (!uri.equals(mapping) && !uri.startsWith(mapping + "/"))
            {
                // -- Send forbidden error
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // -- Get the requested action
            String action = uri.substring(mapping.length());
            // Lifelines are on when the parameter is "true". They are off when it is absent but
            // "filter" is present, and otherwise they follow the init default.
            String sLifeline = req.getParameter("lifeline");
            // an unchecked box of the submitted form (its "filter" button) sends no parameter
            boolean lifeline = (sLifeline != null && "true".equals(sLifeline)) || (sLifeline == null && req.getParameter("filter") == null && _gbShowLifeline);
            out.println("<html>");
            out.println("<head>");
            out.println("<title>PLMSession Servlet at " + context + "</title>");
            out.println("<style>");
            out.println("   table    { border: 1pt solid gray;\n" +
                        "              border-spacing: 0pt; }\n" +
                        "   td.ts    { color: purple; }\n" +
                        "   td.ref   { color: blue; }\n" +
                        "   td.this  { color: red; }\n" +
                        "   td.error { background-color: #FF0F0F; color: white; }\n" +
                        "   tr.head  { background-color: #E7EFFF; }");
            // The lifeline styles are emitted only when lifelines are drawn.
            if (lifeline)
                out.println("   td.life  { border: 0pt hidden; }\n" +
                            "   td.start { border-top: 2pt solid #00E700;\n" +
                            "              border-right: 2pt double #00E700; }\n" +
                            "   td.alive { border-right: 2pt double #bFbFbF; }\n" +
                            "   td.end   { border-right: 2pt double red;\n" +
                            "              border-bottom: 2pt solid red; }\n");
            out.println("</style>");
            out.println("</head>");
            out.println("<body>");
            out.println("<h1>Servlet PLMSessionServlet at " + req.getServletPath() + "</h1>");

            // Only the event history is emptied; tracked sessions stay listed.
            if("/clear".equals(action))
            {
                out.println("<p/>Cleaned session history.");
                PLMSessionServices.clearEvents();
            }
            else if("/config".equals(action))
            {
                // -- Check parameters
                boolean gbListen = getBooleanParameter(req, "active", HttpSessionSnoopListener.isActive());
                boolean gbShowStack = getBooleanParameter(req, "stack", PLMSessionServices.isShowStack());

                // A missing "active" or "stack" parameter falls back to the current value, so it
                // leaves that setting unchanged; the printed values are then applied.
                out.println("<p/>Configuration:");
                out.println("<br/>Active: " + gbListen);
                out.println("<br/>Show stack: " + gbShowStack);
                PLMSessionServices.setShowStack(gbShowStack);
                HttpSessionSnoopListener.setActive(gbListen);
            }
            else
            {
                // Selects the session that is highlighted in the table and whose attributes are
                // listed at the end.
                String sSessionId = req.getParameter("s");
                String sShowStack = req.getParameter("stack");
                // This uses the same three-way rule as lifelines, with the services' current stack
                // flag as the fallback; "times" has no fallback and is on only when "true".
                boolean gbShowStack = (sShowStack != null && "true".equals(sShowStack)) ||
                    (sShowStack == null && req.getParameter("filter") == null && PLMSessionServices.isShowStack());

                // -- Check parameters
                String sTimes = req.getParameter("times");
                boolean gbTimes = sTimes!=null && "true".equals(sTimes);

                // The form posts to the bare mapping, so the default listing is shown; the submit
                // button's "filter" name marks an explicit submission so that unchecked boxes
                // count as off.
                out.println("<form method=\"post\" action=\"" + mapping + "\">");
                out.println(" Show times: <input type=\"checkbox\" name=\"times\" value=\"true\" "
                    + (gbTimes?"checked":"") + "/>");
                out.println("      stack: <input type=\"checkbox\" name=\"stack\" value=\"true\" "
                    + (gbShowStack?"checked":"") + "/>");
                out.println("  lifelines: <input type=\"checkbox\" name=\"lifeline\" value=\"true\" "
                    + (lifeline?"checked":"") + "/>");
                out.println("  <input type=\"submit\" name=\"filter\" value=\"Refresh\" />");
                out.println("</form>");

                // -- Sessions
                out.println("<p/><b>Sessions</b>: " + PLMSessionServices.getSessionsSize());
                if (PLMSessionServices.getSessionsSize() > 0)
                {
                    out.println("<table border=\"1\" cellspacing=\"0\">");
                    // With times there are 13 columns, without them 8; each row must print cells
                    // in the same order.
                    if (gbTimes)
                        printHeaders(out, "#", "Session", "Created", "Accessed", "Used", "Inactive",
                            "TTL", "Counts", "Context", "User",
                            "Security context", "Application", "Transaction");
                    else
                        printHeaders(out, "#", "Session", "Counts", "Context", "User",
                            "Security context", "Application", "Transaction");
 
                    // Iterates the shared collection itself, not a copy.
                    Iterator<HttpSession> itSessions = PLMSessionServices.getSessionsIterator();

                    while (itSessions.hasNext())
                    {
                        HttpSession session = itSessions.next();

                        out.println("  <tr>");
                         
                        printCell(out, "ref", reference(session));
                        // The selected session is shown in red as plain text; other sessions link
                        // to themselves.
                        if (sSessionId != null && sSessionId.equals(session.getId()))
                            printCell(out, "this", session.getId());
                        else
                        {
                            String hRef = getSessionHREF(mapping, session.getId(), req.getQueryString());
                             
                            out.println("    <td><a href=\"" + hRef + "\">" + session.getId() + "</a></td>");
                        }
                         
                        if (gbTimes)
                        {
                            // All times are computed once, when SessionTimes is constructed.
                            SessionTimes sessTimes = new SessionTimes(session);
                            printCell(out, "ts", sessTimes.getCreation());
                            printCell(out, "ts", sessTimes.getLastAccess());
                            printCell(out, "ts", sessTimes.getUsedTime());
                            printCell(out, "ts", sessTimes.getInactiveTime());
                            printCell(out, "ts", sessTimes.getTTLTime());
                        }
                         
                        // The "nRefCount" attribute is cast to Integer; when it is missing the
                        // cell is empty.
                        Integer oCount = (Integer) (session.getAttribute("nRefCount"));

                        printCell(out, (oCount == null ? "" : oCount.toString()));

                        // Without an "ematrix.context" attribute the row ends after the Counts
                        // cell, so its Context to Transaction cells are absent.
                        Context ctx = (Context) (session.getAttribute("ematrix.context"));
                        if (ctx != null)
                        {
                            printCell(out, "ref", reference(ctx));

                            // -- Session user
                            boolean bIsTenant = false;
                            // Any failure of isTenant is treated as a non-tenant user.
                            try {bIsTenant = ctx.isTenant();} catch (Exception e) {}
                            out.println("    <td>" + (bIsTenant ?
                                    ctx.getUser() + ", tenant: " + ctx.getTenant() :
                                    ctx.getUser()) + "</td>");

                            // -- Role
                            String roleName = ctx.getRole();
                            if (roleName != null)
                            {
                                // -- Get only the role name
                                if (roleName.startsWith("ctx::"))
                                    roleName = roleName.substring(5);
                                printCell(out, roleName);
                            }
                            else
                                out.println("    <td/>");

                            // -- Application
                            try
                            {
                                printCell(out, ctx.getApplication());
                            }
                            catch(MatrixException e)
                            {
                                printException(out, e, null);
                            }

                            // -- Transaction type
                            try
                            {
                                int nType = ctx.getTransactionType();
                                // Codes 0 to 3 map to names; any other code is shown with its
                                // number.
                                switch(nType)
                                {
                                   case 1:
                                    printCell(out, "read");
                                    break;
                                   case 2:
                                    printCell(out, "update");
                                    break;
                                   case 3:
                                    printCell(out, "aborting");
                                    break;
                                   case 0:
                                    printCell(out, "inactive");
                                    break;
                                   default:
                                    printCell(out, "[Unknown type " + nType +"]");
                                    break;
                                } // switch
                            }
                            catch(MatrixException e)
                            {
                                printException(out, e, null);
                            }
                        }
                         
                        out.println("  </tr>");
                    }

                    out.println("</table>");
                 }

                // -- Session Events
                out.println("<p/><b>Session events</b>: " + PLMSessionServices.getEventsSize());
                if (PLMSessionServices.getEventsSize() > 0)
                {
                    // -- Reset lifelines
                    LifeLine.clearAll();

                    out.println("<table border=\"1\" cellspacing=\"0\">");
                    printHeaders(out, "Time", "Thread", "#", "Session", "Event",
                            (gbShowStack ? "Stack" : null));

                    Iterator<HttpSessionSnoopEvent> itEvent = PLMSessionServices.getEventsIterator();

                    while (itEvent.hasNext())
                    {
                        HttpSessionSnoopEvent event = itEvent.next();

                        out.println("  <tr>");

                        out.println("    <td>" + getFormattedDate(event.getTime()) + "</td>");
                        out.println("    <td>" + event.getThread() + "</td>");
                        out.println("    <td>" + event.getSessionRef() + "</td>");

                        // -- Session ID
                        String sid = event.getSession();

                        // The session id is a link only while that session is still tracked; ids
                        // of destroyed sessions are plain text.
                        if (PLMSessionServices.findSession(sid) != null)
                        {
                            String hRef = getSessionHREF(mapping, sid, req.getQueryString());

                            out.println("    <td><a href=\"" + hRef + "\">" + sid + "</a></td>");
                        }
                        else
                            out.println("    <td>" + sid + "</td>");

                        out.println("    <td>" + event.getName() + "</td>");

                        if (gbShowStack)
                        {
                            out.println("    <td><pre>");

                            // The recorded Throwable's stack trace is written straight into the
                            // page.
                            event.getStack().printStackTrace(out);

                            out.println("    </pre></td>");
                        }

                        // A "new" event appends a column, and "destroy" marks the first column
                        // with the same ref as dying. Then one cell is drawn per column created so
                        // far. For new A, new B, destroy A the rows are: A start; A alive, B
                        // start; A end, B alive; and afterwards A plain, B alive. A destroy whose
                        // "new" was cleared changes nothing.
                        if (lifeline)
                        {
                            if ("new".equals(event.getName()))
                                LifeLine.add(event.getSessionRef());
                            else if ("destroy".equals(event.getName()))
                                LifeLine.destroy(event.getSessionRef());

                            // -- Add content for lifeline
                            int nLifelines = LifeLine._lifelines.size();

                            for(int nIndex=0; nIndex < nLifelines; nIndex++)
                            {
                                LifeLine line = LifeLine._lifelines.get(nIndex);
                                // getState also advances the line's state, so it must be called
                                // exactly once per line per row, or the start or end marker is
                                // skipped.
                                LifeLine.State state = line.getState();
                                String css = "";

                                switch(state)
                                {
                                 case LF_STATE_START:
                                  css = "start";
                                  break;
                                 case LF_STATE_ALIVE:
                                  css = "alive";
                                  break;
                                 case LF_STATE_DYING:
                                  css = "end";
                                  break;
                                 default:
                                  break;
                                } // switch

                                // Dead lines get the bare "life " class and so no border.
                                printCell(out, "life " + css, "&nbsp;");
                            }
                        }

                        out.println("  </tr>");
                    }

                    out.println("</table>");
                 }

                // -- Display session attributes
                 if (sSessionId != null && !sSessionId.isEmpty())
                 {
                     HttpSession session = PLMSessionServices.findSession(sSessionId);
                     if (session != null)
                     {
                         out.println("<p/><b>Session " + session.getId() + " attributes</b>: ");
                         out.println("<table border=\"1\" cellspacing=\"0\">");
                         printHeaders(out, "Attribute", "Value");

                         Enumeration<String> enumAtt = session.getAttributeNames();

                         while(enumAtt.hasMoreElements())
                         {
                             String att = enumAtt.nextElement();

                             out.println("  <tr>");
                             out.println("    <td>" + escapeHtml(att) + "</td>");
                             out.println("    <td>" + escapeHtml(String.valueOf(session.getAttribute(att))) + "</td>");
                             out.println("  </tr>");
                         }

                         out.println("</table>");
                     }
                 }
            }

            out.println("</body>");
            out.println("</html>");
        }
        finally
        {
            out.close();
        }
    }

    public String getServletInfo()
    {
        return "Servlet to dump HTTP Sessions";
    }

    /**
     * LifeLine class to show the lifeline of sessions (only for servlet HTML display)
     */
    private static class LifeLine
    {
    // -----------
    // Declaration
    // -----------
     public enum State
     {
      LF_STATE_START,
      LF_STATE_ALIVE,
      LF_STATE_DYING,
      LF_STATE_DEAD
     }; // State

     private static ArrayList<LifeLine> _lifelines = new ArrayList<LifeLine>();
    // ---------------
    // Data Attributes
    // ---------------
     private final String _name;
     /**
      * Each new line starts in START, so its first drawn cell shows the green start border.
      */
     private State _state = State.LF_STATE_START;

    // ------------
    // Constructors
    // ------------
     private LifeLine(String sName)
     {
      _name = sName;
     }

    // ----------------
    // Instance methods
    // ----------------
     private void die()
     {
      _state = State.LF_STATE_DYING;
     }

     public String getName()
     {
      return(_name);
     }

     /**
      * Returns the current state and then moves on: START becomes ALIVE and DYING becomes DEAD,
      * while ALIVE and DEAD stay put.
      */
     public State getState()
     {
      State curr = _state;

      // -- Evolve to next lifeline state
      switch(_state)
      {
       case LF_STATE_START:
        _state = State.LF_STATE_ALIVE;
        break;
       case LF_STATE_DYING:
        _state = State.LF_STATE_DEAD;
        break;
       default:
        break;
      }

      return(curr);
     }

    // --------------
    // Static methods
    // --------------
     public static void clearAll()
     {
      _lifelines.clear();
     }

     /**
      * Duplicate names are not checked; find and destroy then act only on the first of them.
      */
     public static LifeLine add(String sName)
     {
      LifeLine line = new LifeLine(sName);

      _lifelines.add(line);

      return(line);
     }

     public static void destroy(String sName)
     {
      LifeLine life = find(sName);

      if (life != null)
       life.die();
     }

     /**
      * Linear search that returns the first line whose name equals sName, or null.
      */
     public static LifeLine find(String sName)
     {
      int nIndex = -1;
      LifeLine obj = null;

      while(++nIndex < _lifelines.size())
      {
       obj = _lifelines.get(nIndex);

       if (obj != null && obj.getName().equals(sName))
        return(obj);
      }

      return(null);
     }
    } // Class LifeLine

    /**
     * Session times
     */
    private static class SessionTimes
    {
    // -----------
    // Declaration
    // -----------
     private static final String NA = "n/a";
    // ---------------
    // Data Attributes
    // ---------------
     private long _creation = 0;
     /**
      * The timestamps hold 0 until read and -1 when the session refuses the read; the derived
      * times use -1 for "cannot compute".
      */
     private long _lastAccess = 0;
     private long _tmUsed = 0;
     private long _tmInactive = 0;
     private long _tmTTL = 0;

    // ------------
    // Constructors
    // ------------
     public SessionTimes(HttpSession session)
     {
      // One "now" is shared by the inactive and TTL values so that they agree.
      long timeStamp = System.currentTimeMillis();

      // -- Get creation time
      try 
      {
       _creation = session.getCreationTime();
      }
      catch(IllegalStateException e)
      {
       // The servlet API throws IllegalStateException when the session has been invalidated.
       _creation = -1;
      }

      // -- Get last access
      try 
      {
       _lastAccess = session.getLastAccessedTime();
      }
      catch(IllegalStateException e)
      {
       _lastAccess = -1;
      }

      // For example, created at 1000 and last accessed at 61000 gives 60000 ms used.
      _tmUsed = (_creation > 0 && _lastAccess > 0 ? (_lastAccess - _creation) : -1);
      _tmInactive = (_lastAccess > 0 ? (timeStamp - _lastAccess) : -1);
      // Remaining life is the max inactive interval in ms minus the idle time, e.g. 1800 s and
      // 600000 ms idle gives 1200000 ms. A negative interval (never expires) gives a negative
      // value, which displays as "n/a".
      _tmTTL = (_lastAccess > 0 ? (session.getMaxInactiveInterval()*1000 - _tmInactive) : -1);
     }

    // -----------------
    // Accessors methods
    // -----------------
     public String getCreation()
     {
      // Values of zero or less show as "n/a". The time getters below pass whole seconds, e.g. 1500
      // ms becomes 1.
      return(_creation > 0 ? getFormattedDate(new Date(_creation)) : NA);
     }

     public String getLastAccess()
     {
      return(_lastAccess > 0 ? getFormattedDate(new Date(_lastAccess)) : NA);
     }

     public String getUsedTime()
     {
      return(_tmUsed > 0 ? getFormattedTime(_tmUsed/1000) : NA);
     }

     public String getInactiveTime()
     {
      return(_tmInactive > 0 ? getFormattedTime(_tmInactive/1000) : NA);
     }

     public String getTTLTime()
     {
      return(_tmTTL > 0 ? getFormattedTime(_tmTTL/1000) : NA);
     }
    } // Class SessionTimes
} // Class DumpSessionServlet
