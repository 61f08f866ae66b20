package com.lanvebex.plmsecurity.session;

import java.util.Date;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

/**
 * One creation/destruction event of an HTTP session, as recorded by HttpSessionSnoopListener
 */
public class HttpSessionSnoopEvent
{
    /**
     * Time and thread are taken when the event object is built, on the thread that raised the
     * session event, not when it is read later.
     */
    private final Date _time = new Date();
    private final String _thread = Thread.currentThread().getName();
    private final String _sessionRef;
    private final String _session;
    private final String _name;
    /**
     * Never thrown; it only carries the call stack of the place that raised the event, and it may
     * be null.
     */
    private final Throwable _stack;

    /**
     * @param event the session event
     * @param name the event name: "new" or "destroy"
     * @param stack the call stack of the event
     */
    public HttpSessionSnoopEvent(HttpSessionEvent event, String name, Throwable stack)
    {
        HttpSession session = event.getSession();
        // -- same reference for the new and destroy events of a session
        _sessionRef = Integer.toHexString(session.hashCode());
        _session = session.getId();
        _name = name;
        _stack = stack;
    }

    public Date getTime()
    {
        return _time;
    }

    public String getThread()
    {
        return _thread;
    }

    public String getSessionRef()
    {
        return _sessionRef;
    }

    /**
     * @return the session id
     */
    public String getSession()
    {
        return _session;
    }

    public String getName()
    {
        return _name;
    }

    public Throwable getStack()
    {
        return _stack;
    }
}
