package com.lanvebex.plmsecurity.login;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import matrix.db.Context;

/**
 * This defines the semantic of callable functions that can be called within a connected session.
 * In case of error, the implementation must throw an exception that can hold the real reason. It must
 * NOT alter the HTTP response!
 * Ideally the error handling should be adapted to the call site: return response with UNAUTHORIZED if
 * error is related to session invalidity, INTERNAL_SERVER_ERROR if error analysed at client is rather
 * related to failed operation etc...
 *
 */
public interface IConnectedCallable {

    /**
     * To be implemented by a connected service type call.
     * 
     * @param request The HTTP servlet request
     * @param response The HTTP servlet response
     * @param context A validated connected context
     * @param args Optional arguments
     * @throws Exception if any occurs during connected operations
     */
    public void run(HttpServletRequest request, HttpServletResponse response, Context context, Object ... args) throws Exception;
    
    /**
     * Get the simplified service name for auditing
     * @return the simplified name, e.g. "enableLicense"
     */
    public String getName();
    
}
