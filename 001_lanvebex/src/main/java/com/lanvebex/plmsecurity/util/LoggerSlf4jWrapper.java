package com.lanvebex.plmsecurity.util;

import org.slf4j.LoggerFactory;

public class LoggerSlf4jWrapper extends Logger {

    private final org.slf4j.Logger _log4;

    public LoggerSlf4jWrapper(String name) {
        super(name);
        _log4 = LoggerFactory.getLogger(name);
    }

    @Override
    public boolean isTracing(int level) {
        switch (level) {
            case 1:
                return _log4.isDebugEnabled();
            case 2:
                return _log4.isDebugEnabled();
            case 3:
                return _log4.isTraceEnabled();

            case 0:
            default:
                return _log4.isErrorEnabled();
        }
    }

    @Override
    public void traceEntry(String methodName, Object[] params) {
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

                _log4.debug(indentText("Entering ... {} {}"), methodName, sb.toString());
            } else {
                _log4.debug(indentText("Entering ... {}"), methodName);
            }
        }
    }

    @Override
    public void traceExit(String methodName, Object returnValue) {
        if (isDebugEnabled()) {
            if (returnValue != null) {
                _log4.debug(indentText("Exiting ... {} {}"), methodName, returnValue);
            } else {
                _log4.debug(indentText("Exiting ... {}"), methodName);
            }
        }
    }

    @Override
    public void traceException(String methodName, Throwable throwable) {
        _log4.debug(indentText(methodName) + ' ' + PREFIX_EXCEPTION, throwable);
    }

    @Override
    public void traceText(String message) {
        _log4.debug(indentText(message));
    }

    @Override
    public void traceObject(String name, Object objectToDump) {
        _log4.debug(indentText("{} = {}"), name, objectToDump);
    }

    @Override
    public boolean isTraceEnabled() {
        return _log4.isTraceEnabled();
    }

    @Override
    public void trace(String message) {
        _log4.trace(indentText(message));
    }

    @Override
    public void trace(String message, Object... args) {
        _log4.trace(indentText(message), args);
    }

    @Override
    public boolean isInfoEnabled() {
        return _log4.isInfoEnabled();
    }

    @Override
    public void info(String message) {
        _log4.info(indentText(message));
    }

    @Override
    public void info(String message, Object... args) {
        _log4.info(indentText(message), args);
    }

    @Override
    public boolean isErrorEnabled() {
        return _log4.isErrorEnabled();
    }

    @Override
    public void error(String message) {
        _log4.error(indentText(message));
    }

    @Override
    public void error(String message, Object... args) {
        _log4.error(indentText(message), args);
    }

    @Override
    public void error(String message, Throwable args) {
        _log4.error(indentText(message), args);
    }

    @Override
    public boolean isWarnEnabled() {
        return _log4.isWarnEnabled();
    }

    @Override
    public void warn(String message) {
        _log4.warn(indentText(message));
    }

    @Override
    public void warn(String message, Object... args) {
        _log4.warn(indentText(message), args);
    }

    @Override
    public void warn(String message, Throwable args) {
        _log4.warn(indentText(message), args);
    }

    @Override
    public boolean isDebugEnabled() {
        return _log4.isDebugEnabled();
    }

    @Override
    public void debug(String message) {
        _log4.debug(indentText(message));
    }

    @Override
    public void debug(String message, Object... args) {
        _log4.debug(indentText(message), args);
    }

    @Override
    public void debug(String message, Throwable args) {
        _log4.debug(indentText(message), args);
    }

    @Override
    public boolean isActive() {
        return _log4.isDebugEnabled();
    }
}
