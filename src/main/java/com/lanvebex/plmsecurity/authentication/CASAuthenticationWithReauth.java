package com.lanvebex.plmsecurity.authentication;

import com.lanvebex.plmsecurity.util.Logger;

import java.util.Map;

import matrix.db.Context;

/**
 * This class authenticate against a CAS service
 *
 */
public class CASAuthenticationWithReauth extends GenericAuthentication {

    /** call key for providing the username */
    private static final String REAUTH_USER     = "MX_PAM_USERNAME";
    /** call key for providing the tenant */
    private static final String REAUTH_TENANT   = "MX_PAM_TENANT";
    /** call key for providing the password */
    private static final String REAUTH_PWD      = "MX_PAM_PASSWORD";
    /** call key for specifying the CAS url */
    private static final String REAUTH_CAS_URL  = "MX_CAS_URL";

    private static final String EXCEPTION_MISSING_PASSWORD = "MISSING PASSWORD";
    private static final String EXCEPTION_MISSING_CAS_URL = "MISSING CAS URL";

    private static final Logger _trace = Logger.getLogger("Authenticate");

    /**
     * Static and shared by every instance; once set, the MX_CAS_URL call parameter is ignored.
     */
    private static String _casUrl = null;

    /**
     * Initialize CAS url
     * @param casUrl
     */
    public static void setCasURL(String casUrl) {
        _trace.info("init cas url to " + casUrl);
        _casUrl = casUrl;
    }

    /**
     * Constructor
     * @param context
     * @param args
     */
    public CASAuthenticationWithReauth(Context context , String[] args ) {
        super(context , args);
    }

    @Override
    public final String doAuthenticate(Context context , String[] args , Map programMap) throws Exception {
        String username = (String)programMap.get(REAUTH_USER);

        // With no username in the call, this is a first login and the parent class handles it.
        if (username == null) {
            // Full authenticate
            return super.doAuthenticate(context, args, programMap);
        }
        else {
            _trace.traceText("Re-authenticate");
            _trace.traceText("locale: " + context.getLocale());

            // re-authenticate (check password against CAS)
            String password = (String)programMap.get(REAUTH_PWD);
            // Only null is rejected here; an empty password is passed on to the CAS check.
            if (password == null) {
                throw new IllegalArgumentException(EXCEPTION_MISSING_PASSWORD);
            }

            // fall back to the call parameters when no CAS URL was set
            String url = _casUrl;
            if ( url == null) {
                url = (String) programMap.get(REAUTH_CAS_URL);
                // Logged on every call while no URL is set.
                _trace.warn("CAS url was not set on CASAuthenticationWithReauth - Trying with parameters");
            }

            if ( url == null )
                throw new IllegalArgumentException(EXCEPTION_MISSING_CAS_URL);

            CASAuthenticator cas = new CASAuthenticator(url);
            cas.authenticate(username, password, context.getLocale());

            // build fully qualified name only in case of success
            String name = (String)programMap.get(REAUTH_TENANT);
            if (name != null && ! name.isEmpty() ) {
                // With user "u1" and tenant "t1" the name is "u1@@t1"; an empty tenant gives "u1".
                name = username + "@@" + name;
            }
            else {
                name = username;
            }

            return name;
        }
    }


}
