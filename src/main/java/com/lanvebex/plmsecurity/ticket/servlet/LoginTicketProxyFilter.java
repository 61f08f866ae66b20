package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.LoginTicketAuthenticationException;
import com.lanvebex.plmsecurity.ticket.LoginTicketConverter;
import com.lanvebex.plmsecurity.ticket.LoginTicketException;
import com.lanvebex.plmsecurity.ticket.LoginTicketExceptionConstants;
import com.lanvebex.plmsecurity.util.Logger;
import com.matrixone.servlet.FrameworkServlet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLDecoder;

/**
 * Validate a proxy login ticket and authenticate the request with it.
 * 
 * The ticket is read from an HTTP Header parameter; this is a specific proxy mechanism
 * which is different from the standard mechanism (see LoginTicketAuthenticationFilter).
 * 
 */

public class LoginTicketProxyFilter extends LoginTicketAuditLog implements Filter, LoginTicketExceptionConstants
{
	private static final String LT_PROXY_HEADER="X-3DSLogin-proxy";
	private static final String LT_PROXY_FROM_HEADER="X-3DSLogin-proxy-from";
	
	private static final Logger _log = Logger.getLogger(LoginTicketProxyFilter.class);
    
    /**
     * Any non-empty DS_IN_CLOUD or PodDefinitionName counts as cloud; their values are not
     * checked.
     */
    private static boolean isCloudEnvironment()
    {
		boolean inCloud = false;
		String sDsInCloud = System.getenv("DS_IN_CLOUD");
		String sPodDefinitionName = System.getenv("PodDefinitionName");
		if ((sDsInCloud != null && !sDsInCloud.isEmpty()) || (sPodDefinitionName != null && !sPodDefinitionName.isEmpty()))
		    inCloud = true;
		
		return inCloud;
	}
    
	/**
     * Initialization if ever needed
     * 
     * @param filterConfig
     */
    public void init(FilterConfig filterConfig) throws ServletException 
    {
        _log.info("init()");
    }

	/**
	 * Check if a proxy ticket is present and validate it
	 * 
	 * @param  	request
	 * @param 	response
	 * @param  chain
	 * @throws IOException
	 * @throws ServletException
     *             Failure to reach the next filter of the chain
	 */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException 
    {
        // Stays true unless a well-formed proxy ticket arrives in a cloud environment without a
        // logged-in session. Every other case goes down the chain unchanged.
        boolean bIgnoreProxy = true;
		HttpServletRequest   req  = (HttpServletRequest) request;
		HttpServletResponse  res = (HttpServletResponse) response;

        HttpSession session = req.getSession(false);

    	String ticketString = null;
        String proxyTicket = req.getHeader(LT_PROXY_HEADER);
        if (proxyTicket != null && !proxyTicket.isEmpty()) 
        {
        	//Check if there is already a session
        	boolean bExistingSession = ((session != null) && (FrameworkServlet.isLoggedIn(session)));
        	// Unlike the standard filter, an existing session does not fail the request. The
        	// ticket is ignored, an error header and an audit entry are added, and the request
        	// continues on that session.
        	if(bExistingSession) 
        	{
        		_log.debug("proxy ticket ignored because there is an authenticated session");
				res.addHeader(LT_PROXY_HEADER, "Ticket cannot be used because there is already a session");
    			logErrorLogin(null, proxyTicket, "", 2, "Already logged in");
        	}
        	else
        	{
        		boolean bIsCloudEnv = isCloudEnvironment();
        		// Proxy tickets are accepted only in a cloud environment.
        		if (!bIsCloudEnv)
        		{
            		_log.debug("proxy ticket ignored because it is OnPremise");
				res.addHeader(LT_PROXY_HEADER, "Ticket cannot be used OnPremise");
    			logErrorLogin(null, proxyTicket, "", 2, "Invalid for OnPremise");
        		}
        		else
        		{
            		String decodedProxyTicket;
            		try
            		{
            			decodedProxyTicket = URLDecoder.decode(proxyTicket, "UTF-8");
            		}
            		catch (IllegalArgumentException e)
            		{
            			// The empty string never starts with "LT0-", so a malformed escape falls
            			// into the wrong-format branch instead of leaving the filter.
            			decodedProxyTicket = ""; // a malformed escape: not the expected format
            		}
            		// The prefix must be followed by at least one character. "LT0-x" is the
            		// shortest accepted value; "LT0-" alone is ignored. "LT0-{XXX}abc" leaves
            		// "{XXX}abc" for the converter.
            		bIgnoreProxy = !(decodedProxyTicket.startsWith("LT0-") && 5 <= decodedProxyTicket.length());
            		if (bIgnoreProxy)
	            	{
	            		_log.debug("proxy ticket ignored has not expected format");
					res.addHeader(LT_PROXY_HEADER, "Wrong format");
		    			logErrorLogin(null, decodedProxyTicket, "", 2, "Wrong format");
            		}
            		else
            		{
            			// strip the "LT0-" prefix
            			ticketString = decodedProxyTicket.substring(4);
            		}
        		}
        	}
        }//endif proxyTicket
        
        if (bIgnoreProxy) //When there is no proxy ticket or the proxy ticket is ignored 
        {
            chain.doFilter(request, response);
            return;
        }
        
        String username = null;
		_log.debug("checking proxy ticket");
        
        String urlToCheckServer = req.getHeader(LT_PROXY_FROM_HEADER);
        // Any non-empty from-header ends the request with 501, and nothing is chained.
        if(urlToCheckServer != null && !urlToCheckServer.isEmpty()) 
		{
            _log.debug("validating proxy ticket on url {}",urlToCheckServer);
    			logErrorLogin(null, ticketString, "", 2, "Not supported");
            LoginTicketServlet.sendError(_log, res, HttpServletResponse.SC_NOT_IMPLEMENTED, "remote proxy ticket validation is currently not supported");
            return;
		}

        LoginTicket loginticket;
		try 
		{
	        try 
	        {
	        	// The ticket is decoded first so a format error gets its own audit reason. The
	        	// result is then replaced by the one from validateLoginTicket.
	        	loginticket = LoginTicketConverter.toTicket(ticketString);
	        }
	        catch (Exception e) 
	        {
	        	logErrorLogin(null, ticketString, username, 1, "Decode failed");
	            LoginTicketException exc = new LoginTicketException(e, "PLMSecurityLoginTicket", "Exception.InvalidTicketFormat", new String[] {ticketString});
				_log.error("Failed to decode ticket",exc);
	            throw exc;
	        }
	        try 
	        {
	        	// Validation receives the stripped string, not the decoded ticket.
	        	loginticket = LoginTicketServletServices.validateLoginTicket(req, ticketString, req.getHeader("X-3DSLogin-client"));
			    username = loginticket.getPrincipal().getName();
			    _log.debug("proxy ticket user is [{}]",username);
	        }
	        catch (Exception e) 
	        {
	        	logErrorLogin(null, ticketString, username, 1, "Validation failed");
	            LoginTicketException exc = new LoginTicketException(e, "PLMSecurityLoginTicket", "Exception.TicketAuthenticationFailed", new String[] {ticketString});
				_log.error("Failed to validate ticket",exc);
	            throw exc;
	        }
	        // Any name is accepted here, including "guest", since only null is refused.
	        if (username == null) 
	        {
	        	logErrorLogin(null, ticketString, username, 1, "Authentication failed");
				_log.error("Failed to authenticate proxy ticket");
	        	throw new LoginTicketAuthenticationException("PLMSecurityLoginTicket", "Exception.TicketAuthenticationFailed", new String[] {ticketString});
	        }
		}
		catch (LoginTicketException e) 
		{
			// Every ticket failure ends with 403, and the chain is not called.
			LoginTicketServlet.sendError(_log, res, HttpServletResponse.SC_FORBIDDEN, e);
			return;
		}
        
		// The finally block invalidates the session even when the chain throws, so it lasts for
		// this request only.
		try 
		{
	        //Open a session for the request
			session = req.getSession(true);
	
			//Overwrite the session of LT mechanism unless the environment variable is set to off
	        String overwriteMode = System.getenv("LT_SESSION_OVERWRITE");
	        // Same rule as the standard filter: "off" disables the step, unset means JSESSIONID,
	        // any other value is the cookie name.
	        overwriteSession(overwriteMode, res);
	        
	        ILoginTicketValidationListener listener = LoginTicketServletServices.getValidationListener();
			if (listener != null)
			{
				_log.debug("register user validation [{}]", username);
				listener.onTicketValidation(null, req, res, loginticket, username);
			}
			
            // No Context is opened by this filter, so the audit entry gets null.
            logSuccessLogin(null, ticketString, username, null);
    		chain.doFilter(request, response);
		}
		finally 
		{
			// invalidate session once the request has been processed
			doLogout(req);
		}
    }	
    
