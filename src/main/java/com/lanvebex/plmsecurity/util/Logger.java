/*
 * Provides a named tracing and logging facade with two backends: a console monitor wrapper for
 * names listed in a trace file, and an slf4j wrapper for every other name. The static initializer
 * locates the trace file, parses each line into a name and level, and registers a monitor wrapper
 * for it. getLogger then returns that registered instance, or creates and caches an slf4j wrapper.
 * Instances share the indentation logic that traceIn and traceOut use to nest output. The class
 * also keeps a thread-to-session map guarded by _lock.
 */
package com.lanvebex.plmsecurity.util;

import com.lanvebex.vplmsecurity.util.ITrace;
import com.matrixone.jsystem.util.Sys;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.slf4j.LoggerFactory;

/**
 * Utility class
 */
public abstract class Logger implements ITrace {

    // -----------------------------------------------------------------------------------------------------
    //
    // CLASS STUFF/Traces handling
    //
    // -----------------------------------------------------------------------------------------------------
    protected static final Object _lock = new Object();

    private static final int MAXINDENT = 40;
    /**
     * Session registered per thread by add and cleared by remove; every access goes through _lock.
     */
    private static final HashMap<Thread, Object> _sessionByThread         = new HashMap<Thread, Object>();
    private static boolean                       _sessionByThreadIsActive = false;

    public static final String TRACE_IN           = "{";
    public static final String TRACE_OUT          = "}";
    public static final String TRACE_OUT1         = "} ";
    public static final String EXCEPT_VALUE       = " => EXCEPTION: ";
    public static final String PREFIX_ENTERING    = "Entering...";
    public static final String PREFIX_EXITING     = "Exiting...";
    public static final String PREFIX_EXCEPTION   = "Exception...";
    public static final String PREFIX_PARAM       = "#";
    public static final String PREFIX_RETURNVALUE = "return value=";
    public static final String PREFIX_OBJECTDUMP  = "Object dump...";

    /**
     * These are declared before the static block below, so they are already set when that block
     * logs and registers; static initializers run in textual order.
     */
    private static final org.slf4j.Logger                    _log     = LoggerFactory.getLogger(Logger.class);
    private static final Hashtable<String, Logger>           loggers  = new Hashtable<String, Logger>();

    protected final String                       _traceName;

    /**
     * Activates or deactivates a trace. Only loggers running in JSystem monitor mode are affected.
     */
    public static void activateTrace(String name, int level, boolean bShall) {
        // getLogger never returns null and registers an slf4j wrapper for an unknown name. Only
        // names loaded as monitor wrappers from the trace file are switched here; any other name
        // is just cached unchanged.
        Logger logger = getLogger(name);

        // JSystem mode only
        if (logger != null && logger instanceof LoggerMonitorWrapper) {
            ( (LoggerMonitorWrapper) logger )._bTrace = bShall;
            ( (LoggerMonitorWrapper) logger )._traceLevel = level;
        }
    }

    /**
     * Returns a Trace object for the class provided as the only parameter.
     */
    public static Logger getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

    public static Logger getLogger(String name) {
        // Hashtable makes each get and put atomic on its own. A name looked up for the first time
        // gets a new slf4j wrapper cached under it, and later calls return that same instance.
        Logger logger = loggers.get(name);

        if (logger == null) {
            logger = new LoggerSlf4jWrapper(name);
            loggers.put(name, logger);
        }

        return logger;
    }
    /**
     * Returns the names of all registered loggers.
     */
    public static String[] getTraces() {

        String[] traces;
        // Locking the Hashtable itself holds off other puts, so the array size and the enumeration
        // see the same entries.
        synchronized(loggers) {
            traces = new String[loggers.size()];
            Enumeration keys = loggers.keys();

            for (int i = 0; i < traces.length; i++) {
                traces[i] = (String) keys.nextElement();
            }
        }
        return traces;
    }

