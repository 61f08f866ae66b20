/*
 * Abstract HTTP servlet base that sends both GET and POST to one processRequest hook and gives
 * subclasses shared helpers. A configuration value is looked up first as a context-wide init
 * parameter prefixed with the servlet name, then as the servlet's own init parameter, then as a
 * caller default, and the boolean variants build on that lookup. Subclasses supply the logger for
 * warnings and the request handling itself. Static helpers format timestamps and second counts for
 * display.
 */
package com.lanvebex.plmsecurity.servlet;

import com.lanvebex.plmsecurity.util.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseServlet extends HttpServlet {

    /**
     * One formatter instance is held statically and used by every getFormattedDate call from any
     * subclass.
     */
    protected static final SimpleDateFormat _tsFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    protected abstract Logger getLogger();

    protected static String getFormattedDate(Date date) {
        return _tsFmt.format(date);
    }

    /**
     * Renders a signed second count as HH:MM:SS with two-digit padding; e.g. 3725 gives 1 hour,
     * rest 125, so 2 minutes and 5 seconds: "01:02:05", while -65 gives "-00:01:05".
     */
    protected static String getFormattedTime(long seconds) {
        StringBuilder duration = new StringBuilder(9);

        if (seconds < 0) {
            duration.append('-');
            seconds = -seconds;
        }

        long total = seconds;
        long hour = total / 3600;
        long rest = total % 3600;
        long min = rest / 60;
        long sec = rest % 60;
        if (hour < 10) {
            duration.append('0');
        }
        duration.append(hour);
        duration.append(':');
        if (min < 10) {
            duration.append('0');
        }
        duration.append(min);
        duration.append(':');
        if (sec < 10) {
            duration.append('0');
        }
        duration.append(sec);
        return duration.toString();
    }

    // ------------------------------------------------------------------
    // CONFIG

    protected String getInitParameter(ServletConfig config, String param, String defaut) {
        // A context parameter named servletName.param overrides the servlet's own init parameter
        // of the short name; with a null default a missing value stays null.
        String val = config.getServletContext().getInitParameter(getServletName() + '.' + param);
        if (val == null) {
            val = config.getInitParameter(param);
        }
        if (val == null && defaut != null) {
            val = defaut;
        }
        return val;
    }

    /**
     * Only true or false, in any letter case, are recognised; other text logs a warning and keeps
     * the default, and an absent value keeps it silently.
     */
    protected boolean getBooleanInitParameter(ServletConfig config, String param, boolean defaut) {
        String val = getInitParameter(config, param, null);
        boolean set = defaut;
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                set = true;
            } else if (val.equalsIgnoreCase("false")) {
                set = false;
            } else {
                getLogger().warn("parameter '{}' of servlet '{}' has an invalid boolean value [{}] - Take default: {}", param, getServletName(), val, defaut);
            }
        }
        return set;
    }

    /**
     * Parses like the init-parameter variant, but unrecognised values fall back to the default
     * without logging.
     */
    protected boolean getBooleanParameter(HttpServletRequest request, String param, boolean defaut) {
        boolean set = defaut;
        String val = request.getParameter(param);
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                set = true;
            } else if (val.equalsIgnoreCase("false")) {
                set = false;
            }
        }
        return set;
    }

    /**
     * An unknown filter name raises IllegalArgumentException and a missing parameter raises
     * IllegalAccessException, so any returned value is non-null.
     */
    public static String getFilterParameter(ServletContext ctx, String filterName, String param) throws IllegalArgumentException, IllegalAccessException {
        FilterRegistration filterReg = ctx.getFilterRegistration(filterName);
        if (filterReg == null) {
            throw new IllegalArgumentException("'" + filterName + "' is not registered");
        }
        String val = filterReg.getInitParameter(param);
        if (val == null) {
            throw new IllegalAccessException("Could not retrieve '" + param + "' from '" + filterName + "' registration");
        }
        return val;
    }

    // ------------------------------------------------------------------
    // API

    protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }
}
