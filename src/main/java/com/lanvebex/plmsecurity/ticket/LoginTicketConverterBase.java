/*
 * Turns a ticket into a pipe-separated line of fields and parses such a line back into a new
 * ticket. Only the key, user, run-as user, tenant, expiration time, maximum uses and client list
 * are written, so credentials, start date, security context and use count are lost on a round
 * trip.
 */
package com.lanvebex.plmsecurity.ticket;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * A basic implementation of a converter. The token is a sequence of strings separated by pipe character '|'.
 * For more information, see here {@link LoginTicket#getToken()}.
 */
public abstract class LoginTicketConverterBase  implements  ILoginTicketConverter {

    public static final String _gTK_SEP         = "|";
    /**
     * Escaped form for String.split, which takes a regular expression in which a bare pipe means
     * alternation.
     */
    public static final String _gTK_REGEXP_SEP  = "\\|";
    public static final String _gTK_LIST_SEP    = ",";
    
    public LoginTicketConverterBase() {
    }
    
    /**
     * Ignores the parameter, since this converter neither signs nor encrypts.
     */
    @Override
    public ILoginTicketConverter setParam(String param) {
        return this;
    }
    
    @Override
    public String toString(LoginTicket lt) {
        String result = null;
        String key = lt.getKey();
        LoginTicketPrincipal principal = lt.getPrincipal();
        ILoginTicketParam ltp = lt.getTicketParams();
        StringBuilder sb;
        
        // Field order is key|user|runAs|tenant|expiration millis|max uses|clients, and an absent
        // value leaves an empty field: key k1, user bob, no run-as, tenant t, expiry 1000, max 2
        // and clients a and b give "k1|bob||t|1000|2|a,b".
        sb = new StringBuilder(key)
                .append(_gTK_SEP).append(principal.getUser())
                .append(_gTK_SEP);
        if (principal.getRunAsUser() != null) {
            sb.append(principal.getRunAsUser());
        }
        sb  .append(_gTK_SEP);
        if (principal.getTenant() != null) {
            sb.append(principal.getTenant());
        }
        sb  .append(_gTK_SEP);
        Date d = ltp.getExpirationDate();
        if (d != null) {
            sb.append(d.getTime());
        }
        sb  .append(_gTK_SEP).append(ltp.getMaxNumberOfUse())
            .append(_gTK_SEP);
        Set<String> set = ltp.getClientsRestrictions();
        if (set != null) {
            int i = 0;
            for (String s : set) {
                if (i > 0) {
                    sb.append(_gTK_LIST_SEP);
                }
                sb.append(s);
                ++i;
            }
        }
        result = sb.toString();
        return result;
    }

    @Override
    public LoginTicket toTicket(String str) throws IllegalArgumentException {
        LoginTicket result = null;
        // split drops trailing empty fields, so a line with an empty client list such as
        // "k1|bob||t|1000|2|" still yields six parts, and fewer than six is rejected.
        String[] tokens = str.split(_gTK_REGEXP_SEP);

        if (tokens != null && tokens.length >= 6) {
            String key = tokens[0];
            LoginTicketPrincipal ltp = 
                    new LoginTicketPrincipal(tokens[1], null, tokens[2], null, tokens[3]);
            LoginTicketParam params = new LoginTicketParam();
            int idx = 4;
            
            String s = tokens[idx];
            if (!s.isEmpty()) {
                try {
                    long l = Long.parseLong(s);
                    Date d = new Date(l);        
                    params.setExpirationDate(d);
                } 
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid token's expiration date", e);
                }
            }
            ++idx;
            s = tokens[idx];
            // An empty maximum falls back to one use.
            if (s.isEmpty()) {
                params.setMaxNumberOfUse(1);                
            }
            else {
                try {
                    params.setMaxNumberOfUse(Integer.parseInt(s));
                } 
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid token's number of use", e);
                }
            }
            // Set to -1 rather than left at the constructor's 0.
            params.setNumberOfUse(-1);
            ++idx;
            if (tokens.length > idx) {                
                s = tokens[idx];
                String[] s1 = s.split(_gTK_LIST_SEP);
                if (s1 != null && s1.length > 0) {
                    Set<String> set = new TreeSet<String>();
                    
                    for (int i = 0 ; i < s1.length ; ++i) {
                        set.add(s1[i]);
                    }                
                    params.addClientsRestrictions(set);
                }
            }
            // The key is non-null here, so no new key is generated.
            result = new LoginTicket(key, ltp, params);
        }
        else {
            throw new IllegalArgumentException("Invalid token format");
        }
        return result;
    }

}