	/**
	 * Cancel the session cookie set for the Login Ticket request by adding
	 * an expired cookie with the same name and path to the response.
	 * 
	 * @param overwriteMode
	 * @param response
	 */
	private void overwriteSession(String overwriteMode, HttpServletResponse response)
	{
		if("off".equals(overwriteMode)) 
		{
			_log.debug("No overwritting of the JESSIONID given through the LT");
		}
		else 
		{
			_log.debug("Try overwriting the JESSIONID given by the Tomcat");
			try 
			{
				if(response.containsHeader("Set-Cookie")) 
				{
					
					String cookie = response.getHeader("Set-Cookie");
					// A null mode means the default JSESSIONID; any value other than "off" is
					// taken as the cookie name.
					String name = ( null == overwriteMode ) ? "JSESSIONID" : overwriteMode;
					String path = "/";
					if(cookie.contains(name)) 
					{
						// Search the right path of the
						// Session cookie in the header
						// to supersede					
						String[] cookieFields = cookie.split(";");
						for(int i = 0; i < cookieFields.length; i++) 
						{
							if(cookieFields[i].contains("Path=")) 
							{
								// Drops the first six characters, the blank and "Path=": "
								// Path=/app" gives "/app".
								path = cookieFields[i].substring(6);
								break;
							}
						}
						// Supersedes the cookie with a new
						// empty JSESSIONID
						Cookie jsesCookie = new Cookie(name, null);
						jsesCookie.setPath(path);
						jsesCookie.setHttpOnly(cookie.contains("HttpOnly"));
						// The cookie is to be
						// immediately removed
						jsesCookie.setMaxAge(0);
						response.addCookie(jsesCookie);
					}
				}
			}
			catch(Exception e) 
			{
				_log.error("Overwriting LT JSESSIONID failed");
			}
		}
	}
	
	/**
	 * Invalidate the session.
	 * 
	 * @param request
	 * @throws IOException
	 * @throws ServletException
	 */
    private void doLogout(HttpServletRequest request) throws IOException, ServletException  
    {
        // Unlike the standard filter, no ematrix.context is shut down here; the session is only
        // invalidated.
        HttpSession session = request.getSession(false);
        if (session != null) 
        {
            try 
            {
                session.invalidate();
				_log.debug("invalidate session");
            }
            catch (Exception e) 
            {
				_log.error("Could not invalidate session", e);
            }
        }
    }

	/**
	 * Destroy if needed
	 */
    public void destroy() 
    {
    }
}
