/*
 * Logs each HTTP request and its response around the filter chain, and passes every request on
 * unchanged unless its full URL matches the excludes pattern, in which case nothing is dumped.
 * Before the chain runs it writes the method and URL and, from level 1, cookies, headers,
 * parameters, auth info and the incoming session. After the chain it writes the status, the
 * response headers, the content type and any session the chain created. From level 2 the response
 * is wrapped so that status, error, redirect, header, cookie and content-type calls are logged as
 * they happen, and from level 3 the request is wrapped too. Each block of dump lines is written
 * under one static lock, so lines from concurrent requests are not mixed within a block.
 */
package com.lanvebex.plmsecurity.http.filter;

import com.lanvebex.plmsecurity.util.Logger;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.regex.Matcher;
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

/**
 * A filter which dumps request contents to the log.
 */
public class DumpRequestFilter extends BaseFilter {
	// ----------------------------------------------------------------- Inner classes

	/**
	 * A wrapper for HttpServletRequest.
	 */
	private class DumpRequestWrapper extends HttpServletRequestWrapper {
		public DumpRequestWrapper(HttpServletRequest request) {
			super(request);
		}

		@Override
		public Object getAttribute(String name) {
			// Logged before delegating, so the call is recorded even if the wrapped request
			// throws.
			printStack("DumpRequestWrapper.getAttribute(" + name + ")");
			return super.getAttribute(name);
		}

		@Override
		public String getHeader(String name) {
			printStack("DumpRequestWrapper.getHeader(" + name + ")");
			return super.getHeader(name);
		}

		@Override
		public long getDateHeader(String name) {
			printStack("DumpRequestWrapper.getDateHeader(" + name + ")");
			return super.getDateHeader(name);
		}

		@Override
		public String getContentType() {
			// The value is read first so it can go into the message; if the wrapped call throws,
			// nothing is logged.
			String v = super.getContentType();
			printStack("DumpRequestWrapper.getContentType() = " + v);
			return v;
		}

		@Override
		public String getContextPath() {
			String v = super.getContextPath();
			printStack("DumpRequestWrapper.getContextPath() = " + v);
			return v;
		}

		@Override
		public String getRequestURI() {
			String v = super.getRequestURI();
			printStack("DumpRequestWrapper.getRequestURI() = " + v);
			return v;
		}

		@Override
		public ServletContext getServletContext() {
			ServletContext v = super.getServletContext();
			printStack("DumpRequestWrapper.getServletContext()");
			return v;
		}

		@Override
		public String getServletPath() {
			String v = super.getServletPath();
			printStack("DumpRequestWrapper.getServletPath() = " + v);
			return v;
		}

		/**
		 * Writes the message at info level and, with trace enabled, a stack trace of a fresh
		 * Throwable that shows which code made the call; holding the shared lock keeps message and
		 * trace together.
		 */
		private void printStack(String msg) {
			synchronized (_lock) {
				_log.info(msg);
				if (_log.isTraceEnabled()) {
					Throwable t = new Throwable();
					_log.trace("Stack trace:", t);
				}
			}
		}
	}

	/**
	 * A wrapper for HttpServletResponse.
	 */
	private class DumpResponseWrapper extends HttpServletResponseWrapper {
		public DumpResponseWrapper(HttpServletResponse response) {
			super(response);
		}

		@Override
		public void setStatus(int sc) {
			// Each response method logs its arguments before delegating, so the log order follows
			// the call order within the chain.
			printStack("DumpResponseWrapper.setStatus(" + sc + ")");
			super.setStatus(sc);
		}

		@Override
		public void setStatus(int sc, String sm) {
			printStack("DumpResponseWrapper.setStatus(" + sc + "," + sm + ")");
			super.setStatus(sc, sm);
		}

		@Override
		public void sendRedirect(String location) throws IOException {
			printStack("DumpResponseWrapper.sendRedirect(" + location + ")");
			super.sendRedirect(location);
		}

		@Override
		public void sendError(int sc) throws IOException {
			printStack("DumpResponseWrapper.sendError(" + sc + ")");
			super.sendError(sc);
		}

		@Override
		public void sendError(int sc, String msg) throws IOException {
			printStack("DumpResponseWrapper.sendError(" + sc + "," + msg + ")");
			super.sendError(sc, msg);
		}

		@Override
		public void setHeader(String name, String value) {
			printStack("DumpResponseWrapper.setHeader(" + name + "," + value + ")");
			super.setHeader(name, value);
		}

		@Override
		public void addHeader(String name, String value) {
			printStack("DumpResponseWrapper.addHeader(" + name + "," + value + ")");
			super.addHeader(name, value);
		}

		@Override
		public void addCookie(Cookie cookie) {
			printStack("DumpResponseWrapper.addCookie(" + cookie + ")");
			super.addCookie(cookie);
		}

