/*
 * Holds the mutable conditions of one ticket: start and expiration dates, a use count against a
 * maximum, a grace flag and an optional set of allowed clients. Dates are copied on the way in and
 * out and the client set is handed out read-only, so callers can change the stored state only
 * through the setters.
 */
package com.lanvebex.plmsecurity.ticket;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class LoginTicketParam implements ILoginTicketParam {

    Date      _start;
    
    Date      _expiration;
    
    int       _numberOfUse;
    
    int       _numberOfUseMax;
    
    boolean   _grace;                 // whether a grace period applies to the ticket's use
    
    Set<String>    _clientsRestrictions;

    /**
     * Empty parameters: one allowed use, zero uses so far, no dates, no client restrictions, no
     * grace.
     */
    public LoginTicketParam() {
        setMaxNumberOfUse(1);
        setNumberOfUse(0);
    }
    
    public LoginTicketParam(Date startDate, Date expirationDate, int numberOfUseMax, Set<String> clientsRestrictions) {
        setStartDate(startDate);
        setExpirationDate(expirationDate);
        setMaxNumberOfUse(numberOfUseMax);
        setNumberOfUse(0);
        addClientsRestrictions(clientsRestrictions);
        
        _grace = false;
    }

    /**
     * Copy constructor basicaly.
     * @param source
     */
    public LoginTicketParam(ILoginTicketParam source) {
        setStartDate(source.getStartDate());
        setExpirationDate(source.getExpirationDate());
        setMaxNumberOfUse(source.getMaxNumberOfUse());
        setNumberOfUse(source.getNumberOfUse());
        addClientsRestrictions(source.getClientsRestrictions());
        // The grace flag is copied here, while the other constructors leave it false; only
        // setGrace turns it on afterwards.
        _grace = source.hasGrace();
    }

    /**
     * These setters are final because the constructors call them; an override would run before a
     * subclass's own fields are set.
     */
    public final void setStartDate(Date d) {
        _start = d == null ? null : new Date(d.getTime());
    }
    
    public final void setExpirationDate(Date d) {
        _expiration = d == null ? null : new Date(d.getTime());
    }

    public final void setMaxNumberOfUse(int n) {
        _numberOfUseMax = n;
    }

    public final void setNumberOfUse(int n) {
        _numberOfUse = n;
    }

    public final void setGrace() {
        _grace = true;
    }

    /**
     * Merges into one sorted TreeSet, so duplicates collapse and a null element throws
     * NullPointerException; a null set is ignored, leaving any existing restrictions untouched.
     */
    public final void addClientsRestrictions(Set<String> set) {
        if (set == null) {
            return;
        }
        if (_clientsRestrictions == null) {
            _clientsRestrictions = new TreeSet<String>(set);
        }
        else {
            _clientsRestrictions.addAll(set);
        }
    }

    @Override
    public Date getStartDate() {
        return _start == null ? null : new Date(_start.getTime());
    }

    @Override
    public Date getExpirationDate() {
        return _expiration == null ? null : new Date(_expiration.getTime());
    }

    @Override
    public int getMaxNumberOfUse() {
        return _numberOfUseMax;
    }

    @Override
    public int getNumberOfUse() {
        return _numberOfUse;
    }

    @Override
    public Set<String> getClientsRestrictions() {
        return _clientsRestrictions == null ? null : Collections.unmodifiableSet(_clientsRestrictions);
    }

    @Override
    public boolean hasGrace() {
        return _grace;
    }


    
}
