package com.lanvebex.plmsecurity.http.filter;

import com.lanvebex.plmsecurity.util.Logger;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

public class DumpRequestFilter extends BaseFilter {
    
    private static final Logger _log = Logger.getLogger(DumpRequestFilter.class.getSimpleName()); //$NON-NLS-1$

    @Override
    protected Logger log() { return _log; }

    private static final Object _lock = new Object();
    private static final String FMT_INFO = "   | %-7s[%-16s] = "; //$NON-NLS-1$
    private static final String SIDL_CHUNKED = "/SidlChunked"; //$NON-NLS-1$
    private static final String SIDL_CHUNKED_PROCNAME = "ProcName"; //$NON-NLS-1$

    protected Pattern _exclude_pattern = null;
    protected int _level = 0;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        String excludes = filterConfig.getInitParameter("excludes"); //$NON-NLS-1$
        if (excludes != null) {
            try {
                this._exclude_pattern = Pattern.compile(excludes);
                _log.info("init(): exclude pattern = " + this._exclude_pattern); //$NON-NLS-1$
            }
            catch (Exception e) {
                _log.error("init(): invalid Regexp pattern for 'excludes' init parameter: {}", excludes); //$NON-NLS-1$
            }
        }
        
        String level = filterConfig.getInitParameter("level"); //$NON-NLS-1$
        if (level != null && !"false".equalsIgnoreCase(level)) { //$NON-NLS-1$
            this._level = 1;
            if (!"true".equals(level)) { //$NON-NLS-1$
                try {
                    this._level = Integer.parseInt(level);
                }
                catch(NumberFormatException nfe) {
                    _log.error("init(): expected int value for 'level' init parameter"); //$NON-NLS-1$
                }
            }
        }
        _log.info("init(): debug level=" + _level); //$NON-NLS-1$
    }

    private boolean isLevel(int level) {
        return this._level >= level;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        req = (HttpServletRequest)req;
        resp = (HttpServletResponse)resp;

        boolean excluded = false;
        if (this._exclude_pattern != null) {
            excluded = this._exclude_pattern.matcher(((HttpServletRequest)req).getRequestURL()).find();
        }

        HttpSession session = ((HttpServletRequest)req).getSession(false);

        if (!excluded)
        {
            synchronized (_lock) {

                verbose(""); //$NON-NLS-1$
                verbose("--------------------------------------------------------------------"); //$NON-NLS-1$
                verbose("DumpRequestFilter.doFilter(" + ((HttpServletRequest)req).getMethod() + " " + ((HttpServletRequest)req).getRequestURL() + ")");; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

                if (isLevel(1)) {
                    verbose("REQUEST:"); //$NON-NLS-1$

                    if (((HttpServletRequest)req).getRequestURI().endsWith(SIDL_CHUNKED)) {
                        String procName = ((HttpServletRequest)req).getParameter(SIDL_CHUNKED_PROCNAME);
                        if (procName != null) {
                            verbose(" +PROCESSOR: " + procName); //$NON-NLS-1$
                        }
                    }

                    Cookie[] cookies = ((HttpServletRequest)req).getCookies();
                    if (cookies != null && cookies.length > 0) {
                        verbose(" +Cookies:"); //$NON-NLS-1$
                        for(int i = 0; i < cookies.length; i++) {
                            Cookie cookie = cookies[i];
                            verbose(new Formatter().format(FMT_INFO, "cookie", cookie.getName()).toString() + cookie.getValue() + ", path=" + cookie.getPath() + ", domain=" + cookie.getDomain()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                        }
                    }
                    Enumeration<String> headers = ((HttpServletRequest)req).getHeaderNames();
                    if (headers.hasMoreElements()) {
                        verbose(" +Headers:"); //$NON-NLS-1$
                        while (headers.hasMoreElements()) {
                            String name = headers.nextElement();
                            verbose(new Formatter().format(FMT_INFO, "header", name).toString() + ((HttpServletRequest)req).getHeader(name)); //$NON-NLS-1$
                        }
                    }
                    Enumeration<String> parameters = ((HttpServletRequest)req).getParameterNames();
                    if (parameters.hasMoreElements()) {
                        verbose(" +Parameters:"); //$NON-NLS-1$
                        while (parameters.hasMoreElements()) {
                            String name = parameters.nextElement();
                            verbose(new Formatter().format(FMT_INFO, "param", name).toString() + ((HttpServletRequest)req).getParameter(name)); //$NON-NLS-1$
                        }
                    }
                    verbose(" +Infos:"); //$NON-NLS-1$
                    verbose("   | request[auth_type       ] = " + ((HttpServletRequest)req).getAuthType()); //$NON-NLS-1$
                    verbose("   | request[remote user     ] = " + ((HttpServletRequest)req).getRemoteUser()); //$NON-NLS-1$
                    verbose("   | request[principal       ] = " + ((HttpServletRequest)req).getUserPrincipal()); //$NON-NLS-1$
                    verbose("   | request[req_session     ] = " + ((HttpServletRequest)req).getRequestedSessionId()); //$NON-NLS-1$

                    if (isLevel(2)) {
                        resp = new DumpResponseWrapper((HttpServletResponse)resp);
                        if (isLevel(3)) {
                            req = new DumpRequestWrapper((HttpServletRequest)req);
                        }
                    }

                    if (session != null && isLevel(1)) {
                        verbose("SESSION (input):"); //$NON-NLS-1$
                        verbose(" | session  [ID              ] = " + session.getId()); //$NON-NLS-1$
                        verbose(" | session  [creation        ] = " + getFormattedDate(session.getCreationTime())); //$NON-NLS-1$
                        verbose(" | session  [accessed        ] = " + getFormattedDate(session.getLastAccessedTime())); //$NON-NLS-1$
                    }

                }

                verbose("chain.doFilter() ..."); //$NON-NLS-1$
            }
        }

        try {
            chain.doFilter(req, resp);
        }
        catch (IOException ioex)
        {
            verbose("EXCEPTION: " + ioex); //$NON-NLS-1$
            throw(ioex);
        }
        catch (ServletException servex)
        {
            verbose("EXCEPTION: " + servex); //$NON-NLS-1$
            throw(servex);
        }
        catch (RuntimeException rex)
        {
            verbose("EXCEPTION: " + rex); //$NON-NLS-1$
            throw(rex);
        }
        finally {
            if (!excluded)
            {
                synchronized (_lock) {
                    // the following debug info has to be implemented in a finally block to catch any thrown exception
                    verbose("RESPONSE to: " + ((HttpServletRequest)req).getRequestURL()); //$NON-NLS-1$
                    verbose(" | status code           = " + ((HttpServletResponse)resp).getStatus()); //$NON-NLS-1$
                    
                    if (isLevel(1)) {
                        boolean contentTypeFound = false;
                        Collection<String> respHeaders = ((HttpServletResponse)resp).getHeaderNames();
                        if (respHeaders.size() > 0) {
                            verbose(" +Response Headers:"); //$NON-NLS-1$
                            for(String respHeaderName : respHeaders) {
                                if (!contentTypeFound && "content-type".equalsIgnoreCase(respHeaderName)) { //$NON-NLS-1$
                                    contentTypeFound = true;
                                }
                                verbose(new Formatter().format(FMT_INFO, "header", respHeaderName).toString() + ((HttpServletResponse)resp).getHeader(respHeaderName)); //$NON-NLS-1$
                            }
                        }
                        
                        if (!contentTypeFound) {
                            verbose(" +Infos:"); //$NON-NLS-1$
                            verbose("   | response[Content-Type   ] = " + ((HttpServletResponse)resp).getContentType()); //$NON-NLS-1$
                        }
                        
                        if (session == null) {
                            HttpSession newsession = ((HttpServletRequest)req).getSession(false);
                            if (newsession != null) {
                                verbose("SESSION (output):"); //$NON-NLS-1$
                                verbose(" | session  [ID              ] = " + newsession.getId()); //$NON-NLS-1$
                                verbose(" | session  [is new          ] = " + newsession.isNew()); //$NON-NLS-1$
                                verbose(" | session  [creation        ] = " + getFormattedDate(newsession.getCreationTime())); //$NON-NLS-1$
                            }
                        }
                    }
    
                    verbose("--------------------------------------------------------------------"); //$NON-NLS-1$
                }
            }
        }
    }
    

    // -----------------------------------------------------------------------------------------------
    // Inner class: DumpRequestWrapper
    // -----------------------------------------------------------------------------------------------

    private class DumpRequestWrapper extends HttpServletRequestWrapper {
        
        public DumpRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public Object getAttribute(String name) {
            printStack("DumpRequestWrapper.getAttribute(" + name + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            return super.getAttribute(name);
        }

        @Override
        public String getHeader(String name) {
            printStack("DumpRequestWrapper.getHeader(" + name + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            return super.getHeader(name);
        }
        @Override
        public long getDateHeader(String name) {
            printStack("DumpRequestWrapper.getDateHeader(" + name + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            return super.getDateHeader(name);
        }

        @Override
        public String getContentType() {
            String contentType = super.getContentType();
            printStack("DumpRequestWrapper.getContentType() = " + contentType); //$NON-NLS-1$
            return contentType;
        }
        
        @Override
        public String getContextPath() {
            String contextPath = super.getContextPath();
            printStack("DumpRequestWrapper.getContextPath() = " + contextPath); //$NON-NLS-1$
            return contextPath;
        }
        
        @Override
        public String getRequestURI() {
            String requestURI = super.getRequestURI();
            printStack("DumpRequestWrapper.getRequestURI() = " + requestURI); //$NON-NLS-1$
            return requestURI;
        }
        
        @Override
        public ServletContext getServletContext() {
            ServletContext context = super.getServletContext();
            printStack("DumpRequestWrapper.getServletContext()"); //$NON-NLS-1$
            return context;
        }
        
        @Override
        public String getServletPath() {
            String servletPath = super.getServletPath();
            printStack("DumpRequestWrapper.getServletPath() = " + servletPath); //$NON-NLS-1$
            return servletPath;
        }
        
        private void printStack(String msg) {
            synchronized (_lock) {
                _log.info(msg);
                if (_log.isTraceEnabled()) {
                    Throwable t = new Throwable();
                    _log.trace("Stack trace:", t); //$NON-NLS-1$
                }
            }
        }      
    }
    
    
    // -----------------------------------------------------------------------------------------------
    // Inner class: DumpResponseWrapper
    // -----------------------------------------------------------------------------------------------

    private class DumpResponseWrapper extends HttpServletResponseWrapper {

        public DumpResponseWrapper(HttpServletResponse response) {
            super(response);
        }
        
        @Override
        public void setStatus(int sc) {
            printStack("DumpResponseWrapper.setStatus(" + sc + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            super.setStatus(sc);
        }
        
        @Override
        public void setStatus(int sc, String sm) {
            printStack("DumpResponseWrapper.setStatus(" + sc + "," + sm + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            super.setStatus(sc, sm);
        }
        
        @Override
        public void sendRedirect(String location) throws IOException {
            printStack("DumpResponseWrapper.sendRedirect(" + location + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            super.sendRedirect(location);
        }
        
        @Override
        public void sendError(int sc) throws IOException {
            printStack("DumpResponseWrapper.sendError(" + sc + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            super.sendError(sc);
        }

        @Override
        public void sendError(int sc, String sm) throws IOException {
            printStack("DumpResponseWrapper.sendError(" + sc + "," + sm + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            super.sendError(sc, sm);
        }
        
        @Override
        public void setHeader(String name, String value) {
            printStack("DumpResponseWrapper.setHeader(" + name + "," + value + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            super.setHeader(name, value);
        }

        @Override
        public void addHeader(String name, String value) {
            printStack("DumpResponseWrapper.addHeader(" + name + "," + value + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            super.addHeader(name, value);
        }
        
        @Override
        public void addCookie(Cookie cookie) {
            printStack("DumpResponseWrapper.addCookie(" + cookie + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            super.addCookie(cookie);
        }
        
        @Override
        public void setContentType(String type) {
            printStack("DumpResponseWrapper.setContentType(" + type + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            super.setContentType(type);
        }
        
        private void printStack(String msg) {
            synchronized (_lock) {
                _log.info(msg);
                if (_log.isTraceEnabled()) {
                    Throwable t = new Throwable();
                    _log.trace("Stack trace:", t); //$NON-NLS-1$
                }
            }
        }      
    }
}
