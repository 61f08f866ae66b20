package com.lanvebex.plmsecurity.authentication;

import com.lanvebex.plmsecurity.util.Logger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * This class implements CAS Authentication service.
 * 
 */
public class CASAuthenticator {
    private static final Logger _log = Logger.getLogger(CASAuthenticator.class);

    private static final String SLASH               = "/";

    private static final String HEADER_ACCEPT        = "Accept";
    private static final String HEADER_ACCEPT_TEXT   = "text/plain";
    private static final String HEADER_REFERRER      = "Referrer";

    /** The URL of the CAS service */
    private final String _cas_uri;

    /** The HTTP client for Apache http */
    private DefaultHttpClient httpclient = new DefaultHttpClient();

    /**
     * Initialize the CAS url
     * @param url
     * @throws URISyntaxException
     */
    public CASAuthenticator(String url) throws URISyntaxException {
        // force url to end with '/'
        if ( !url.endsWith(SLASH)) url = url + SLASH;
        _cas_uri = new URI(url).toString();
    }

    /**
     * Generate URL by providing a root path of the CAS service
     * @param path
     * @return
     */
    private String getURL(String path) {
        String url = _cas_uri;
        // to be able to get url with or without slash at path beginning
        if (path.startsWith(SLASH)) {
            // A leading slash is dropped so it is not doubled with the base's trailing one;
            // "/login?" and "login?" give the same URL.
            path = path.substring(1);
        }
        return url + path;
    }

    /**
     * List all cookies present on this session
     * @return
     */
    private List<Cookie> listCookies() {
        // The store holds every cookie set by responses on this client, across all requests made
        // with it.
        List<Cookie> cookies  = httpclient.getCookieStore().getCookies();
        if ( _log.isTraceEnabled()) {
            if (cookies.isEmpty()) {
                _log.trace("   Cookies: NONE");
            } else {
                _log.trace("   Cookies: {}", new Object[] { cookies.size() });
                for ( int i = 0 ; i < cookies.size() ; ++i ) {
                    _log.trace("    - "+ cookies.get(i).getName());
                }
            }
        }
        return cookies;
    }

