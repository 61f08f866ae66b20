/*
 * Forwards tracing and logging to an slf4j logger of the same name; Logger uses this wrapper for
 * every name not listed in the trace file. Logger's integer trace levels are mapped onto slf4j
 * levels. Logger's indentation is put in front of each message or format pattern, so nested trace
 * blocks appear shifted in the slf4j output.
 */
package com.lanvebex.plmsecurity.util;

import org.slf4j.LoggerFactory;

public class LoggerSlf4jWrapper extends Logger {

    private final org.slf4j.Logger _slf4jLogger;

    public LoggerSlf4jWrapper(String name) {
        super(name);
        _slf4jLogger = LoggerFactory.getLogger(name);
    }

    @Override
    public boolean isTracing(int level) {
        // Levels 1 and 2 map to debug, 3 to trace, and 0 or any other value to error. So traceIn
        // and traceOut output through isActive needs debug enabled.
        switch (level) {
            case 1:
                return _slf4jLogger.isDebugEnabled();
            case 2:
                return _slf4jLogger.isDebugEnabled();
            case 3:
                return _slf4jLogger.isTraceEnabled();

            case 0:
            default:
                return _slf4jLogger.isErrorEnabled();
        }
    }

    @Override
    public void traceEntry(String methodName, Object[] params) {
        // Entry text, including the parameter list, is only built when debug is enabled.
        if (isDebugEnabled()) {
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

                // indentText shifts only the pattern, so the two {} placeholders still take
                // methodName and the joined parameter list, which has the form "#0=a,#1=b".
                _slf4jLogger.debug(indentText("Entering ... {} {}"), methodName, sb.toString());
            } else {
                _slf4jLogger.debug(indentText("Entering ... {}"), methodName);
            }
        }
    }

    @Override
    public void traceExit(String methodName, Object returnValue) {
        if (isDebugEnabled()) {
            if (returnValue != null) {
                _slf4jLogger.debug(indentText("Exiting ... {} {}"), methodName, returnValue);
            } else {
                _slf4jLogger.debug(indentText("Exiting ... {}"), methodName);
            }
        }
    }

    @Override
    public void traceException(String methodName, Throwable throwable) {
        // Passing the throwable as the last argument lets slf4j print its stack trace. The
        // indented method name is followed by a space and the exception prefix.
        _slf4jLogger.debug(indentText(methodName) + ' ' + PREFIX_EXCEPTION, throwable);
    }

    @Override
    public void traceText(String message) {
        // No level check here: slf4j drops the message itself when debug is off, though the
        // indented string is built either way.
        _slf4jLogger.debug(indentText(message));
    }

    @Override
    public void traceObject(String name, Object objectToDump) {
        // Uses slf4j placeholders, so the object's toString runs only if debug is enabled.
        _slf4jLogger.debug(indentText("{} = {}"), name, objectToDump);
    }

    @Override
    public boolean isTraceEnabled() {
        return _slf4jLogger.isTraceEnabled();
    }

    @Override
    public void trace(String message) {
        _slf4jLogger.trace(indentText(message));
    }

    @Override
    public void trace(String message, Object... args) {
        // Indentation goes into the pattern only; slf4j substitutes the arguments.
        _slf4jLogger.trace(indentText(message), args);
    }

    @Override
    public boolean isInfoEnabled() {
        return _slf4jLogger.isInfoEnabled();
    }

    @Override
    public void info(String message) {
        _slf4jLogger.info(indentText(message));
    }

    @Override
    public void info(String message, Object... args) {
        _slf4jLogger.info(indentText(message), args);
    }

    @Override
    public boolean isErrorEnabled() {
        return _slf4jLogger.isErrorEnabled();
    }

    @Override
    public void error(String message) {
        _slf4jLogger.error(indentText(message));
    }

    @Override
    public void error(String message, Object... args) {
        _slf4jLogger.error(indentText(message), args);
    }

    @Override
    public void error(String message, Throwable throwable) {
        _slf4jLogger.error(indentText(message), throwable);
    }

    @Override
    public boolean isWarnEnabled() {
        return _slf4jLogger.isWarnEnabled();
    }

    @Override
    public void warn(String message) {
        _slf4jLogger.warn(indentText(message));
    }

    @Override
    public void warn(String message, Object... args) {
        _slf4jLogger.warn(indentText(message), args);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        _slf4jLogger.warn(indentText(message), throwable);
    }

    @Override
    public boolean isDebugEnabled() {
        return _slf4jLogger.isDebugEnabled();
    }

    @Override
    public void debug(String message) {
        _slf4jLogger.debug(indentText(message));
    }

    @Override
    public void debug(String message, Object... args) {
        _slf4jLogger.debug(indentText(message), args);
    }

    @Override
    public void debug(String message, Throwable throwable) {
        _slf4jLogger.debug(indentText(message), throwable);
    }

    @Override
    public boolean isActive() {
        // Overrides Logger's default with the same condition as isTracing(1) here, asked of slf4j
        // directly.
        return _slf4jLogger.isDebugEnabled();
    }
}