    static {
        try {
            // JSystem mode only
            String path = Sys.getEnvEx("JSystemTraceFile");
            if (path != null) {
                _log.info("Logger using JSystemTraceFile={}", path);
            } else {
                // Without that value, a traces.txt resource on the classpath is used if present.
                // With neither, path stays null and every logger falls back to slf4j.
                URL url = Logger.class.getResource("/vplm/traces.txt");
                if (url != null) {
                    path = url.toURI().getPath(); // decoded: the URL's file part escapes blanks
                    _log.info("Logger using resource file {}", path);
                } else {
                    _log.info("Logger using slf4j");
                }
            }

            String tracePropertiesFilePath = path;
            if (tracePropertiesFilePath != null) {
                try {
                    File f = new File(tracePropertiesFilePath);
                    // A missing or unreadable file is skipped silently. Read failures are caught
                    // below and logged without stopping class initialization.
                    if (f.exists() && f.canRead()) {
                        FileInputStream fis = new FileInputStream(f);
                        byte[] tbuffer = new byte[fis.available()];
                        fis.read(tbuffer);
                        fis.close();

                        // Each line is one entry: lines starting with // or # are comments, and
                        // any other line is a trace name, optionally followed by a space and a
                        // level.
                        StringTokenizer allOfThem = new StringTokenizer(new String(tbuffer), "\n");
                        String traceline;
                        while (allOfThem.hasMoreTokens()) {
                            // trim also strips a carriage return left at the end of each token by
                            // splitting on newline only.
                            traceline = allOfThem.nextToken().trim();
                            if (traceline.startsWith("//") || traceline.startsWith("#")) {
                                continue;
                            }

                            int level = 0;
                            // Splits at the first space. "com.x.Foo 2" gives name com.x.Foo at
                            // level 2, "com.x.Foo on" gives level 99, and a line with no space
                            // keeps level 0.
                            int i = traceline.indexOf(' ');
                            if (i != -1) {
                                String str = traceline.substring(i + 1);
                                traceline = traceline.substring(0, i);
                                try {
                                    level = Integer.parseInt(str);
                                } catch (NumberFormatException nfException) {
                                    level = 99;
                                }
                            }

                            // Names of one character or less, including blank lines, are ignored.
                            // A repeated name replaces the earlier entry.
                            if (traceline.length() > 1) {
                                _log.info("Activating trace: {} [{}]", traceline, Integer.valueOf(level));
                                // Entries are active from the start, and getLogger returns them
                                // instead of creating slf4j wrappers.
                                loggers.put(traceline, new LoggerMonitorWrapper(traceline, level, true));
                            }
                        }
                    }
                } catch (Throwable t) {
                    _log.error("Failed to read trace file " + tracePropertiesFilePath + " - Reason: ", t);
                }
            }
        } catch (Throwable x) {
            // Any failure here keeps whatever entries were added so far; every other name gets an
            // slf4j wrapper.
            _log.warn("Failed to initialize Logger wrapping (switching to normal mode) - Reason: ", x);
        }
    }

    public static void add(Thread thread, Object session) {
        synchronized (_lock) {
            _sessionByThread.put(thread, session);
        }
    }

    public static void remove(Thread thread) {
        synchronized (_lock) {
            _sessionByThread.remove(thread);
        }
    }

    public static Object getCurrentSession() {
        synchronized (_lock) {
            return _sessionByThread.get(Thread.currentThread());
        }
    }

    public static void setSessionByThreadActive(boolean flag) {
        synchronized (_lock) {
            _sessionByThreadIsActive = flag;
        }
    }

    /**
     * True only when the flag is set and at least one thread has a session registered.
     */
    public static boolean isSessionByThreadActive() {
        synchronized (_lock) {
            return _sessionByThreadIsActive && _sessionByThread.size() > 0;
        }
    }

