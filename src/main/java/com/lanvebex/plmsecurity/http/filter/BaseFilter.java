package com.lanvebex.plmsecurity.http.filter;

import com.lanvebex.plmsecurity.util.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Base for the servlet filters: logging helpers routed through log(), a shared date format and
 * init-parameter parsing; init and destroy do nothing.
 */
public abstract class BaseFilter implements Filter {

    protected static final String A_LINE = "--------------------------------------------------------------------";

    /**
     * Subclasses override this to log under their own logger; every helper here goes through it.
     */
    protected Logger log() {
        return _log;
    }

    // ----------------------------------------
    // information

    protected void verbose(String msg) {
        log().info(msg);
    }

    // ----------------------------------------
    // debug

    protected void debug(String msg) {
        log().debug(msg);
    }

    protected void debug(int level, String msg) {
        // 0 logs at info, 2 at trace, and 1 or any other value at debug.
        switch (level) {
            case 0:
                log().info(msg);
            break;
            case 1:
            default:
                log().debug(msg);
            break;
            case 2:
                log().trace(msg);
            break;
        }
    }

    protected boolean isDebug(int level) {
        // Below 1 checks info, exactly 1 checks debug, and 2 and above check trace.
        return level < 1 ? log().isInfoEnabled()
                : level < 2 ? log().isDebugEnabled() : log().isTraceEnabled();
    }

    // ----------------------------------------
    // common date format used by filters

    protected String getFormattedDate(Date date) {
        // SimpleDateFormat is not thread-safe, so every use of the shared instance is serialized
        // on it.
        synchronized (_tmFmt) {
            return _tmFmt.format(date);
        }
    }

    protected String getFormattedDate(long timeInMs) {
        synchronized (_tmFmt) {
            return _tmFmt.format(new Date(timeInMs));
        }
    }

    /**
     * Millisecond precision, formatted in the JVM's default time zone.
     */
    private static final SimpleDateFormat _tmFmt = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");

    // ----------------------------------------
    // utility method for filters
    protected boolean getBooleanInitParameter(FilterConfig filterConfig, String paramName, boolean defaultValue) {
        String paramValue = filterConfig.getInitParameter(paramName);
        boolean ret = defaultValue;
        if (paramValue != null) {
            // Matched case-insensitively; an absent parameter keeps the default silently, and any
            // other text keeps it with a warning at info level.
            if (paramValue.equalsIgnoreCase("true")) {
                ret = true;
            } else if (paramValue.equalsIgnoreCase("false")) {
                ret = false;
            } else {
                // unexpected value. Warn and let default value
                this.verbose(filterConfig.getFilterName() + ".init() : WARNING parameter " + paramName + " has an invalid boolean value [" + paramValue + "] - Take default: " + defaultValue);
            }
        }
        return ret;
    }

    private static final Logger _log = Logger.getLogger(BaseFilter.class);
    // ======================================================================
    // ======================================================================
    // javax.servlet.Filter implementation
    // ======================================================================
    // ======================================================================

    // ----------------------------------------------------------------------
    // filter lifecycle

    public void init(FilterConfig filterConfig) throws ServletException {
        // does nothing
    }

    public void destroy() {
        // does nothing
    }

    // ----------------------------------------------------------------------
    // http filtering

    /**
     * This method is called by the servlet container to ask the filter to process a request (request) and maybe modify the reply (response).
     * Use the filterChain to propagate to the next filter eventually
     *
     * @param req
     *                servlet request
     * @param rep
     *                servlet reponse
     * @param filterChain
     *                next filter
     * @throws IOException prob IO
     * @throws ServletException prob Servlet
     */
    public abstract void doFilter(ServletRequest req, ServletResponse rep, FilterChain filterChain)
            throws IOException, ServletException;

}
