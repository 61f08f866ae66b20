package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.plmsecurity.ticket.LoginTicket;
import com.lanvebex.plmsecurity.ticket.LoginTicketAuthenticationException;
import com.lanvebex.plmsecurity.ticket.LoginTicketConverter;
import com.lanvebex.plmsecurity.ticket.LoginTicketException;
import com.lanvebex.plmsecurity.ticket.LoginTicketExceptionConstants;
import com.lanvebex.plmsecurity.util.Logger;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Validates proxy tickets passed in the proxy request header before chaining the request
 *
 */

public class LoginTicketProxyFilter extends LoginTicketAuditLog implements Filter, LoginTicketExceptionConstants {

    private static final String LT_PROXY_HEADER        = "X-3DSLogin-proxy";
    private static final String LT_PROXY_FROM_HEADER   = "X-3DSLogin-proxy-from";

    private static final Logger _log = Logger.getLogger( LoginTicketProxyFilter.class);

    // ------------------------------------------------------------

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        _log.info("init()");
    }

    // ------------------------------------------------------------

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        boolean pass_request = true;

        HttpServletRequest  httpReq  = (HttpServletRequest) request;
        HttpServletResponse httpResp = (HttpServletResponse) response;
        httpReq.getSession(false);

        String proxyTicket = null;
        final String proxyHeader = httpReq.getHeader(LT_PROXY_HEADER);
        if (proxyHeader != null && !proxyHeader.isEmpty()) {
        	String decodedHeader = URLDecoder.decode(proxyHeader, "UTF-8");
            // check url token protocol version
            if (decodedHeader.startsWith("LT0-")) {
                // current version
                pass_request = false;
                proxyTicket  = decodedHeader.substring(4);
            }
        }
        if(pass_request) {
            chain.doFilter(request, response);
            return;
        }

        String userName = null;

        // At this point,
        //  -- pass_request is false
        //  -- proxyTicket represents the proxy ticket

        _log.debug("checking proxy ticket");

        final String proxyFrom = httpReq.getHeader(LT_PROXY_FROM_HEADER);
        if (proxyFrom != null && !proxyFrom.isEmpty()) {
            _log.debug("validating proxy ticket on url {}", new Object[]{proxyFrom});
            logErrorLogin(null, proxyTicket, "", 2, "Not supported");
            LoginTicketServlet.sendError(_log, httpResp, HttpServletResponse.SC_NOT_IMPLEMENTED, "remote proxy ticket validation is currently not supported");
            return;
        }

        try {
            final LoginTicket ticket;
            try{
                ticket = LoginTicketConverter.toTicket(proxyTicket);
                userName = ticket.getPrincipal().getName();
                _log.debug("proxy ticket user is [{}]", new Object[]{userName});
            }
            catch(Exception e) {
                logErrorLogin(null, proxyTicket, userName, 1, "Decode failed");
                LoginTicketException lte = new LoginTicketException(e, "PLMSecurityLoginTicket", "Exception.InvalidTicketFormat", new String[]{proxyTicket});
                _log.error("Failed to decode ticket",lte);
                throw lte;
            }
            if (userName == null) {
                logErrorLogin(null, proxyTicket, userName, 1, "Authentication failed");
                _log.error("Failed to authenticate proxy ticket");
                throw new LoginTicketAuthenticationException("PLMSecurityLoginTicket", "Exception.TicketAuthenticationFailed", new String[]{proxyTicket});
            }
            else {
                // login has succeeded, start or continue current http session
                httpReq.getSession(true);

                // register the user validated by the proxy ticket for later user validation
                ILoginTicketValidationListener validationListener = LoginTicketServletServices.getValidationListener();
                if (validationListener != null) {
                    _log.debug("register user validation [{}]", new Object[]{userName});
                    validationListener.onTicketValidation(null, httpReq, httpResp, ticket, userName);
                }
            }
        }
        catch (LoginTicketException ate) {
            LoginTicketServlet.sendError(_log, httpResp, HttpServletResponse.SC_FORBIDDEN, ate);
            return;
        }

        // At this point,
        //  -- pass_request is false
        //  -- proxyTicket represents the proxy ticket
        //  -- userName is now validated but the context is not ready for use yet

        logSuccessLogin(null, proxyTicket, userName, null);
        chain.doFilter(request, response);
    }

    // ------------------------------------------------------------

    @Override
    public void destroy() {
     // noop
    }

}
