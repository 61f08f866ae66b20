package com.lanvebex.plmsecurity.http.filter;

import com.lanvebex.plmsecurity.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP filter answering load balancer test requests.
 *
 * Checks the constraints given in the test header (metadata, type, port)
 * against this server's configuration and reports the result in response headers.
 */
public class LoadBalancerFilter extends BaseFilter {

	// Expected headers and values
	public static final String HEADER_TEST_CONSTRAINTS = "X-3ds-test-constraints";

	public static final String CST_METADATA = "metadata";
	public static final String CST_PORT = "port";
	public static final String CST_TYPE = "type";

	public static final String HEADER_TEST_RESPONSE = "X-3ds-test-ping-result";
	public static final String HEADER_TEST_RESPONSE_SERVER = "X-3ds-test-ping-response-from";

	private static class ExceptionWithCode extends Exception {
		private int _code;
		public ExceptionWithCode(int code, String message) {
			super(message);
			_code = code;
		}
		public int getCode() {
			return _code;
		}
	}

	// ----------------------------------------------------------------- Constants

	private static final Logger _log = Logger.getLogger(LoadBalancerFilter.class.getSimpleName());

	private boolean _initOK = true;
	private String _initFailureReason;

	private String _paramName;
	private String _cookieName;

	private String _serverName;
	private String _serverPort;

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
	 * @throws ServletException
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {

		super.init(config);

		//
		// Init parameters
		//
		_paramName = config.getInitParameter("paramName");
		if (_paramName == null) {
			_paramName = "serverId";
		}

		_cookieName = config.getInitParameter("cookieName");
		if (_cookieName == null) {
			_cookieName = "SERVERID";
		}

		_serverName = config.getInitParameter("serverName");
		_serverPort = config.getInitParameter("serverPort");

		_log.info("init(): param={}, cookie={}, server={}, port={}", _paramName, _cookieName, _serverName, _serverPort);

		// A missing name or port does not abort init. The filter stays in place and answers every
		// request with 503.
		if (_serverName == null) {
			_initOK = false;
			_log.error("init(): LoadBalancerFilter requires 'serverName' parameter - Add <param-name> serverName to <filter> !");
			_initFailureReason = "(missing 'serverName' parameter)";
		}

		if (_serverPort == null) {
			_initOK = false;
			_log.error("init(): LoadBalancerFilter requires 'serverPort' parameter - Add <param-name> serverPort to <filter> !");
			// Failure reasons are appended, so with both parameters missing the text is "(missing
			// 'serverName' parameter)(missing 'serverPort' parameter)".
			_initFailureReason = (_initFailureReason == null ? "" : _initFailureReason) + "(missing 'serverPort' parameter)";
		}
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
		HttpServletRequest hreq = (HttpServletRequest) request;
		HttpServletResponse hres = (HttpServletResponse) response;

		// The chain is never invoked: every request that reaches this filter is answered here,
		// either with 200 and the "ok" headers or with an error status.
		try {
			//
			// Check that Filter configuration was correctly initialized
			//
			if (!_initOK)
				throw new ExceptionWithCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Incorrect server configuration: " + _initFailureReason);

			//
			// Retrieve expected values from the test headers
			//
			String constraintsHeader = hreq.getHeader(HEADER_TEST_CONSTRAINTS);
			if (constraintsHeader == null)
				throw new ExceptionWithCode(HttpServletResponse.SC_BAD_REQUEST, "Missing required headers " + HEADER_TEST_CONSTRAINTS);

			// Split value into key/value pairs
			ByteArrayInputStream inputStream = new ByteArrayInputStream(constraintsHeader.replace(',', '\n').getBytes());
			Properties properties = new Properties();
			properties.load(inputStream);

			String metadataConstraint = properties.getProperty(CST_METADATA);
			String portConstraint = properties.getProperty(CST_PORT);
			String typeConstraint = properties.getProperty(CST_TYPE);

			// metadata is optional, while type and port are required. When both required ones are
			// missing, the message lists them as "type, port".
			if (portConstraint == null || typeConstraint == null) {
				StringBuilder missingConstraints = new StringBuilder();
				if (typeConstraint == null) {
					missingConstraints.append(CST_TYPE);
				}
				if (portConstraint == null) {
					if (missingConstraints.length() > 0)
						missingConstraints.append(", ");

					missingConstraints.append(CST_PORT);
				}

				throw new ExceptionWithCode(HttpServletResponse.SC_BAD_REQUEST, "Missing required constraint(s) " + missingConstraints.toString() + " to header " + HEADER_TEST_CONSTRAINTS);
			}

			//
			// Check that 'metadata' constraint corresponds to this server
			//
			if (metadataConstraint != null) {
				// Checks run in a fixed order and the first one that fails sets the status and the
				// message.
				if (!metadataConstraint.equals(_serverName))
					throw new ExceptionWithCode(HttpServletResponse.SC_PRECONDITION_FAILED, "Expected " + metadataConstraint + " server, got " + _serverName);
			}

			//
			// Check that 'type' and 'value' of sticky session matches this server
			//
			String typeValue; // Retrieved value from request - can be null
			boolean checkValue = true; // By default, retrieved value must match server name

			// Type names are matched ignoring case. "any" accepts the request without looking at a
			// sticky-session value.
			if ("any".equalsIgnoreCase(typeConstraint)) {
				checkValue = false;
				typeValue = null;
			}
			else if ("param".equalsIgnoreCase(typeConstraint)) {
				typeValue = hreq.getParameter(_paramName);
			}
			else if ("cookie".equalsIgnoreCase(typeConstraint)) {
				typeValue = null;
				Cookie cookies[] = hreq.getCookies();
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						// The cookie name comparison is case-sensitive, and the first cookie with
						// that name wins.
						if (cookie.getName().equals(_cookieName)) {
							typeValue = cookie.getValue();
							break;
						}
					}
				}
			}
			else
				throw new ExceptionWithCode(HttpServletResponse.SC_BAD_REQUEST, "type must be 'param', 'cookie' or 'any'");