    /**
     * Find cookie with specific name, and return value. NULL is returned if nothing match
     * @param name The cookie name to match, must not be NULL
     * @return
     */
    private String findCookie(final String name) {
        List<Cookie> cookies = listCookies();
        if ( cookies != null && !cookies.isEmpty()) {
            for (int i = 0; i < cookies.size(); ++i) {
                Cookie cookie = cookies.get(i);
                // equals is called on the argument, so name must not be null; the first cookie
                // with a matching name wins.
                if (name.equals(cookie.getName())) {
                    _log.debug("   INFO: found cookie {}", new Object[] { name });
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private void clearEntity(HttpEntity entity) {
        if ( entity != null ) {
            try {
                // Consuming the body releases the connection for the next request; a failure while
                // draining is ignored because the content is already read or not needed.
                EntityUtils.consume(entity);
            } catch ( IOException e) {
                //ne rien faire
            }
        }
    }

    /**
     * Get the Login Ticket from CAS
     * This ticket must be used later to do the effective login
     * =>  GET
     * 
     * @param uri
     *            The root CAS URL
     * @param service
     *            The service identifier for web application requesting CAS authentication service. URL encoding must be
     *            performed
     * @param desiredLocale
     * @throws CASAuthenticationException 
     */
    private String doCASLoginTicketRequest(final String uri, final String service,
            final Locale desiredLocale) throws CASAuthenticationException {
        _log.debug(" doCASLoginTicketRequest(" + uri + ", service=" + service + ")");
        String ticket = null;
        
        HttpEntity entity = null;
        int id = -1;

        try {
            // With a null service the request is "<base>login?type=1"; otherwise the service is
            // URL-encoded and placed before type.
            String request = getURL("/login?") + (service == null ? "" : "service=" + URLEncoder.encode(service, "UTF-8") + "&") + "type=1";
            HttpGet method = new HttpGet(request);
            method.addHeader(HEADER_ACCEPT, HEADER_ACCEPT_TEXT);

            HttpResponse response = httpclient.execute(method);
            entity = response.getEntity();

            int status = response.getStatusLine().getStatusCode();
            _log.debug("   Status code: " + status);

            if (status != HttpStatus.SC_OK || entity == null) {
                throw new IOException("UNEXPECTED HTTP reponse in CAS LoginTicket");
            }

            byte[] st = EntityUtils.toByteArray(entity);
            String reponse_string = new String(st);

            if (_log.isTraceEnabled()) {
                _log.trace("   Response   : [" + reponse_string + "]");
            }

            // The ticket is whatever lies between the first two double quotes, so a body of
            // lt="LT-42" yields LT-42; with no closing quote, or no quote at all, the ticket stays
            // null.
            int start_index = reponse_string.indexOf("\"", 0);
            if (start_index >= 0) {
                int end_index = reponse_string.indexOf("\"", start_index + 1);
                if (end_index > start_index) {
                    ticket = reponse_string.substring(start_index + 1, end_index);
                }
            }

            if (ticket == null) {
                // Something is wrong, we do not have the login ticket -> abort
                throw new CASAuthenticationException.NoLoginTicket(desiredLocale);
            }

            _log.debug("   => SUCCEEDED - Login ticket = " + ticket);
        } 
        catch (CASAuthenticationException e) {
            throw e;
        } 
        catch (Exception e) {  
            // Map exception to common one
            throw new CASAuthenticationException.RequestFailed(desiredLocale, e);
        } 
        finally {
            // Runs on every path, so the connection is released even when the status check or
            // parsing fails.
            clearEntity(entity);
        }
        return ticket;
    }

    /**
     * Do the Login in CAS. At this point, we should be redirected to the service
     * and a Ticket granting ticket should be in the HTTP answer.
     * @param uri
     *            The root CAS URL
     * @param service
     *            The service identifier for web application requesting CAS authentication service. URL encoding must be
     *            performed
     * @param ticket
     *            The login ticket to do the login
     * @param username
     *            The credential
     * @param password
     *            The credential
     * @param desiredLocale
     * @throws CASAuthenticationException
     * 
     */
    private String doCASLogin(final String uri, final String service, final String ticket, final String username,
            final String password, final Locale desiredLocale) throws CASAuthenticationException {
        _log.debug(" doCASLogin(" + uri + ", service=" + service + ")");
       
        // Checked before any request is sent, so a missing argument never reaches CAS.
        if (ticket == null) {
            throw new IllegalArgumentException("CAS login ticket is null");
        }
        if (username == null) {
            throw new IllegalArgumentException("User is null");
        }
        if (password == null) {
            throw new IllegalArgumentException("Password is null");
        }
        
        String tgc = null;
        HttpEntity entity = null;
        int id = -1;

        try {
            HttpPost method = new HttpPost(getURL("/login"));

            // The referrer carries the root URL and the encoded service only when a service is
            // given.
            if (service != null) {
                method.addHeader(HEADER_REFERRER, uri + "?service=" + URLEncoder.encode(service, "UTF-8"));
            }

            // update parameters
            List <NameValuePair> nvps = new ArrayList<NameValuePair>();
            // Sent as a UTF-8 form body; "lt" carries the login ticket obtained by the previous
            // GET.
            nvps.add(new BasicNameValuePair("username", username));
            nvps.add(new BasicNameValuePair("password", password));
            nvps.add(new BasicNameValuePair("_eventId", "submit"));
            nvps.add(new BasicNameValuePair("lt", ticket));

            UrlEncodedFormEntity postparams = new UrlEncodedFormEntity(nvps, "UTF-8");
            method.setEntity(postparams);

            HttpResponse response = httpclient.execute(method);
            entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            _log.debug("   Status code: " + status);

            // A 302 is accepted and its Location is only logged, not followed; a 200 needs a body;
            // any other status fails.
            if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
                Header[] headers = response.getHeaders("Location");
                String location = (headers == null || headers.length < 1) ? null : headers[0].getValue();
                _log.debug("   Redirected to: " + location);
            } else if (status == HttpStatus.SC_OK && entity != null) {
                // everything is OK
            } else {
                throw new IOException("UNEXPECTED HTTP reponse in CAS Authenticate");
            }

            byte[] st = EntityUtils.toByteArray(entity);
            String reponse_string = new String(st);

            if (_log.isTraceEnabled()) {
                _log.trace("   Response   : [" + reponse_string + "]");
            }

            // Success is judged only by the CASTGC cookie in the store, not by the status or body;
            // a missing or empty value means the credentials were refused.
            tgc = findCookie("CASTGC");

            if (tgc == null || tgc.isEmpty()) {
                throw new CASAuthenticationException.AuthenticationFailed(desiredLocale);
            }
            _log.debug("   => SUCCEEDED : CASTGC received");
        } 
        catch (CASAuthenticationException e) {
            throw e;
        } 
        catch (Exception e) {
            // Map exception to common one
            throw new CASAuthenticationException.RequestFailed(desiredLocale, e);
        } 
        finally {
            clearEntity(entity);
        }
        return tgc;
    }

    /**
     * Logout from CAS
     * @param desiredLocale
     * @throws CASAuthenticationException
     */
    private void doCASLogout(final Locale desiredLocale) throws CASAuthenticationException {
        String url = getURL("/logout");

        _log.debug(" logout({})", new Object[] { url });

        try {
            HttpPost method = new HttpPost(url);
            HttpResponse response = httpclient.execute(method);

            int status = response.getStatusLine().getStatusCode();
            _log.debug("   Status code: " + status);
            // Logout accepts 200 or 302; any other status becomes RequestFailed.
            if (status == HttpStatus.SC_MOVED_TEMPORARILY) { // redirect is OK
                Header[] headers = response.getHeaders("Location");
                String location = (headers == null || headers.length < 1) ? null : headers[0].getValue();
                _log.debug("   Redirected to: " + location);
            } else if (status != HttpStatus.SC_OK) {
                throw new IOException("Unexpected HTTP code " + status);
            }

            // Logout counts as done only when CASTGC is gone from the local cookie store; if it is
            // still there, LogoutFailed is thrown.
            boolean tgc_missing = true;
            List<Cookie> cookies = httpclient.getCookieStore().getCookies();
            for (int i = 0; i < cookies.size(); i++) {
                if ("CASTGC".equals(cookies.get(i).getName())) {
                    tgc_missing = false;
                    break;
                }
            }
            if (!tgc_missing) {
                throw new CASAuthenticationException.LogoutFailed(desiredLocale);
            }
            _log.debug("   => SUCCEEDED");


        } catch (IOException e) {
            // Only IOException is mapped here; LogoutFailed is not an IOException and passes
            // through as is.
            throw new CASAuthenticationException.RequestFailed(desiredLocale, e);
        }

    }

    /**
     * Close session without destroying TGC
     * 
     */
    private void close() {
        // Clearing the store drops CASTGC locally only; no request is sent to CAS. After shutdown
        // the client cannot send requests, so an instance serves one authenticate call.
        httpclient.getCookieStore().clear();
        httpclient.getConnectionManager().shutdown();
    }

    /**
     * CAS Authentication
     * @param username
     * @param password
     * @param desiredLocale
     * @throws Exception 
     */
    public void authenticate(String username, String password, Locale desiredLocale) throws Exception {
        // Runs the ticket GET, the form POST and then a logout; it returns normally only when
        // CASTGC was received, and any failure is logged and rethrown.
        _log.traceIn("authenticate()");
        try {
            if (username == null) {
                throw new IllegalArgumentException("missing user parameter");
            }
            if (password == null) {
                throw new IllegalArgumentException("missing password parameter");
            }
            try {
                // A null service leaves out the service parameter and the referrer header in both
                // requests.
                String serviceUrl = null;
                // Request a login ticket from CAS
                String loginTicket = doCASLoginTicketRequest(_cas_uri, serviceUrl, desiredLocale);
                // Now, we can do the Login
                doCASLogin(_cas_uri, serviceUrl, loginTicket, username, password, desiredLocale);
                // Log out; only the credentials check matters
                try {
                    // Logout failures are logged and swallowed, because only the credential check
                    // decides the outcome.
                    doCASLogout(desiredLocale);
                }
                catch (Exception e) {
                    _log.warn("Logout has failed, but it is ignored as we were only interested in cheking credentials");
                }      
            }
            finally {
                try {
                    // Runs whether login succeeded or not, so cookies and connections are released
                    // before returning; errors from closing are ignored.
                    close();
                }
                catch (Exception ignored) {}
            }
            _log.traceOut("=> SUCCEEDED");
        }
        catch (Exception e) {
            _log.error("=> FAILED", e);
            _log.traceOut();
            throw e;
        } 
        finally {
            try {
                close();
            }
            catch (Exception ignored) {}
        }
    }
}
