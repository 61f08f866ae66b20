/*
 * Identifies who a ticket acts for: the real user, the credentials, an optional run-as user, a
 * security context and a tenant, all fixed at construction. Empty strings are stored as null, and
 * both constructors reject a missing, empty or guest user.
 */
package com.lanvebex.plmsecurity.ticket;

import java.security.Principal;

import matrix.db.Context;

public class LoginTicketPrincipal implements Principal {
    
    final String   _user;
    final String   _credentials;

    final String   _runas_user;
    
    final String   _runas_ctx;
    
    final String   _tenant;

    
    public LoginTicketPrincipal(String user, String key, String runAsUser, String ctx, String tenant) {
        if (user == null || user.isEmpty() || "guest".equals(user)) {
            throw new IllegalArgumentException("Cannot require ticket for guest user");
        }
        _user        = nullifyIfEmpty(user);
        _credentials = key;
        _tenant      = nullifyIfEmpty(tenant);
        _runas_user  = nullifyIfEmpty(runAsUser);
        _runas_ctx   = nullifyIfEmpty(ctx);
    }

    /**
     * Takes user, password and tenant from the Context; when runAsCtx is null, the Context's role
     * becomes the security context.
     */
    public LoginTicketPrincipal(Context ctx, String runAsUser, String runAsCtx) throws IllegalArgumentException {
        if (ctx == null) {
            throw new IllegalArgumentException("Cannot require ticket using invalid Context");        
        }
        String usr = ctx.getUser();
        if (usr == null || usr.isEmpty() || "guest".equals(usr)) {
            throw new IllegalArgumentException("Cannot require ticket for guest user");
        }
        _user        = nullifyIfEmpty(ctx.getUser());
        _credentials = ctx.getPassword();
        _tenant      = nullifyIfEmpty(ctx.getTenant());
        _runas_user  = nullifyIfEmpty(runAsUser);
        _runas_ctx   = nullifyIfEmpty(runAsCtx == null ? ctx.getRole() : runAsCtx);
    }

    /**
     * Reports the run-as user when one is set, otherwise the real user.
     */
    @Override
    public String getName() {
        return _runas_user == null ? _user : _runas_user;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(_user);
        
        if (_tenant != null) {
            sb.append("@@").append(_tenant);
        }
        if (_runas_user != null) {
            if (! _runas_user.equals(_user)) {
                sb.append(" running as ").append(_runas_user);
            }
        }
        if (_runas_ctx != null) {
            sb.append(" with ").append(_runas_ctx);                 
        }
        return sb.toString();
    }
    
    public String getUser() {
        return _user;
    }

    public String getRunAsUser() {
        return _runas_user;
    }
    
    public String getTenant() {
        return _tenant;
    }

    /**
     * Returns the credentials passed as key, or taken from the Context password.
     */
    public String getPassword() {
        return _credentials;
    }
    
    public String getSecurityContext() {
        return _runas_ctx;
    }

    private String nullifyIfEmpty(String str) {
        if (str != null && str.isEmpty()) {
            str = null;
        }
        return str;
    }
}