		@Override
		public void setContentType(String type) {
			printStack("DumpResponseWrapper.setContentType(" + type + ")");
			super.setContentType(type);
		}

		/**
		 * Same as the request wrapper's printStack, and it uses the same static lock, so request
		 * and response lines share one order.
		 */
		private void printStack(String msg) {
			synchronized (_lock) {
				_log.info(msg);
				if (_log.isTraceEnabled()) {
					Throwable t = new Throwable();
					_log.trace("Stack trace:", t);
				}
			}
		}
	}

	// ----------------------------------------------------------------- Constants

	private static final Logger _log = Logger.getLogger(DumpRequestFilter.class.getSimpleName());

	// Lock to provide multi-thread synchronization
	private static final Object _lock = new Object();

	/**
	 * Pads the kind to 7 characters and the name to 16 without truncating longer names; "cookie"
	 * with "JSESSIONID" gives "   | cookie [JSESSIONID      ] = ".
	 */
	private static final String FMT_INFO = "   | %-7s[%-16s] = ";

	/**
	 * Request URIs ending in this suffix also have their ProcName parameter logged as the
	 * PROCESSOR line.
	 */
	private static final String SIDL_CHUNKED = "/SidlChunked";
	private static final String SIDL_CHUNKED_PROCNAME = "ProcName";

	// ----------------------------------------------------------------- Members

	protected Pattern _exclude_pattern = null;
	/**
	 * 0 dumps only the request line and the status; 1 adds request, response and session details;
	 * 2 also wraps the response; 3 also wraps the request.
	 */
	protected int _level = 0;

	// ----------------------------------------------------------------- Inherited methods

	@Override
	protected Logger log() {
		return _log;
	}

