package com.lanvebex.plmsecurity.login;

import javax.servlet.http.HttpSession;

import matrix.db.Context;

/**
 * This interface provides a mechanism to be able to perform a callback on connected context access.
 * 
 *
 */
public interface ILoginServiceListener {

    /**
     * Method called on connected context access.
     * 
     * @param context The connected context
     * @param session The connected session
     */
    void onCreateM1Session(Context context, HttpSession session);

}
