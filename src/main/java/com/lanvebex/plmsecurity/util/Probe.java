package com.lanvebex.plmsecurity.util;

import com.lanvebex.vplmsecurity.PLMSecurityLocationManager;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

import org.slf4j.MDC;

/**
 * This class allows to write events in logs as a list of parameters:<br>
 * tid=id;hash=h;class=source;probe=name;event=ev1;param1=value1;param-name=param-value<br>
 * <br>
 * Use of the probe:
 * <ul>
 * <li>Probe probe = new Probe("probeName", this, logger);
 * <li><i>(optional)</i> probe.setContext(ctx)
 * <li><i>(call to put)</i> probe.put("param1", value1)
 * <li><i>(call to putIfNotNull)</i> probe.putIfNotNull("param2", value2)
 * <li>probe.sendEvent(LEVEL.INFO, "eventName", sessionId)
 * </ul>
 */

public class Probe
{
    /** Level of event to be displayed */
    public static enum LEVEL
    {
        /**
         * Order matters: write() prints a status only for constants after DEBUG, so NONE and DEBUG
         * events carry no status field.
         */
        NONE, DEBUG, UNKNOWN, INFO, WARNING, ERROR
    };
    
    /** Default logger used for probes */
    protected static final Logger _logProbe = Logger.getLogger("probe");

    /**
     * Printed in place of any null environment value, e.g. clientIP=unknown.
     */
    protected static final String UNKNOWN = "unknown";
    /** Context custom data key holding the login location */
    protected static final String CTX_LOCATION = "login_location";
    
    /** use MDC key for traceability */
    protected static final String MDC_HASH = "hash";
    protected static final String MDC_SESSION = "session";

    /**
     * Map to store event information. Starts with '#' for parameters reserved to
     * Probe class and cannot be set directly by this class users
     */
    protected static final String MAP_USER = "#user";
    /**
     * Keys starting with '#' are never printed by the generic parameter loop in write(); each is
     * printed only by its own add method.
     */
    protected static final String MAP_CTX = "#ctx";
    protected static final String MAP_LOCATION = "#location";
    protected static final String MAP_SESSION = "#session";
    protected static final String MAP_CLIENT_IP = "#clientIP";
    protected static final String MAP_CLIENT_MAC = "#clientMAC";
    protected static final String MAP_CLIENT_HOST = "#clientHost";

    /**
     * MDC key set to "1" by setFailure and never removed in this class, so it stays on the thread
     * for later log lines.
     */
    protected static final String STATUSCODE_KEY = "statusCode";

    /** Logger used to save event at the end. */
    protected final Logger _logEnd;
    /** Current class source or user extending this one */
    private final String _className;
    /** Identifier of the current probe */
    private final String _probeName;
    /** event name specified by user */
    private String _eventName;
    /** level of event specified by user */
    private LEVEL _level = LEVEL.INFO;
    /** Contains user parameters to be displayed according to event state */
    private final HashMap<String, String> _map = new HashMap<>();
    /** Start time of the event, 0 if not started */
    protected long _startTime = 0;
    /** Failure of the event specified by user */
    private Throwable _error;

    /**
     * Create a probe without starting or logging any message
     * 
     * @param probeName
     *            identifier of the current probe (can be null)
     * @param source
     *            source class (can be null)
     * @param logger
     *            Logger where to save events
     */
    public Probe(String probeName, Object source, Logger logger)
    {
        _probeName = probeName;
        _logEnd = logger;

        // A String source is used as the class label as is; any other object gives its simple
        // class name, and null gives an empty label.
        if (source != null)
            _className = source instanceof String ? (String) source : source
                    .getClass().getSimpleName();
        else
            _className = "";
    }

    /**
     * Get parameter value associated with a parameter name
     * 
     * @param name
     *            of the parameter to get (can be null)
     * @return the value of parameter associated name
     */
    public final String get(String name)
    {
        return _map.get(name);
    }

    /**
     * Put a new parameter with his value
     * 
     * @param name
     *            of the parameter to put (must not be null)
     * @param value
     *            associate with the name parameter (can be null)
     * @return this Probe object for call factoring
     */
    public final Probe put(String name, String value)
    {
        // A null value is kept and later printed as "name=null"; a name starting with '#' is
        // stored but not printed by write().
        _map.put(name, value);

        return this;
    }

