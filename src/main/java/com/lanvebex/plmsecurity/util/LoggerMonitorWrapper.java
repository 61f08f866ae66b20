/*
 * Writes trace and log messages to standard output, with its own on/off flag and level, for trace
 * names loaded from the trace file. The level methods print only when _bTrace is set and the
 * requested level is within _traceLevel. The entry, exit, text, exception and object trace methods
 * check _bTrace alone. Each line starts with a timestamp, the padded thread name, a five-character
 * marker, the padded trace name and the indentation kept by Logger. All printing happens under
 * Logger's shared lock, so lines from different threads do not interleave.
 */
package com.lanvebex.plmsecurity.util;

import com.lanvebex.vplmsecurity.util.ITraceActivation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class
 */
public class LoggerMonitorWrapper extends Logger implements ITraceActivation {

    // -----------------------------------------------------------------------------------------------------
    //
    // CLASS
    //
    // -----------------------------------------------------------------------------------------------------

    private static final SimpleDateFormat traceDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Minimum widths for the padded trace and thread names, so the | separator lines up whenever
     * names are no longer than these.
     */
    private static final int MAXLEN_NAME             = 36;
    private static final int MAXLEN_THREAD_NAME      = 12;
    /**
     * slf4j-style placeholder; printMessageWithParams replaces each one with the next argument.
     */
    private static final String FMT_4J_PARAM         = "{}";
    private static final int FMT_4J_PARAM_LN         = FMT_4J_PARAM.length();
    /**
     * Every marker is exactly five characters wide, so the columns after it stay aligned.
     */
    private static final String MARKER_NONE          = "-    ";
    private static final String MARKER_TRACE         = "TRACE";
    private static final String MARKER_DEBUG         = "DEBUG";
    private static final String MARKER_INFO          = "INFO ";
    private static final String MARKER_WARN          = "WARN ";
    private static final String MARKER_ERROR         = "ERROR";

    // -----------------------------------------------------------------------------------------------------
    //
    // INSTANCE
    //
    // -----------------------------------------------------------------------------------------------------

    public boolean            _bTrace      = false;

    /**
     * Highest level this wrapper prints. It is set together with _bTrace by the constructor,
     * activate or Logger.activateTrace.
     */
    public int                _traceLevel  = 0;

    /**
     * The trace name is padded once at construction, because it is written in every header.
     */
    private final String _trace_name_formatted;

    // -----------------------------------------------------------------------------------------------------

    public LoggerMonitorWrapper(String name, int level, boolean bActive) {
        super(name);
        _bTrace = bActive;
        _traceLevel = level;
        _trace_name_formatted = formatName(name, MAXLEN_NAME);
    }

    @Override
    public void activate(int level) {
        _traceLevel = level;
        // Any negative level switches tracing off. Zero or more turns it on at that level; for
        // example, activate(2) prints requests for levels up to 2.
        _bTrace = (level >= 0);
        if (level >= 0) {
            System.out.println("INFO: activate trace " + _traceName + " at level " + level);
        }
        if (level < 0) {
            System.out.println("INFO: unactivate trace " + _traceName);
        }
    }

    @Override
    public boolean isTracing(int traceLevel) {
        // A request prints when its level is at or below the configured one. Configured 2 prints
        // levels 1 and 2 but not 3; configured 99, which the trace file gives for an unparseable
        // level, prints everything.
        return _bTrace && ( (traceLevel <= _traceLevel) );
    }

    @Override
    public void traceEntry(String methodName, Object[] params) {
        // Only the on/off flag is checked here, not the level, so these lines appear even when the
        // configured level is 0.
        if (!this._bTrace) {
            return;
        }

        String info = null;
        // Parameters are listed by position, so arguments a and b give "#0=a,#1=b". A null array
        // omits the parameter part, and a null element prints as null.
        if (params != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < params.length; i++) {
                sb.append(PREFIX_PARAM);
                sb.append(i);
                sb.append('=');
                sb.append(params[i]);
                if (i < (params.length - 1)) {
                    sb.append(',');
                }
            }

            info = sb.toString();
        }