    /**
     * Nesting depth kept per logger instance, raised by traceIn and lowered by traceOut; callers
     * on different threads using one logger share the same value.
     */
    protected int             _traceIndent = 0;

    /**
     * Creates a logger with the given trace name.
     */
    public Logger(String name) {
        _traceName = name;
    }

    public final String getName() {
        return _traceName;
    }

    /**
     * Default is activity if tracing is on at level 1.
     */
    @Override
    public boolean isActive() {
        // For the monitor wrapper this needs a configured level of at least 1, so a trace-file
        // entry without a level (level 0) is not active here.
        return isTracing(1);
    }

    @Override
    public void traceIn(String text) {
        // The entry text and opening brace are printed at the current depth before the depth is
        // raised, so only the block's body is shifted one space.
        if (isActive()) {
            traceText(text);
            traceText(TRACE_IN);
            traceIndent();
        }
    }

    @Override
    public final void traceOut() {
        traceOut(null);
    }

    @Override
    public void traceOut(String text) {
        if (isActive()) {
            // The depth is lowered before the closing brace is printed, so the brace lines up with
            // its opening brace. With text, the brace is followed by a space and the text.
            traceUnindent();
            traceText(text == null ? TRACE_OUT : TRACE_OUT1 + text);
        }
    }

    @Override
    public void traceOut(String text, Exception x) {
        if (isActive()) {
            // The exception is traced at the inner depth, inside the block, before the block is
            // closed.
            traceException(text, x);
            traceUnindent();
            traceText(TRACE_OUT);
        }
    }

    protected String indentText(String text) {
        // At depth zero the text is returned as is, without building a new string.
        if (_traceIndent == 0) {
            return text;
        }

        StringBuilder sb = indentText(new StringBuilder(), text);

        return sb.toString();
    }

    protected StringBuilder indentText(StringBuilder sb, String text) {
        // A negative depth, reached when traceOut is called more often than traceIn, adds no
        // spaces.
        sb = _traceIndent > 0 ? indentText(sb) : sb;
        return sb.append(text);
    }

    protected StringBuilder indentText(StringBuilder sb) {
        if (_traceIndent > 0) {
            // Adds one space per level, capped at MAXINDENT: a depth of 3 gives three spaces, and
            // a depth of 55 gives 40.
            int n = Math.min(_traceIndent, MAXINDENT);
            for (int i = 0; i < n; i++) {
                sb.append(' ');
            }
        }
        return sb;
    }

    protected boolean isIndented() {
        return _traceIndent > 0;
    }

    @Override
    public void traceIndent() {
        ++_traceIndent;
    }

    @Override
    public void traceUnindent() {
        --_traceIndent;
    }

    // -----------------------------------------------------------------------------------------------------
    //
    // Abstract methods to implement
    //
    // -----------------------------------------------------------------------------------------------------

    @Override
    public abstract boolean isTracing(int traceLevel);

    public abstract void traceEntry(String methodName, Object[] params);

    public abstract void traceExit(String methodName, Object returnValue);

    @Override
    public abstract void traceException(String methodName, Throwable throwable);

    @Override
    public abstract void traceText(String message);

    public abstract void traceObject(String objectName, Object objectToDump);

    public abstract boolean isTraceEnabled();

    public abstract void trace(String message);

    public abstract void trace(String message, Object... args);

    public abstract boolean isInfoEnabled();

    public abstract void info(String message);

    public abstract void info(String message, Object... args);

    public abstract boolean isErrorEnabled();

    public abstract void error(String message);

    public abstract void error(String message, Object... args);

    public abstract void error(String message, Throwable throwable);

    public abstract boolean isWarnEnabled();

    public abstract void warn(String message);

    public abstract void warn(String message, Object... args);

    public abstract void warn(String message, Throwable throwable);

    public abstract boolean isDebugEnabled();

    public abstract void debug(String message);

    public abstract void debug(String message, Object... args);

    public abstract void debug(String message, Throwable throwable);
}