			if (checkValue) {
				if (typeValue == null)
					throw new ExceptionWithCode(HttpServletResponse.SC_BAD_REQUEST, "Could not retrieve '" + typeConstraint + "' value from request");

				if (!typeValue.equals(_serverName))
					throw new ExceptionWithCode(HttpServletResponse.SC_PRECONDITION_FAILED, "'" + typeConstraint + "' value server should be " + _serverName + " but it is " + typeValue);
			}

			//
			// Check that 'port' corresponds to this server
			//
			try {
				// a request URL without a port uses the default port of its scheme
				URL requestURL = new URL(hreq.getRequestURL().toString());
				String port = Integer.toString(requestURL.getPort() < 0 ? requestURL.getDefaultPort() : requestURL.getPort());

				// The port actually used is checked before the port the header asks for, and both
				// must equal serverPort.
				if (!port.equals(_serverPort))
					throw new ExceptionWithCode(HttpServletResponse.SC_PRECONDITION_FAILED, "Configured port " + _serverPort + " does not correspond to the one used: " + port);

				if (!portConstraint.equals(_serverPort))
					throw new ExceptionWithCode(HttpServletResponse.SC_PRECONDITION_FAILED, "Expected " + portConstraint + " port, got " + _serverPort);
			}
			catch (MalformedURLException smex) {
				throw new ExceptionWithCode(HttpServletResponse.SC_BAD_REQUEST, "Could not retrieve port from request URL - Reason: " + smex);
			}

			//
			// Send positive acknowledgement to client
			//
			hres.addHeader(HEADER_TEST_RESPONSE, "ok");
			hres.addHeader(HEADER_TEST_RESPONSE_SERVER, _serverName + ":" + _serverPort);
			hres.setStatus(HttpServletResponse.SC_OK);
		}
		catch (ExceptionWithCode ex) {
			// Errors carry the same two headers as success and then use the exception's code.
			// After a failed init, a missing name or port prints as "null".
			_log.error("Request failed", ex);
			hres.addHeader(HEADER_TEST_RESPONSE, "Error: " + ex.getMessage());
			hres.addHeader(HEADER_TEST_RESPONSE_SERVER, _serverName + ":" + _serverPort);
			hres.sendError(ex.getCode(), ex.getMessage());
		}
	}
}