        printMessage(PREFIX_ENTERING, methodName, info);
    }

    @Override
    public void traceExit(String methodName, Object retValue) {
        if (!this._bTrace) {
            return;
        }

        String info = null;
        // A null return value leaves out the return-value part entirely.
        if (retValue != null) {
            StringBuilder sb = new StringBuilder(PREFIX_RETURNVALUE);
            sb.append(retValue);
            info = sb.toString();
        }

        printMessage(PREFIX_EXITING, methodName, info);
    }

    @Override
    public void traceException(String methodName, Throwable throwable) {
        if (!this._bTrace)
            return;

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The full stack trace is captured as text so it can be appended to the single message
        // written by printMessage.
        throwable.printStackTrace(pw);

        String exSt = sw.toString();

        // Produces a line of the form "<method> Exception... <stack trace>".
        printMessage(methodName, PREFIX_EXCEPTION, exSt);

    }

    @Override
    public void traceText(String message) {
        if (!this._bTrace) {
            return;
        }

        printMessage(null, message, null);
    }

    @Override
    public void traceObject(String name, Object objectToDump) {
        if (!this._bTrace) {
            return;
        }

        // A null object is shown as <null> instead of calling toString on it.
        printMessage(name, "=", objectToDump == null ? "<null>" : objectToDump.toString());
    }

    private void printMessage(String pre, String pst, String info) {
        StringBuilder sb = new StringBuilder(256);

        // The lock covers both building the header and printing. SimpleDateFormat is not
        // thread-safe, and formatMessageHeader is only ever called under this lock.
        synchronized (_lock) {
            // No marker is passed, so these trace lines carry the dash marker.
            formatMessageHeader(sb, null);

            if (pre != null) {
                sb.append(pre);
                sb.append(' ');
            }
            if (pst != null) {
                sb.append(pst);
                sb.append(' ');
            }
            if (info != null) {
                sb.append(info);
            }

            System.out.println(sb.toString());
        }

        if (Logger.isSessionByThreadActive()) {
        }
    }

    private void printMessageWithException(String marker, String message, Throwable throwable) {
        StringBuilder sb = new StringBuilder(256);

        synchronized (_lock) {
            formatMessageHeader(sb, marker);

            sb.append(message);
            // With a null throwable only the message is printed; otherwise the stack trace follows
            // on new lines.
            if (throwable != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);

                sb.append('\n');
                sb.append(sw.toString());
            }

            System.out.println(sb.toString());
        }

        if (Logger.isSessionByThreadActive()) {
        }
    }

    private void printMessageWithParams(String marker, String message, Object... args) {
        StringBuilder sb = new StringBuilder(256);

        synchronized (_lock) {
            formatMessageHeader(sb, marker);

            // Without arguments the message is printed verbatim, so a literal {} stays as written.
            if (args == null || args.length == 0) {
                sb.append(message);
            } else {
                try {
                    // format message
                    StringBuilder buf = new StringBuilder(256);
                    int offset = 0;
                    int j = 0;
                    int i;
                    // Each {} takes the next argument in order. Surplus placeholders stay as {}
                    // and surplus arguments are dropped, so "a {} b {}" with the single argument 1
                    // gives "a 1 b {}".
                    while ( (i = message.indexOf(FMT_4J_PARAM, offset)) >= 0) {
                        buf.append(message.substring(offset, i));
                        if (j < args.length) {
                            buf.append(args[j++]);
                        } else {
                            buf.append(FMT_4J_PARAM);
                        }

                        offset = i + FMT_4J_PARAM_LN;
                    }

                    // offset stays 0 only when no placeholder was found, so the whole message is
                    // copied. Otherwise only the text after the last placeholder is added.
                    if (offset == 0) {
                        buf.append(message);
                    } else if (offset < message.length()) {
                        buf.append(message.substring(offset));
                    }

                    sb.append(buf.toString());
                } catch (Exception ex) {
                    // If formatting throws, for example on a null message, the raw message is
                    // printed instead.
                    sb.append(message);
                }
            }

            System.out.println(sb.toString());
        }

        if (Logger.isSessionByThreadActive()) {
        }
    }

    private void formatMessageHeader(StringBuilder sb, String marker) {
        sb.append(traceDateFormatter.format(new Date()));
        sb.append(' ');
        sb.append('[');

        String thdName = formatName(Thread.currentThread().getName(), MAXLEN_THREAD_NAME);
        sb.append(thdName);

        sb.append(']');
        sb.append(' ');
        sb.append(marker != null ? marker : MARKER_NONE);
        sb.append(' ');
        sb.append(_trace_name_formatted);
        sb.append(' ');
        sb.append('|');
        sb.append(' ');

        // Logger's indentation is appended last, so nesting from traceIn shifts the message text
        // but not the header columns.
        indentText(sb);
    }

    private String formatName(String name, int len) {
        String fmt;

        // Names at or beyond the width are kept whole, never cut; shorter ones are padded with
        // spaces. For example, thread main padded to 12 becomes main followed by eight spaces.
        if (name.length() >= len) {
            fmt = name;
        } else {
            StringBuilder sb = new StringBuilder(name);
            for (int k = name.length(); k < len; k++) {
                sb.append(' ');
            }

            fmt = sb.toString();
        }

        return fmt;
    }

    @Override
    public boolean isTraceEnabled() {
        // trace messages need level 3, while info, error, warn and debug below all need only level
        // 1.
        return isTracing(3);
    }

    @Override
    public void trace(String message) {
        if (isTraceEnabled()) {
            printMessageWithParams(MARKER_TRACE, message);
        }
    }

    @Override
    public void trace(String message, Object... args) {
        if (isTraceEnabled()) {
            printMessageWithParams(MARKER_TRACE, message, args);
        }
    }

    @Override
    public boolean isInfoEnabled() {
        return isTracing(1);
    }

    @Override
    public void info(String message) {
        if (isInfoEnabled()) {
            printMessageWithParams(MARKER_INFO, message);
        }
    }

    @Override
    public void info(String message, Object... args) {
        if (isInfoEnabled()) {
            printMessageWithParams(MARKER_INFO, message, args);
        }
    }

    @Override
    public boolean isErrorEnabled() {
        return isTracing(1);
    }

    @Override
    public void error(String message) {
        if (isErrorEnabled()) {
            printMessageWithParams(MARKER_ERROR, message);
        }
    }

    @Override
    public void error(String message, Object... args) {
        if (isErrorEnabled()) {
            printMessageWithParams(MARKER_ERROR, message, args);
        }
    }

    @Override
    public void error(String message, Throwable throwable) {
        if (isErrorEnabled()) {
            printMessageWithException(MARKER_ERROR, message, throwable);
        }
    }

    @Override
    public boolean isWarnEnabled() {
        return isTracing(1);
    }

    @Override
    public void warn(String message) {
        if (isWarnEnabled()) {
            printMessageWithParams(MARKER_WARN, message);
        }
    }

    @Override
    public void warn(String message, Object... args) {
        if (isWarnEnabled()) {
            printMessageWithParams(MARKER_WARN, message, args);
        }
    }

    @Override
    public void warn(String message, Throwable throwable) {
        if (isWarnEnabled()) {
            printMessageWithException(MARKER_WARN, message, throwable);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return isTracing(1);
    }

    @Override
    public void debug(String message) {
        if (isDebugEnabled()) {
            printMessageWithParams(MARKER_DEBUG, message);
        }
    }

    @Override
    public void debug(String message, Object... args) {
        if (isDebugEnabled()) {
            printMessageWithParams(MARKER_DEBUG, message, args);
        }
    }

    @Override
    public void debug(String message, Throwable throwable) {
        if (isDebugEnabled()) {
            printMessageWithException(MARKER_DEBUG, message, throwable);
        }
    }

}
