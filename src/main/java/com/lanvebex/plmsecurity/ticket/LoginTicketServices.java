package com.lanvebex.plmsecurity.ticket;

import com.lanvebex.plmsecurity.ticket.store.LoginTicketStore;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.UserAgent;
import com.lanvebex.vplmsecurity.PLMSecurityLogin;
import com.lanvebex.vplmsecurity.security.CryptService;
import com.matrixone.jsystem.util.UUID;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Set;

import matrix.db.Context;

/**
 * This class contains services to create and revoke Login Tickets.
 * The password of the ticket's principal is stored encrypted with a key made from the ticket's key.
 */
public class LoginTicketServices implements LoginTicketExceptionConstants {

    private static final Logger _log = Logger.getLogger(LoginTicketServices.class);

    /** Crypto service for the principal's password */
    protected static final CryptService ks = new CryptService();

    /** Digest that derives the password key from the ticket key */
    protected static final String _keyHash = "SHA-256";

    /**
     * Static and shared by every token built in this process; null means tokens carry no URL
     * prefix.
     */
    private static String _consumptionURL = null;

    protected LoginTicketServices() {
    }

    /**
     * @return The URL prefixed to the tokens (URL#token), or null.
     */
    public static String getConsumptionURL() {
        return _consumptionURL;
    }

    /**
     * @param url The URL prefixed to the tokens. It must not contain '#' which separates it from the token.
     * @throws MalformedURLException if the URL is not valid.
     */
    public static void setConsumptionURL(String url) throws MalformedURLException {
        // The URL object is built only to check the syntax and is then discarded.
        new URL(url);
        if (url.indexOf('#') >= 0) {
            throw new MalformedURLException("'#' is not allowed in consumption URL " + url);
        }
        _consumptionURL = url;
    }

    public static boolean isExternalAuthenticationMode() {
        return PLMSecurityLogin.isExternalAuthenticationMode();
    }

    /**
     * @param value A date as milliseconds since 1970-01-01 UTC (as in the tokens and the store).
     * @param paramName The name of the request parameter.
     * @return The date.
     * @throws IllegalArgumentException if the value is not a date.
     */
    public static Date getDateFromParameter(String value, String paramName) throws IllegalArgumentException {
        try {
            // Surrounding blanks are accepted. A null value throws NullPointerException rather
            // than IllegalArgumentException.
            return new Date(Long.parseLong(value.trim()));
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Illegal value for '" + paramName + "' parameter (milliseconds expected): " + value, e);
        }
    }

    /**
     * Creates and stores a new Login Ticket for the user of the Context.
     * @param ctx The connected Context of the user.
     * @param runAs The run-as user, can be null.
     * @param securityContext The security context of the ticket.
     * @param start The date when ticket is valid, can be null.
     * @param expiration The expiration date, can be null.
     * @param maxUse The number of time ticket can be used, 0 means no limit.
     * @param clients The allowed clients, can be null.
     * @return The stored ticket.
     * @throws LoginTicketException if the ticket could not be stored.
     */
    public static LoginTicket requireLoginTicket(Context ctx, String runAs, String securityContext, Date start, Date expiration, int maxUse,
            Set<String> clients) throws LoginTicketException {
        // The random key identifies the ticket in the store, and the password encryption key is
        // derived from it.
        String key = UUID.getNewUUIDHEXString();
        _log.debug("requireLoginTicket(user={}, runas={}, ctx={}) key={}", ctx.getUser(), runAs, securityContext, key);
        try {
            LoginTicketStore store = LoginTicketStore.getStore(ctx, (String) null);
            String password = ctx.getPassword();
            // The password is encrypted only when the store asks for it and a password exists;
            // otherwise it is stored as given. The key spec comes from the ticket key and the
            // digest named by _keyHash.
            if (store.useEncryption() && password != null && !password.isEmpty()) {
                password = ks.encrypt(password.getBytes(), ks.getSecretKeySpec(key.getBytes(), _keyHash));
            }
            // The principal rejects an empty or "guest" user with IllegalArgumentException. The
            // generic catch below reports that as a save failure.
            LoginTicketPrincipal principal = new LoginTicketPrincipal(ctx.getUser(), password, runAs, securityContext, ctx.getTenant());
            LoginTicket ticket = new LoginTicket(key, principal, new LoginTicketParam(start, expiration, maxUse, clients));
            store.storeTicket(ticket);
            return ticket;
        }
        catch (LoginTicketException e) {
            // Passed through unchanged so its own message is kept; any other failure is wrapped
            // with the ticket key.
            throw e;
        }
        catch (Exception e) {
            _log.error("requireLoginTicket() failed", e);
            throw new LoginTicketException(e, LoginTicketException.CATALOG, EXCEPTION_TicketSaveFailed_1x, key);
        }
    }