	/**
	 * Initializes the filter.
	 *
	 * @param config
	 *          filter configuration
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		//
		// Initialize parent filter params
		//
		super.init(config);

		//
		// Retrieve excludes filter param
		//
		String exclude = config.getInitParameter("excludes");
		if (exclude != null) {
			try {
				_exclude_pattern = Pattern.compile(exclude);
				_log.info("init(): exclude pattern = " + _exclude_pattern);
			}
			catch (Exception ex) {
				// On a bad pattern _exclude_pattern stays null, so no request is excluded.
				_log.error("init(): invalid Regexp pattern for 'excludes' init parameter: {}", exclude);
			}
		}

		//
		// Retrieve debug filter param
		//
		String level = config.getInitParameter("level");
		// Absent or "false" in any case keeps level 0, and exactly "true" gives 1; any other value
		// is parsed as an int and stays 1 if parsing fails, so "TRUE" yields 1 and "3" yields 3.
		if (level != null && !"false".equalsIgnoreCase(level)) {
			_level = 1;
			if (!"true".equals(level)) {
				try {
					_level = Integer.parseInt(level);
				}
				catch (NumberFormatException ex) {
					_log.error("init(): expected int value for 'level' init parameter");
				}
			}
		}

		_log.info("init(): debug level=" + _level);
	}

	private boolean isLevel(int level) {
		return (_level >= level);
	}

	/**
	 * This method is called by the servlet container in order to invoke this filter.
	 *
	 * @param request
	 *          servlet request
	 * @param response
	 *          servlet response
	 * @param chain
	 *          filter chain
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// These casts require an HTTP request and response; any other kind throws
		// ClassCastException.
		HttpServletRequest hreq = (HttpServletRequest) request;
		HttpServletResponse hres = (HttpServletResponse) response;

		boolean pattern_exclude = false;

		// If this URL pattern is in the exclude pattern list, we won't dump anything.
		if (_exclude_pattern != null) {
			// find() matches anywhere in the URL, including scheme and host, but not the query
			// string; for example, the pattern "\.css$" skips stylesheet requests.
			Matcher matcher = _exclude_pattern.matcher(hreq.getRequestURL());
			pattern_exclude = matcher.find();
		}

		// Read with getSession(false) so that no session is created; a null here later lets the
		// response dump show a session that the chain created.
		HttpSession session_in = hreq.getSession(false);

		if (!pattern_exclude) {
			synchronized (_lock) {
				verbose("");
				verbose("--------------------------------------------------------------------");
				verbose("DumpRequestFilter.doFilter(" + hreq.getMethod() + " " + hreq.getRequestURL() + ")");

				if (isLevel(1)) {
					verbose("REQUEST:");

					//
					// Check for dumping the PROCESSOR indication
					//
					if (hreq.getRequestURI().endsWith(SIDL_CHUNKED)) {
						String proc_name = hreq.getParameter(SIDL_CHUNKED_PROCNAME);
						if (proc_name != null) verbose(" +PROCESSOR: " + proc_name);
					}

					// Retrieve cookies
					Cookie cookies[] = hreq.getCookies();
					if (cookies != null && cookies.length > 0) {
						verbose(" +Cookies:");
						for (int i = 0; i < cookies.length; i++) {
							Cookie cookie = cookies[i];
							String sb = new Formatter().format(FMT_INFO, "cookie", cookie.getName()).toString();
							verbose(sb + cookie.getValue() + ", path=" + cookie.getPath() + ", domain=" + cookie.getDomain());
						}
					}

					Enumeration<String> sEnum = hreq.getHeaderNames();
					if (sEnum.hasMoreElements()) {
						verbose(" +Headers:");
						while (sEnum.hasMoreElements()) {
							String key = sEnum.nextElement();
							String sb = new Formatter().format(FMT_INFO, "header", key).toString();
							verbose(sb + hreq.getHeader(key));
						}
					}

					sEnum = hreq.getParameterNames();
					if (sEnum.hasMoreElements()) {
						verbose(" +Parameters:");
						while (sEnum.hasMoreElements()) {
							String key = sEnum.nextElement();
							String sb = new Formatter().format(FMT_INFO, "param", key).toString();
							// Only the first value of a multi-valued parameter is shown. For
							// form-encoded POSTs, reading parameters here makes the container
							// parse the body before the chain runs.
							verbose(sb + hreq.getParameter(key));
						}
					}

					verbose(" +Infos:");
					verbose("   | request[auth_type       ] = " + hreq.getAuthType());
					verbose("   | request[remote user     ] = " + hreq.getRemoteUser());
					verbose("   | request[principal       ] = " + hreq.getUserPrincipal());
					verbose("   | request[req_session     ] = " + hreq.getRequestedSessionId());

					if (isLevel(2)) {
						// Wrapping happens only inside the level-1 block, and the wrapped objects
						// are what the chain and the finally block use.
						hres = new DumpResponseWrapper(hres);
						if (isLevel(3)) hreq = new DumpRequestWrapper(hreq);
					}

					if (session_in != null && isLevel(1)) {
						verbose("SESSION (input):");
						verbose(" | session  [ID              ] = " + session_in.getId());
						verbose(" | session  [creation        ] = " + getFormattedDate(session_in.getCreationTime()));
						verbose(" | session  [accessed        ] = " + getFormattedDate(session_in.getLastAccessedTime()));
					}
				}

				// The lock is released before the chain runs, so other requests can dump while
				// this one is processed.
				verbose("chain.doFilter() ...");
			}
		}

		try {
			// Pass on the request and response to the next filter in the chain
			chain.doFilter(hreq, hres);
		}
		catch (IOException ex) {
			// Each handler logs the exception and rethrows it unchanged; Errors skip this line,
			// but the finally block still runs.
			verbose("EXCEPTION: " + ex);
			throw ex;
		}
		catch (ServletException ex) {
			verbose("EXCEPTION: " + ex);
			throw ex;
		}
		catch (RuntimeException ex) {
			verbose("EXCEPTION: " + ex);
			throw ex;
		}
		finally {
			// Runs even when the chain threw, so the status shown is whatever was set before the
			// failure.
			if (!pattern_exclude) {
				synchronized (_lock) {
					verbose("RESPONSE to: " + hreq.getRequestURL());
					verbose(" | status code           = " + hres.getStatus());

					if (isLevel(1)) {
						boolean contentType = false;
						Collection<String> rHeaders = hres.getHeaderNames();
						if (rHeaders.size() > 0) {
							verbose(" +Response Headers:");
							for (String header : rHeaders) {
								// If no response header is named content-type in any case, the
								// content type is printed separately, so it is shown whichever way
								// it was set.
								if (!contentType && "content-type".equalsIgnoreCase(header)) contentType = true;
								String sb = new Formatter().format(FMT_INFO, "header", header).toString();
								// For a header set more than once, getHeader returns only the
								// first value.
								verbose(sb + hres.getHeader(header));
							}
						}

						if (!contentType) {
							verbose(" +Infos:");
							verbose("   | response[Content-Type   ] = " + hres.getContentType());
						}

						// Only when the request arrived without a session, so the output shows a
						// session created during the chain; isNew is true until the client joins
						// it.
						if (session_in == null) {
							HttpSession session = hreq.getSession(false);
							if (session != null) {
								verbose("SESSION (output):");
								verbose(" | session  [ID              ] = " + session.getId());
								verbose(" | session  [is new          ] = " + session.isNew());
								verbose(" | session  [creation        ] = " + getFormattedDate(session.getCreationTime()));
							}
						}
					}

					verbose("--------------------------------------------------------------------");
				}
			}
		}
	}
}