    /**
     * Put a new parameter with his value if not null
     * 
     * @param name
     *            of the parameter to put (must not be null)
     * @param value
     *            associate with the name parameter (can be null)
     * @return this Probe object for call factoring
     */
    public final Probe putIfNotNull(String name, String value)
    {
        // Skipping null keeps any value already stored under the name.
        if (value != null)
            _map.put(name, value);
        return this;
    }

    /**
     * Get a parameter value from MDC
     * 
     * @param name
     *            of the parameter
     * @return the associated parameter name value or null
     */
    public static String getMDC(String name)
    {
        return MDC.get(name);
    }

    /**
     * Set failure that has to be displayed in event.
     * 
     * @param error
     *            to display or null if error is not available
     * @return this Probe object for call factoring
     */
    public final Probe setFailure(Throwable error)
    {
        _error = error;
        // A null error leaves _error unset, so write() prints status=unknown at info level unless
        // the level is changed afterwards.
        _level = (error == null ? LEVEL.UNKNOWN : LEVEL.ERROR);

        // Set on the current thread's MDC even when error is null.
        MDC.put(STATUSCODE_KEY, "1");
        return this;
    }

    /**
     * Set the level and name of the event to be written.
     * 
     * @param level
     *            of the event
     * @param eventName
     *            identifier for the specific step of the current probe
     */
    protected final void setEvent(LEVEL level, String eventName)
    {
        _eventName = eventName;
        _level = level;
    }

    /**
     * Store session identifier in probe
     * 
     * @param sessionId
     *            session identifier
     * @return this Probe object for call factoring
     */
    public final Probe setSessionId(String sessionId)
    {
        // Printed only when the logger has trace enabled, see addServerInfo.
        put(MAP_SESSION, sessionId);
        return this;
    }

    /**
     * Store request information (client IP, client host) in probe.
     * 
     * @param request
     *            where to get request information
     * @return this Probe object for call factoring
     */
    public Probe setRequestInfos(HttpServletRequest request)
    {
        if (request != null)
        {
            String host = request.getRemoteHost();

            // Shares keys with setContext, so whichever of the two runs last wins for each
            // non-null value.
            putIfNotNull(MAP_CLIENT_IP, request.getRemoteAddr());
            putIfNotNull(MAP_CLIENT_HOST, host);
        }

        return this;
    }

    /**
     * Store {@code matrix.db.Context} information (user, role, client IP,
     * client host, client MAC address, location) in probe.
     * 
     * @param context
     *            where to get context information
     * @return this Probe object for call factoring
     */
    public Probe setContext(Context context)
    {
        if (context != null)
        {
            putIfNotNull(MAP_USER, context.getUser());

            String role = context.getRole();
            // 5 is the length of "ctx::", so "ctx::A.B" is stored as "A.B"; roles without the
            // prefix are stored unchanged.
            if (role != null)
                put(MAP_CTX, role.startsWith("ctx::") ? role.substring(5)
                        : role);

            putIfNotNull(MAP_CLIENT_IP, context.getIPAddress());
            putIfNotNull(MAP_CLIENT_HOST, context.getClientHost());

            // A failing MAC lookup is ignored so the location is still recorded.
            try
            {
                putIfNotNull(MAP_CLIENT_MAC, context.getMACAddress());
            }
            catch (Exception ex) {};

            String location = context.getCustomData(CTX_LOCATION);
            // With the location manager active the key is stored even when null; addUserProfile
            // then prints location=unknown.
            if (location != null || PLMSecurityLocationManager.isActive())
                put(MAP_LOCATION, location);
        }
        return this;
    }

