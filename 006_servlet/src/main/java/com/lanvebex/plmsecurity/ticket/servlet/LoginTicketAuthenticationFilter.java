package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.LoginTicketPrincipal;
import com.lanvebex.plmsecurity.util.Logger;
import com.matrixone.servlet.FrameworkServlet;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;

import matrix.db.Context;

/**
 * Validate a login ticket and authenticate the request with it.
 * 
 * The ticket is read from an HTTP Header parameter and is used
 * to authenticate and create a new Session.
 * 
 */

public class LoginTicketAuthenticationFilter extends LoginTicketAuditLog implements Filter, LoginTicketConstants
{
	protected static final Logger _log = Logger.getLogger(LoginTicketAuthenticationFilter.class);

    /**
     * Initialization
     * 
     */
    public void init(FilterConfig filterConfig) throws ServletException 
    {
        _log.info("init filter");
    }

	/**
	 * Perform the filter mechanism: authenticate the request when it carries
	 * a login ticket header, otherwise pass it on to the chain.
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
        HttpServletRequest   req  = (HttpServletRequest) request;
        String fliticket = req.getHeader("X-3DSLogin-ticket");
        if (fliticket == null) {
            chain.doFilter(request, response);
            return;
		}
        doAuthenticationFilter(req, (HttpServletResponse)response, chain);
    }

    /**
     * Authentication with a login ticket, then the rest of the chain
     * is run and the session is closed afterwards.
     * 
     * @param  	request
     * @param 	response
     * @param chain
     * @throws IOException
     * @throws ServletException  
     */
    private void doAuthenticationFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException
	{
        String fliticket = request.getHeader("X-3DSLogin-ticket");
        Context pfctx = null;
        
        if (fliticket == null)
        {
			logErrorLogin(null, fliticket, "", 2, "Missing ticket");
            throw new ServletException("Missing ticket");
        }
        String fltiname = URLDecoder.decode(fliticket, "UTF-8");  // Decoding if needed.
        
        // Test if authenticated through a valid session 
		HttpSession session = request.getSession(false);
        if ((session != null) && (FrameworkServlet.isLoggedIn(session))) 
        {
            response.addHeader("X-3DSLogin-ticket", "Ticket cannot be used because there is already a session");
			logErrorLogin(null, fltiname, "", 2, "Already logged in");
            throw new ServletException("Unauthorized request - Request is already logged in");
        }
        String username = "";
        LoginTicket loginTicket = null;
        
		// Parse the login ticket
        try 
        {
			String client = request.getHeader("X-3DSLogin-client");
			loginTicket = LoginTicketServletServices.validateLoginTicket(request, fltiname, client);
			LoginTicketPrincipal principal = loginTicket.getPrincipal();
			username = principal.getName();
            _log.debug("Ticket: Tk.user=={}, Tk.runas=={}, user={}, tenant={}", 
            		principal.getUser(), principal.getRunAsUser(), username, principal.getTenant());
			if ((username == null) || username.isEmpty() || username.equals("guest")) 
			{
				logErrorLogin(null, fltiname, username, 2, "Anonymous user");
				throw new ServletException("Unauthorized request - Cannot execute as anonymous user");
			}
			if (_log.isDebugEnabled())
			{
				Date et = loginTicket.getTicketParams().getExpirationDate();
				String strTicketExpiration = (et == null) ? "null" : et.toString();
				_log.debug("Ticket: user={}, expiration={}", username, strTicketExpiration);
			}
        }
		catch (Exception e) 
		{
			logErrorLogin(null, fltiname, username, 1, "Check failed");
            throw new ServletException("Checking Login Ticket failed", e);
		}

		//Overwrite the JSESSIONID unless the environment variable is set to off
		HttpSession newSession = request.getSession(true);
		String overwriteMode = System.getenv("LT_SESSION_OVERWRITE");
		overwriteSession(overwriteMode, response);
		
		//Filter and analyze
        try
        {
			try 
			{
				pfctx = LoginTicketServletServices.authenticate(request, newSession, loginTicket);
				if (pfctx != null)
				{
					ILoginTicketValidationListener listener = LoginTicketServletServices.getValidationListener();
					if (listener != null)
					{
						listener.onTicketValidation(null, request, response, loginTicket, username);
					}
				}
			}
			catch (Throwable e) 
			{
				logErrorLogin(null, fltiname, username, 1, "Authentication failed");
				_log.error("Authentication failed", e);
	            throw new ServletException("Authentication failed", e);
			}
            logSuccessLogin(null, fltiname, username, pfctx);
			_log.debug("chaining to next filter or to service"); 
            chain.doFilter(request, response);
        } 
        finally 
        {
			// shutdown main context and invalidate session
            doLogout(request, response);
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
	 * Shut down the main context and invalidate the session
	 * 
	 * @param request
	 * @throws IOException
	 * @throws ServletException
	 */
    private void doLogout(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException  
    {
        HttpSession session = request.getSession(false);
        if(session != null)
        {
            // shutdown main context and invalidate session
            Context pfctx = (Context) session.getAttribute("ematrix.context");
            if (pfctx != null) 
            {
				try 
				{
					pfctx.shutdown();
					_log.debug("shutdown main context");
				}
				catch (Exception e) 
				{
					_log.error("Could not shutdown main context", e);
				}
            }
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
	 * End
	 * 
	 */
    public void destroy() {
    }
}