    /**
     * Revokes a Login Ticket of the user of the Context.
     * @param ctx The connected Context of the ticket's user.
     * @param token The ticket's token.
     * @throws LoginTicketException if the ticket does not exist, is not the user's, has a use limit or could not be removed.
     */
    public static void invalidateLoginTicket(Context ctx, String token) throws LoginTicketException {
        LoginTicket ticket;
        try {
            ticket = LoginTicketConverter.toTicket(token);
        }
        catch (Exception e) {
            throw new LoginTicketException(e, LoginTicketException.CATALOG, EXCEPTION_InvalidTicketFormat_1x, token);
        }
        // The store is chosen from the ticket decoded from the token, before the stored copy is
        // read.
        LoginTicketStore store = LoginTicketStore.getStore(ctx, ticket);
        LoginTicket stored;
        try {
            stored = store.queryTicket(ticket.getKey());
        }
        catch (LoginTicketException e) {
            throw e;
        }
        catch (Exception e) {
            throw new LoginTicketException(e, LoginTicketException.CATALOG, EXCEPTION_TicketQueryFailed_1x, ticket.getKey());
        }
        if (stored == null) {
            throw new LoginTicketException(LoginTicketException.CATALOG, EXCEPTION_TicketDoesNotExist_1, token);
        }
        LoginTicketPrincipal principal = stored.getPrincipal();
        String user = ctx.getUser();
        // Either the ticket's user or its effective name (the run-as user when set) may revoke it.
        if (!user.equals(principal.getUser()) && !user.equals(principal.getName())) {
            throw new LoginTicketException(LoginTicketException.CATALOG, EXCEPTION_TicketPrincipalIsNotCurrent_2, token, user);
        }
        // Only tickets without a use limit (a maximum of 0 or less) can be revoked here.
        if (stored.getTicketParams().getMaxNumberOfUse() > 0) {
            throw new LoginTicketException(LoginTicketException.CATALOG, EXCEPTION_TicketWithMaxUseCannotBeInvalidated_1, token);
        }
        try {
            store.invalidateTicket(stored);
        }
        catch (LoginTicketException e) {
            throw e;
        }
        catch (Exception e) {
            throw new LoginTicketException(e, LoginTicketException.CATALOG, EXCEPTION_TicketRemoveFailed_1x, ticket.getKey());
        }
        _log.debug("invalidateLoginTicket(): ticket {} removed", ticket.getKey());
    }

    /**
     * @return A connected Context of the User Agent in the ticket's tenant. The caller shuts it down.
     */
    protected static Context getUserAgentContextFromTicket(LoginTicket ticket) throws Exception {
        return UserAgent.getUserAgentContext(getDefaultHost(), ticket.getPrincipal().getTenant(), null);
    }

    /**
     * @return The server of the Contexts (the in-process server).
     */
    protected static String getDefaultHost() {
        // An empty host selects the in-process server.
        return "";
    }

    /**
     * @return The string masked for the traces.
     */
    protected static String toHidden(String str) {
        // Every character except line terminators becomes '*', so the length is kept, e.g. "abc"
        // gives "***".
        return str == null ? null : str.replaceAll(".", "*");
    }
}