    /**
     * Send a single standalone event.
     * 
     * Nothing is written when the logger is not enabled for info level.
     * 
     * @param level
     *            of the event
     * @param eventName
     *            identifier for the specific step of the current probe
     * @param sessionId
     *            if the associated session to run event
     */
    public void sendEvent(LEVEL level, String eventName, String sessionId)
    {
        try
        {
            // The whole event is dropped unless info is enabled, and any exception is swallowed so
            // logging never fails the caller.
            if (_logEnd.isInfoEnabled())
            {
                // The session sits in the MDC only while this line is written, for log layouts
                // that read it.
                MDC.put(MDC_SESSION, sessionId);

                setSessionId(sessionId);
                setEvent(level, eventName);
                write(_logEnd, true);

                MDC.remove(MDC_SESSION);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Send a single standalone failure event.
     * 
     * Nothing is written when the logger is not enabled for info level.
     * 
     * @param ex
     *            failure of the event (can be null)
     * @param eventName
     *            identifier for the specific step of the current probe
     * @param sessionId
     *            if the associated session to run event
     */
    public void sendEvent(Throwable ex, String eventName, String sessionId)
    {
        try
        {
            if (_logEnd.isInfoEnabled())
            {
                MDC.put(MDC_SESSION, sessionId);

                // setEvent below overrides the level to ERROR, so even a null ex is logged at
                // error with status=error.
                setFailure(ex);
                setSessionId(sessionId);
                setEvent(LEVEL.ERROR, eventName);
                write(_logEnd, true);

                MDC.remove(MDC_SESSION);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fill user {@code StringBuilder} with event parameter
     * 
     * @param sb
     *            StringBuilder to be written in logger at the end or begin
     * @param key
     *            of parameter. Value will appear after
     * @param value
     *            of parameter
     */
    protected final void fillParameter(StringBuilder sb, String key,
            Object value)
    {
        // Appends ";key=value"; a null value prints as "null".
        sb.append(";" + key + "=" + value);
    }

    /**
     * Use this method for adding parameter with a specific unit
     * 
     * @param sb
     *            StringBuilder to be written in logger at the end or begin
     * @param key
     *            of parameter. Value will appear after
     * @param value
     *            of parameter
     * @param units
     *            ot the parameter
     */
    protected final void fillParameter(StringBuilder sb, String key,
            Object value, String units)
    {
        // Units follow the value without a space, e.g. elapsed=125ms.
        sb.append(";" + key + "=" + value + units);
    }

    /**
     * Use this method for adding parameter knowing that parameter can be empty.
     * For example, You should use it for parameters identifying environment
     * conditions as IP, location, host, ...
     * 
     * @param sb
     *            StringBuilder to be written in logger at the end or begin
     * @param key
     *            of parameter. Value will appear after
     * @param value
     *            of parameter or null if unknown
     */
    protected final void fillParameterOrUnknown(StringBuilder sb, String key,
            Object value)
    {
        sb.append(";" + key + "=" + (value == null ? UNKNOWN : value));
    }

    /**
     * Add user profile into string builder in additional to user parameters at
     * the end. Unauthenticated user is identified by user=unknown
     * 
     * @param sb
     *            StringBuilder to be written in logger at the end or begin
     * @param detailed
     *            indicates if logged event is displayed on begin event or at
     *            the end (duration success or failure, ...)
     * @param logger
     *            used to save event
     */
    protected void addUserProfile(boolean detailed, StringBuilder sb,
            Logger logger)
    {
        String user = _map.get(MAP_USER);

        // The short form carries only the user; context and location appear only in detailed
        // events.
        if (!detailed)
        {
            fillParameterOrUnknown(sb, "user", user);
        }
        else
        {
            String context = _map.get(MAP_CTX);

            fillParameterOrUnknown(sb, "user", user);
            fillParameterOrUnknown(sb, "context", context);

            String location = _map.get(MAP_LOCATION);
            // An active location manager always prints a location, unknown if missing; otherwise
            // it is printed only when set.
            if (PLMSecurityLocationManager.isActive())
                fillParameterOrUnknown(sb, "location", location);
            else if (location != null)
                fillParameter(sb, "location", location);
        }
    }

    /**
     * Add server side context like session identifier into string builder in
     * additional to user parameters at the end.
     * 
     * @param sb
     *            StringBuilder to be written in logger at the end or begin
     * @param detailed
     *            indicates if logged event is displayed on begin event or at
     *            the end (duration success or failure, ...)
     * @param logger
     *            used to save event
     */
    protected void addServerInfo(boolean detailed, StringBuilder sb,
            Logger logger)
    {
        // The session is printed only at trace level, whatever the detailed flag.
        if (logger.isTraceEnabled())
        {
            String session = _map.get(MAP_SESSION);

            if (session != null)
                fillParameter(sb, "session", session);
        }
    }

    /**
     * Add client information like IP or MAC into string builder in additional
     * to user parameters at the end. Unknown information are identified by
     * parameter=unknown
     * 
     * @param sb
     *            StringBuilder to be written in logger at the end or begin
     * @param detailed
     *            indicates if logged event is displayed on begin event or at
     *            the end (duration success or failure, ...)
     * @param logger
     *            used to save event
     */
    protected void addClientInfo(boolean detailed, StringBuilder sb,
            Logger logger)
    {
        String ip = _map.get(MAP_CLIENT_IP);
        String mac = _map.get(MAP_CLIENT_MAC);
        String host = _map.get(MAP_CLIENT_HOST);

        // Always printed in this order, with unknown for anything not collected.
        fillParameterOrUnknown(sb, "clientIP", ip);
        fillParameterOrUnknown(sb, "clientHost", host);
        fillParameterOrUnknown(sb, "clientMac", mac);
    }
    
    /**
     * Write event into logger
     * 
     * @param logger
     *            used to write event message
     * @param detailed
     *            indicates if logged event is displayed on begin event or at
     *            the end (duration success or failure, ...)
     */
    protected void write(Logger logger, boolean detailed)
    {
        StringBuilder sb = new StringBuilder();

        Thread thread = Thread.currentThread();

        sb.append("tid=" + thread.getId());

        // Without a start time the current time is used, so the hash of an unstarted probe changes
        // from one event to the next.
        long time = _startTime > 0 ? _startTime : System.currentTimeMillis();
        // The cast applies before %, so time is cut to its low 32 bits and may be negative; e.g.
        // 1000003 % 1000 gives "3", while a remainder of -3 prints as "fffffffd".
        fillParameter(sb, MDC_HASH, Integer.toHexString((int) time % hashCode()));
    
        fillParameter(sb, "class", _className);
        if (_probeName != null)
            fillParameter(sb, "probe", _probeName);
        if (_eventName != null)
            fillParameter(sb, "event", _eventName);

        if (detailed)
        {
            // _startTime is never set in this class, so elapsed appears only when a subclass sets
            // it.
            if (_startTime > 0)
                fillParameter(sb, "elapsed",
                        System.currentTimeMillis() - _startTime, "ms");

            // Used heap divided by 1000, not 1024: 52428800 bytes gives mem=52428kb.
            fillParameter(
                    sb,
                    "mem",
                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                            .freeMemory()) / 1000, "kb");
        }

        addUserProfile(detailed, sb, logger);

        if (detailed)
        {
            if (_error == null)
            {
                // UNKNOWN, WARNING and ERROR print their lowercase name, INFO prints "ok", NONE
                // and DEBUG print nothing.
                if (_level.compareTo(LEVEL.DEBUG) > 0)
                    fillParameter(sb, "status",
                            _level == LEVEL.INFO ? "ok" : _level
                                    .toString().toLowerCase());
            }
            else
                fillParameter(sb, "status", "error");
        }

        addServerInfo(detailed, sb, logger);
        addClientInfo(detailed, sb, logger);

        // HashMap iteration order is unspecified, so user parameters may appear in any order.
        for (String k : _map.keySet())
            if (!k.startsWith("#"))
                fillParameter(sb, k, _map.get(k));

        // Non-detailed events are always written at info, whatever the level or error.
        if (detailed)
        {
            if (_error == null)
            {
                // UNKNOWN and NONE are written at info level; DEBUG falls through to debug.
                switch (_level)
                {
                    case ERROR:
                        logger.error(sb.toString());
                        break;
                    case WARNING:
                        logger.warn(sb.toString());
                        break;
                    case INFO:
                    case UNKNOWN:
                    case NONE:
                        logger.info(sb.toString());
                        break;
                    default:
                        logger.debug(sb.toString());
                        break;
                }
            }
            else
                // Print exception stack in controled way
                logger.error(sb.toString() + ";", _error);
        }
        else
            logger.info(sb.toString());
    }
}
