/*
 * Groups constants under one interface: a three-value enum of ticket event kinds (login, ticket
 * creation, ticket invalidation), a set of key names with one fixed servlet type value, and short
 * error texts.
 */
package com.lanvebex.plmsecurity.ticket;

public interface ILoginTicketAuditLogConstants {

   public enum LTEventType {
      LOGIN,
      LT_CREATE,
      LT_INVALIDATE
   };
   
   /**
    * These are key strings; SERVLET_TYPE_VALUE is the only value among them and pairs by name with
    * SERVLET_TYPE_KEY.
    */
   public static final String ERROR_SOURCE_KEY       = "error_source";
   public static final String SERVLET_TYPE_KEY       = "servlet_type";
   public static final String SERVLET_TYPE_VALUE     = "LOGIN_TICKET";
   public static final String PROCESSOR_KEY          = "processor";
   public static final String SECURITY_CONTEXT_KEY   = "security_context";
   public static final String LT_HASH_KEY            = "LT_hash";
   

   /**
    * Plain English error texts, not resource bundle keys.
    */
   public static final String LT_ERROR_MISSING_TK     = "Missing ticket";
   public static final String LT_ERROR_LOGGED_IN      = "Already logged in";
   public static final String LT_ERROR_ANONYMOUS      = "Anonymous user";
   public static final String LT_ERROR_CHECK_FAILED   = "Check failed";
   public static final String LT_ERROR_AUTH_FAILED    = "Authentication failed";
   public static final String LT_ERROR_INVALID_CTX    = "Invalid context";
   public static final String LT_ERROR_FAILED         = "Failed";
   public static final String LT_ERROR_ADMIN_REQ      = "Admin rights required";   

}
