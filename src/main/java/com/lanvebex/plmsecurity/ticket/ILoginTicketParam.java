package com.lanvebex.plmsecurity.ticket;

import java.util.Date;
import java.util.Set;

/**
 * A wrapper object around the conditions required to authenticate once. Implements get methods but not set 
 * methods, the {@link LoginTicketParam} object implements  
 * @see LoginTicketParam
 */
public interface ILoginTicketParam {
    
    public Date         getStartDate();

    public Date         getExpirationDate();
    
    public int          getMaxNumberOfUse();

    /**
     * A token does not carry this count, so tickets parsed by LoginTicketConverterBase hold -1
     * here.
     */
    public int          getNumberOfUse();
    
    public Set<String>  getClientsRestrictions();

    public boolean      hasGrace();

}
