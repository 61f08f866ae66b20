package com.lanvebex.plmsecurity.ticket;

import com.matrixone.jsystem.util.UUID;

import java.security.InvalidAlgorithmParameterException;
import java.util.Date;
import java.util.Set;

/**
 * An object that 'proves' the user (the principal) was really authenticated at some point in the past 
 * and that he is entitled to use some credentials.
 */
public class LoginTicket {

    LoginTicketPrincipal   _principal;
    LoginTicketParam   _params;
    
    Date               _creation;
    String             _key;
    String             _algo;
    String             _description;
    
    /**
     * NONE is the only value that hasPendingOperation reports as no pending operation.
     */
    public enum PendingOperation {NONE, ONEMORE, INVALIDATE};
    PendingOperation   _operation = PendingOperation.NONE;

    
    /**
     * Constructor. Create a new LoginTicket.
     * @param user The user.
     * @param credentials The user's credentials.
     * @param runAsUser The runAs user.
     * @param runAsCtx The runAs context (role).
     * @param tenant The tenant.
     * @param startDate The date when ticket is valid.
     * @param numberOfUseMax The number of time ticket can be used (presumably 1 or more).
     * @param clientsRestrictions A Set of allowed user agent matching this ticket (can be null).
     * @see LoginTicketPrincipal
     * @see LoginTicketParam
     */
    public LoginTicket(String user, String credentials, String runAsUser, String runAsCtx, String tenant, 
            Date startDate, int numberOfUseMax, Set<String> clientsRestrictions) {
        // This constructor never sets _key, so getKey, toString and anything built from the key
        // see null.
        init(new LoginTicketPrincipal(user, credentials, runAsUser, runAsCtx ,tenant), 
                new LoginTicketParam(startDate, startDate, numberOfUseMax, clientsRestrictions));
    }

    /**
     * Constructor. Create a new LoginTicket with a newly generated key.
     * @param user The user.
     * @param credentials The user's credentials.
     * @param runAsUser The runAs user.
     * @param runAsCtx The runAs context (role).
     * @param tenant The tenant.
     * @param param A {@link LoginTicketParam} object.
     * @see LoginTicketPrincipal
     * @see LoginTicketParam
     */
    public LoginTicket(String user, String credentials, String runAsUser, String runAsCtx, String tenant, 
            ILoginTicketParam param) {
        init(new LoginTicketPrincipal(user, credentials, runAsUser, runAsCtx, tenant), 
                new LoginTicketParam(param));
        // The key is assigned after init, so each ticket built this way gets a new UUID hex
        // string.
        _key = UUID.getNewUUIDHEXString();
    }

    /**
     * Constructor. Create a new LoginTicket.
     * @param key The token. If it is null, a new key is generated.
     * @param principal A {@link LoginTicketPrincipal} object.
     * @param param A {@link LoginTicketParam} object.
     * @see LoginTicketPrincipal
     * @see LoginTicketParam
     */
    public LoginTicket(String key, LoginTicketPrincipal principal, ILoginTicketParam param) {
        init(principal, new LoginTicketParam(param));
        // Only null triggers generation. Any other value, including an empty string, is kept as
        // given.
        _key = key == null ? UUID.getNewUUIDHEXString() : key;
    }

    /**
     * Copy constructor.
     * @param source
     */
    protected LoginTicket(LoginTicket source) {
        // The principal object is shared with the source, while the params go through a new
        // LoginTicketParam.
        init(source.getPrincipal(), new LoginTicketParam(source.getTicketParams()));
        this._key = source._key;
        // This must come after init, which stamps the current time. Otherwise the copy would carry
        // its own creation time instead of the source's.
        this._creation = source._creation;
        this._description = source._description;
        this._algo = source._algo;
        this._operation = source._operation;
    }

    private void init(LoginTicketPrincipal principal, LoginTicketParam params) {
        _principal = principal;
        // This is the construction time of the ticket, not the start date held in the params.
        _creation = new Date(System.currentTimeMillis());
        _params = params;
    }

    /**
     * Returns the LoginTicketPrincipal object associated to this LoginTicket.
     * @return The {@link LoginTicketPrincipal} object associated to this LoginTicket.
     */
    public LoginTicketPrincipal getPrincipal() {
        return _principal;
    }

    /**
     * Returns the LoginTicketParam object associated to this LoginTicket.
     * @return The {@link LoginTicketParam} object associated to this LoginTicket.
     */
    public ILoginTicketParam getTicketParams() {
        // Returns the ticket's own params object, so oneMoreUse and any caller changes act on the
        // same instance.
        return _params;
    }

    /**
     * Returns the ticket's token.
     * @return The ticket's token.
     */
    public String getKey() {
        return _key;
    }
    
    /**
     * Returns the ticket's creation date.
     * @return The ticket's creation date (as a {@link Date}) object.
     */
    public Date getCreationDate() {
        return _creation;
    }
    
    /**
     * Sets a string describing the ticket's purpose.
     * @param description A string describing the ticket's purpose.
     */
    public void setDescription(String description) {
        _description = description;
    }

    public String getDescription() {
        return _description;
    }
    
    public void setAlgorythm(String algorythm) {
        _algo = algorythm;
    }

    public String getAlgorythm() {
        return _algo;
    }
    
    /**
     * Flags the ticket to denote a pending operation.
     * @param operation A value denoting the operation.
     */
    public void setPendingOperation(PendingOperation operation) {
        _operation = operation;
    }
    
    public PendingOperation getPendingOperation() {
        return _operation;
    }

    public boolean hasPendingOperation() {
        return _operation != PendingOperation.NONE;
    }

    /**
     * Returns a token that identifies the LoginTicket.
     * @return A token that identifies the LoginTicket. 
     */
    public String getToken() {
        return LoginTicketConverter.toString(this);
    }

    /**
     * @param algo The converter algorythm name (default is 'default'), can be null.
     * @param param An algorythm specific parameter (for example a key in case of encryption).
     * @return A token that identifies the LoginTicket. 
     * @throws InvalidAlgorithmParameterException if algorythm is not recognized.
     */
    public String getToken(String algo, String param) throws InvalidAlgorithmParameterException {
        return LoginTicketConverter.toString(this, algo, param);
    }

    public void oneMoreUse() {
        // This counts one use, so a count of 2 becomes 3. The pending operation flag is left as it
        // is.
        int n = _params.getNumberOfUse();
        ++n;
        _params.setNumberOfUse(n);
    }
    
    @Override
    public String toString() {
        // Logging a ticket shows only its key, which is null when the first constructor was used.
        return getKey();
    }
}
