/*
 * Keeps a process-wide registry of live HttpSession objects and a log of their "new" and "destroy"
 * events in two static Vectors shared by all threads. addSession and removeSession take the
 * container's HttpSessionEvent plus a Throwable carrying the caller's stack, update the registry,
 * print to the console depending on the log level, and append an event. Readers such as the dump
 * servlet use the sizes, iterators and findSession. The show-stack flag controls console stack
 * printing and is also read as a display default.
 */
package com.lanvebex.plmsecurity.session;

import com.lanvebex.plmsecurity.util.Logger;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import matrix.db.Context;

/**
 * Keeps track of the live HTTP sessions and of their creation/destruction events.
 */
public class PLMSessionServices
{
 /**
  * SimpleDateFormat instances keep mutable state, so verbose formats under this object's lock.
  */
 private final static SimpleDateFormat _tmFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
 /**
  * Each Vector call is synchronized on its own, but a check followed by a use spans two calls.
  */
 private static final Collection<HttpSession> _sessions = new Vector<HttpSession>();
 private static final Collection<HttpSessionSnoopEvent> _sessionEvents = new Vector<HttpSessionSnoopEvent>();
 public static final Logger _log = Logger.getLogger(PLMSessionServices.class);
 private static boolean _gbShowStack = false;

 public static boolean isShowStack()
 {
  return _gbShowStack;
 }

 public static void setShowStack(boolean bShow)
 {
  _log.trace("PLMSessionServices: show stack={}", bShow);
  _gbShowStack = bShow;
 }

 /**
  * Prefixes the message with a millisecond timestamp and the current thread name.
  */
 protected static void verbose(PrintStream out, String sMsg)
 {
  String sTime;
  synchronized (_tmFmt)
  {
   sTime = _tmFmt.format(new Date());
  }
  out.println(sTime + " ["
   + Thread.currentThread().getName() + "] " + sMsg);
 }

 /**
  * A null event or session is ignored and no event is recorded. Otherwise the session is added, a
  * debug log level dumps all sessions, a trace level prints one line, and a "new" event is
  * appended last.
  */
 public static void addSession(HttpSessionEvent event, Throwable xStack)
 {
  if (event == null)
   return;

  HttpSession session = event.getSession();

  if (session == null)
   return;

  _sessions.add(session);
  
  if (_log.isDebugEnabled())
   dumpSessions(System.out);
   
  if (_log.isTraceEnabled())
  {
   verbose(System.out, "HttpSession(" + session.getId() + ") : add     (size=" + _sessions.size()
    + ") @" + Integer.toHexString(session.hashCode()));
  }

  // The stack is printed only when the flag is on, a stack was given and debug logging is enabled.
  if (_gbShowStack && xStack != null && _log.isDebugEnabled())
   xStack.printStackTrace();

  // -- Add a lifeline event
  HttpSessionSnoopEvent lifeEvent = new HttpSessionSnoopEvent(event, "new", xStack);
  _sessionEvents.add(lifeEvent);
 }

 /**
  * Comparison ignores case, e.g. "abc" and "ABC" match; a null on either side never matches.
  */
 public static boolean compareSessions(String sid1, String sid2)
 {
  return(sid1 != null && sid2 != null ? sid1.equalsIgnoreCase(sid2) : false);
 }

 /**
  * Returns the first tracked session whose id matches, or null; a null sid never matches.
  */
 public static HttpSession findSession(String sid)
 {
  for(HttpSession obj : _sessions)
   if (obj != null && compareSessions(obj.getId(), sid))
   {
    _log.trace("findSession({}): found!", sid);
    return(obj);
   }
  _log.trace("findSession({}): not found!", sid);
  return(null);
 }

 /**
  * Mirrors addSession, but the destroy line is printed at every log level and the event is named
  * "destroy".
  */
 public static void removeSession(HttpSessionEvent event, Throwable xStack)
 {
  if (event == null)
   return;

  HttpSession session = event.getSession();

  if (session == null)
   return;

  _sessions.remove(session);
  
  if (_log.isDebugEnabled())
   dumpSessions(System.out);
  
  verbose(System.out, "HttpSession(" + session.getId() + ") : destroy (size=" + _sessions.size() + ") @"
   + Integer.toHexString(session.hashCode()));

  if (_gbShowStack && xStack != null && _log.isDebugEnabled())
   xStack.printStackTrace();

  // -- Add a lifeline event
  HttpSessionSnoopEvent lifeEvent = new HttpSessionSnoopEvent(event, "destroy", xStack);
  _sessionEvents.add(lifeEvent);
 }

 public static void dumpSessions(PrintStream out)
 {
  verbose(out, "HttpSession: dump() - Sessions: " + _sessions.size());
  // a copy (taken under the Vector's lock) is iterated: other threads add and remove sessions
  for(HttpSession obj : new Vector<HttpSession>(_sessions))
  {
   if (obj == null)
    verbose(out, " | (null)");
   else
   {
    // The attribute is cast to Context only for its user name.
    Object ctx = obj.getAttribute("ematrix.context");

    if (ctx == null)
     verbose(out, " | " + obj.getId() + " | @" + Integer.toHexString(obj.hashCode()) + " | ctx: null");
    else
     verbose(out, " | " + obj.getId() + " | @" + Integer.toHexString(obj.hashCode()) + " | ctx: @"
      + ctx.hashCode() + ", user=" + ((Context) ctx).getUser());
   }
  }
 }

 public static int getEventsSize()
 {
  return(_sessionEvents.size());
 }

 /**
  * Only the event history is cleared; the session registry is untouched.
  */
 public static void clearEvents()
 {
  _sessionEvents.clear();
 }

 public static Iterator<HttpSessionSnoopEvent> getEventsIterator()
 {
  return(_sessionEvents.iterator());
 }

 public static int getSessionsSize()
 {
  return(_sessions.size());
 }

 public static Iterator<HttpSession> getSessionsIterator()
 {
  return(_sessions.iterator());
 }
} // Class PLMSessionServices
