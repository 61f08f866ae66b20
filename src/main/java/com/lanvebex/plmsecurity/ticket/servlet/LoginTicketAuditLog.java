/*
 * Builds audit records for login-ticket logins and writes them through I3DXAuditLog as LOGIN
 * events. Every entry point passes its arguments to fillLoginMap, which adds fixed keys, a hash of
 * the ticket and, depending on severity, an error source or a security context, then sends the map
 * with a severity and message. Instance variants use the runtime subclass's simple name as the
 * processor; static variants take the processor name as an argument. Success variants put the user
 * name in the SLF4J MDC instead of the map.
 */
package com.lanvebex.plmsecurity.ticket.servlet;

import com.lanvebex.i3dx.log.I3DXAuditLog;
import com.lanvebex.plmsecurity.ticket.ILoginTicketAuditLogConstants;
import com.lanvebex.vplmsecurity.PLMSecurityLocationManager;
import com.lanvebex.vplmsecurity.PLMSecurityToken;
import com.matrixone.jsystem.util.MD5Hash;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.MDC;

public class LoginTicketAuditLog implements ILoginTicketAuditLogConstants{

    private static Map<String, Object> fillLoginMap(Throwable error,String processorName,Map<String, Object> additionnalLogData, String ticket,
            String userName, int severity,Context ctx) {

        // A map supplied by the caller is the one that receives the entries and is returned, so
        // the caller sees them added; only null gets a fresh HashMap.
        Map<String, Object> logData = additionnalLogData;
        if (logData == null) {
            logData = new HashMap<>();
        }

        logData.put("servlet_type", "LOGIN_TICKET");
        logData.put("processor", processorName);

        // Login ticket hashed.
        try {

            // The raw ticket never goes into the map, only its hash; any exception while hashing
            // records "Failed" instead of aborting the log call.
            String ticketHash = MD5Hash.computeHashValue(ticket);
            logData.put("LT_hash", ticketHash);

        } catch (Exception ex) {
            logData.put("LT_hash", "Failed");
        }

        if(userName != null && !userName.isEmpty()) {
            logData.put("user_name", userName);
        }

        // 0 is the success severity
        if(0 != severity && error != null) {
            StackTraceElement[] stackTraces = error.getStackTrace();
            StackTraceElement mostRecentThrow = stackTraces[0];
            logData.put("error_source", mostRecentThrow.getFileName()+"["+mostRecentThrow.getLineNumber()+"]");
        }

        // Only success records (severity 0) that have a context get security_context, built from
        // the context's user, role and location; an empty token string is recorded as "unknown".
        if (0 == severity && ctx != null) {

            String PLMSecLocation = PLMSecurityLocationManager.getLocationFromContext(ctx);
            String PLMSecXml = new PLMSecurityToken(ctx.getUser(), ctx.getRole(), PLMSecLocation).toString();

            logData.put("security_context", PLMSecXml.isEmpty()?"unknown":PLMSecXml);
        }

        return logData;
    }

    protected void logErrorLogin(Map<String, Object> additionnalLogData,
                                 String ticket, String userName, int severity, String message) {
        // The processor name is the runtime class, e.g. LoginTicketAuthenticationFilter when
        // called from that subclass.
        Map<String, Object> logEventData = fillLoginMap(null ,this.getClass().getSimpleName(),additionnalLogData, ticket, userName ,severity,null);
        I3DXAuditLog.logEvent(LTEventType.LOGIN.toString(), logEventData, severity, message);
    }

    public static void logErrorLogin(String processorName,Map<String, Object> additionnalLogData,
                                 String ticket, String userName, int severity, String message) {
        Map<String, Object> logEventData = fillLoginMap(null ,processorName,additionnalLogData, ticket, userName ,severity,null);
        I3DXAuditLog.logEvent(LTEventType.LOGIN.toString(), logEventData, severity, message);
    }

    protected void logSuccessLogin(Map<String, Object> additionnalLogData,
                                   String ticket, String userName, Context ctx) {
        Map<String, Object> logEventData = fillLoginMap(null, this.getClass().getSimpleName(), additionnalLogData, ticket ,null, 0, ctx);
        // userName is kept out of the map (null is passed above) and set in the current thread's
        // MDC before the event is written.
        MDC.put("user_name", userName); // Adding the user_name to MDC
        I3DXAuditLog.logEvent(LTEventType.LOGIN.toString(), logEventData);
    }

    public static void logSuccessLogin(String processorName, Map<String, Object> additionnalLogData,
                                   String ticket, String userName, Context ctx) {
        Map<String, Object> logEventData = fillLoginMap(null, processorName, additionnalLogData, ticket ,null, 0, ctx);
        MDC.put("user_name", userName); // Adding the user_name to MDC
        I3DXAuditLog.logEvent(LTEventType.LOGIN.toString(), logEventData);
    }
}
