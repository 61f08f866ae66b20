/*
 * Defines a family of localized CAS authentication errors: each constructor passes a message key
 * and the locale up to NLSException with the fixed catalog, and subclasses that carry detail add
 * it as the single message parameter. UnexpectedAnswer groups the failures of a request, while
 * AuthenticationFailed stands apart for rejected credentials.
 */
package com.lanvebex.plmsecurity.authentication;

import com.lanvebex.vplmsecurity.util.NLSException;

import java.util.Locale;

public class CASAuthenticationException extends NLSException {
    private static final String CATALOG = "CASAuthentication";
    private static final String ERR_CAS_AUTH_FAILED = "AuthenticationFailed";
    private static final String ERR_CAS_AUTH_FAILED_WITH_REASON = "AuthenticationFailed_with_reason";
    private static final String ERR_CAS_NO_LOGIN_TICKET = "NoLoginTicket";
    private static final String ERR_CAS_REQUEST_FAILED = "RequestFailed";
    private static final String ERR_CAS_LOGOUT_FAILED = "LogoutFailed";

    protected CASAuthenticationException(String key, Locale  locale) {
        super(key, CATALOG, locale);
    }


    public static class AuthenticationFailed extends CASAuthenticationException {
        public AuthenticationFailed(Locale locale) {
            super(ERR_CAS_AUTH_FAILED, locale);
        }

        /**
         * The reason becomes parameter zero of the with-reason message, while the one-argument
         * form uses the plain key with no parameters.
         */
        public AuthenticationFailed(Locale locale, String reason) {
            super(ERR_CAS_AUTH_FAILED_WITH_REASON, locale);
            setMessageParameters(new Object[] { reason });
        }
    }

    public static class UnexpectedAnswer extends CASAuthenticationException {
        protected UnexpectedAnswer(String key, Locale locale) {
            super(key, locale);
        }
    }

    public static class NoLoginTicket extends UnexpectedAnswer {
        protected NoLoginTicket(Locale locale) {
            super(ERR_CAS_NO_LOGIN_TICKET, locale);
        }
    }

    public static class RequestFailed extends UnexpectedAnswer {
        /**
         * Only the cause's message text is kept as the parameter, and it may be null when the
         * exception has no message.
         */
        protected RequestFailed(Locale locale, Exception e) {
            super(ERR_CAS_REQUEST_FAILED, locale);
            setMessageParameters(new Object[] { e.getMessage() });
        }
    }

    public static class LogoutFailed extends UnexpectedAnswer {
        protected LogoutFailed(Locale locale) {
            super(ERR_CAS_LOGOUT_FAILED, locale);
        }
    }
}
