package com.lanvebex.plmsecurity.session;

import com.lanvebex.plmsecurity.util.Logger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Records the creation and destruction of HTTP sessions in PLMSessionServices (see DumpSessionServlet)
 */
public class HttpSessionSnoopListener implements HttpSessionListener
{
    private static final Logger _log = Logger.getLogger(HttpSessionSnoopListener.class);
    /**
     * Volatile so that a change made by setActive on one thread is seen by the container threads
     * calling the listener.
     */
    private static volatile boolean _gbActive = false;

    /**
     * Registered by the container: recording starts
     */
    public HttpSessionSnoopListener()
    {
        _log.debug("HttpSessionSnoopListener: registered");
        // Creating the listener turns recording on again, even after an earlier setActive(false).
        _gbActive = true;
    }

    public static boolean isActive()
    {
        return _gbActive;
    }

    /**
     * Starts or stops the recording of session events
     */
    public static void setActive(boolean bActive)
    {
        _log.info("HttpSessionSnoopListener: active={}", bActive);
        _gbActive = bActive;
    }

    @Override
    public void sessionCreated(HttpSessionEvent event)
    {
        // The Throwable captures the caller's stack and is not thrown. Sessions created while
        // inactive are never listed, so their later removal finds nothing.
        if (_gbActive)
            PLMSessionServices.addSession(event, new Throwable());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event)
    {
        if (_gbActive)
            PLMSessionServices.removeSession(event, new Throwable());
    }
}
