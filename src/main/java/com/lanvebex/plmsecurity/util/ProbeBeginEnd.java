package com.lanvebex.plmsecurity.util;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.MDC;

/**
 * This class allows to write event information in two steps: a first event
 * when the probe begins and a detailed event (elapsed time, memory, status,
 * parameters) when it ends.<br>
 * <br>
 * Use of the probe:
 * <ul>
 * <li>ProbeBeginEnd probe = new ProbeBeginEnd("probeName", this, loggerBegin, loggerEnd);
 * <li>probe.beginEvent(request);
 * <li><i>(call to put)</i> probe.put("param1", value1)
 * <li><i>(call to putIfNotNull)</i> probe.putIfNotNull("param2", value2)
 * <li><i>(optional if failure)</i> probe.setFailure(ex)
 * <li>probe.endEvent()
 * </ul>
 * 
 * Http headers starting with X-3DS-CLIENT- are included into the begin event.
 */
public class ProbeBeginEnd extends Probe
{
    /** Http Header containing client metadata */
    private static final String HEADER_START_3DS_CLIENT = "x-3ds-client-";

    /**
     * Keyed by thread so get() finds the probe begun in the caller's thread; every access locks
     * the map because HashMap does no locking of its own.
     */
    private static final HashMap<Thread, ProbeBeginEnd> _mapStats = new HashMap<>();

    /** Logger used to save event at the beginning. */
    protected final Logger _logBegin;

    /**
     * Create a probe without starting or logging any message
     * 
     * @param probeName
     *            identifier of the current probe (can be null)
     * @param source
     *            source class (can be null)
     * @param loggerBe
     *            Logger where to save event at the beginning or null to use
     *            the "probe" Logger
     * @param loggerEnd
     *            Logger where to save event at the end or null to use the same
     *            Logger as loggerBe
     */
    public ProbeBeginEnd(String probeName, Object source, Logger loggerBe,
            Logger loggerEnd)
    {
        // The end logger falls back to the begin logger, then to _logProbe; the begin logger falls
        // back only to _logProbe.
        super(probeName, source, loggerEnd == null ? loggerBe == null ? _logProbe
                : loggerBe
                : loggerEnd);

        _logBegin = loggerBe == null ? _logProbe : loggerBe;
    }

    private void registerToThreadMap()
    {
        synchronized (_mapStats)
        {
            _mapStats.put(Thread.currentThread(), this);
        }
    }

    private void unregisterToThreadMap()
    {
        synchronized (_mapStats)
        {
            _mapStats.remove(Thread.currentThread());
        }
    }

    /**
     * @return the probe begun in the current thread, or a new unregistered one
     */
    public static ProbeBeginEnd get()
    {
        try
        {
            ProbeBeginEnd p;
            // Any failure during lookup is swallowed, so get() never throws and falls through to a
            // fresh probe.
            synchronized (_mapStats)
            {
                p = _mapStats.get(Thread.currentThread());
            }
            if (p != null)
                return p;
        }
        catch (Throwable ex)
        {
        }

        // This probe is not registered, so values put on it are not seen by later get() calls.
        return new ProbeBeginEnd("Null", null, null, null);
    }

    public void beginEvent()
    {
        beginEvent(null);
    }

    /**
     * Log a first event with the beginning time and date
     */
    public void beginEvent(HttpServletRequest request)
    {
        try
        {
            _startTime = System.currentTimeMillis();

            // The cast applies before '%': the millisecond time is cut to int first, then reduced
            // modulo hashCode().
            MDC.put(MDC_HASH, Integer.toHexString((int) _startTime % hashCode()));

            // Registration happens even when info logging is off, so get() still finds this probe.
            registerToThreadMap();

            if (_logBegin.isInfoEnabled())
            {
                if (request != null)
                {
                    Enumeration<String> headers = request.getHeaderNames();

                    for (; headers.hasMoreElements();)
                    {
                        String header = headers.nextElement();
                        // Header names are matched without regard to case; substring(13) drops the
                        // 13-character prefix, e.g. "X-3DS-CLIENT-Name" is stored as "Name".
                        if (header != null && header.toLowerCase().startsWith(HEADER_START_3DS_CLIENT))
                            put(header.substring(13), request.getHeader(header));
                    }
                }

                write(_logBegin, false);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Log the end of the event mentioned by <i>probeName</i> attribute. This
     * method send also total time spent in the probe and all parameters
     * specified by user.
     */
    public void endEvent()
    {
        try
        {
            if (_logEnd.isInfoEnabled())
                write(_logEnd, true);

            MDC.remove(MDC_HASH);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            // Unregistering in finally removes the thread entry even if writing fails; otherwise
            // get() on a reused thread would return this finished probe.
            unregisterToThreadMap();
        }
    }
}
