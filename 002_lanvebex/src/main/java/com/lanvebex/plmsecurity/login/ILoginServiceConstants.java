package com.lanvebex.plmsecurity.login;

public interface ILoginServiceConstants {

	    // Service Params
    public static final String HEADER_PREFIX = "X-3DS-"; //$NON-NLS-1$
    public static final String SEC_CTX_PARAM = "SecurityContext"; //$NON-NLS-1$
    public static final String SEC_LOC_PARAM = "SecurityLocation"; //$NON-NLS-1$
    public static final String AUTHORIZATION_HEADER = "Authorization"; //$NON-NLS-1$
    public static final String AUTHORIZATION_TYPE_BASIC = "BASIC"; //$NON-NLS-1$
    public static final String LT_RESP_ERROR_HEADER = "X-3DSLogin-error"; //$NON-NLS-1$
    public static final String LT_RESP_ERROR_CAUSE_HEADER = "X-3DSLogin-error-cause"; //$NON-NLS-1$

    // Errors messages
    public static final String ERR_ShouldHaveSession = "Service requires a Session"; //$NON-NLS-1$
    public static final String ERR_ShouldBeAuthenticated = "Session was not authenticated"; //$NON-NLS-1$
    public static final String ERR_ShouldNotBeAuthenticated = "Session is already authenticated"; //$NON-NLS-1$
    public static final String ERR_MissingSecurityContext = "Missing Security Context parameter"; //$NON-NLS-1$
    public static final String ERR_NoPreferredSecurityContext = "User has no preferred Security Context"; //$NON-NLS-1$
    public static final String ERR_SecurityContextNotAssigned = "Security Context is not assigned to user"; //$NON-NLS-1$
    public static final String ERR_MissingCredentials = "Missing credentials"; //$NON-NLS-1$
    public static final String ERR_UnsupportedAuthType = "Unsupported Authorization type header"; //$NON-NLS-1$
    public static final String ERR_MissingBASICAuthValue = "Missing BASIC Authorization value"; //$NON-NLS-1$
    public static final String ERR_UnexpectedBASICAuthValue = "Unexpected BASIC base64 encoded value"; //$NON-NLS-1$
    public static final String ERR_InvalidBASICAuthValue = "Invalid BASIC Authorization value"; //$NON-NLS-1$
    public static final String ERR_InternalAuthenticationFailed = "Internal Authentication failed"; //$NON-NLS-1$

    // HTTP response codes
    public static final int HTTP_INTERNAL_SERVER_ERROR = 500;
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_UNAUTHORIZED = 401;
    
}
