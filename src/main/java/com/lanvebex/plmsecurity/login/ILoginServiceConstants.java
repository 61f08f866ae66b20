/*
 * Holds the header and parameter names, error messages and HTTP status codes that LoginService
 * inherits, so its request checks, error headers and exception statuses share one set of values.
 */
package com.lanvebex.plmsecurity.login;

import javax.servlet.http.HttpServletResponse;

public interface ILoginServiceConstants {

    /**
     * Used when the request parameter of a name is absent: SecurityContext is then read from the
     * header X-3DS-SecurityContext.
     */
    public static final String HEADER_PREFIX = "X-3DS-";
    public static final String SEC_CTX_PARAM = "SecurityContext";
    public static final String SEC_LOC_PARAM = "SecurityLocation";
    
    public static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Compared case-insensitively with the scheme before the first space; its length plus one
     * marks where the encoded credentials begin.
     */
    public static final String AUTHORIZATION_TYPE_BASIC = "BASIC";
        
    /**
     * sendError cuts each header value to at most 1024 characters.
     */
    public static final String LT_RESP_ERROR_HEADER = "X-3DSLogin-error";
    public static final String LT_RESP_ERROR_CAUSE_HEADER = "X-3DSLogin-error-cause";

    public static final String ERR_ShouldHaveSession = "Service requires a Session";
    public static final String ERR_ShouldBeAuthenticated = "Session was not authenticated";
    public static final String ERR_ShouldNotBeAuthenticated = "Session is already authenticated";

    public static final String ERR_MissingSecurityContext = "Missing Security Context parameter";
    public static final String ERR_NoPreferredSecurityContext = "User has no preferred Security Context";
    public static final String ERR_SecurityContextNotAssigned = "Security Context is not assigned to user";
    
    public static final String ERR_NoSecurityContextAssigned = "User isn't assigned any Security Context";
    public static final String ERR_MultipleSecurityContextAssigned = "User is assigned multiple Security Contexts";

    /**
     * These five are thrown while reading BASIC credentials and answered with 401; the last one
     * goes with 403.
     */
    public static final String ERR_MissingCredentials = "Missing credentials";
    public static final String ERR_UnsupportedAuthType = "Unsupported Authorization type header";
    public static final String ERR_MissingBASICAuthValue = "Missing BASIC Authorization value";
    public static final String ERR_UnexpectedBASICAuthValue = "Unexpected BASIC base64 encoded value";
    public static final String ERR_InvalidBASICAuthValue = "Invalid BASIC Authorization value";
    public static final String ERR_InternalAuthenticationFailed = "Internal Authentication failed";

    /**
     * A callable's own failure is sent with code 0, which sets the error headers but no status.
     */
    public static final int HTTP_INTERNAL_SERVER_ERROR = HttpServletResponse.SC_INTERNAL_SERVER_ERROR; // status code (500)
    public static final int HTTP_BAD_REQUEST = HttpServletResponse.SC_BAD_REQUEST; // status code (400)
    public static final int HTTP_UNAUTHORIZED = HttpServletResponse.SC_UNAUTHORIZED; // status code (401)
    public static final int HTTP_FORBIDDEN = HttpServletResponse.SC_FORBIDDEN; // status code (403)
    
}
