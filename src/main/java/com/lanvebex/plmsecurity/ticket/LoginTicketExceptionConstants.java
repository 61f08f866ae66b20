/*
 * Lists message keys for login ticket errors, one constant per failure case, covering ticket
 * format, lifetime, use counts, client restrictions, principal checks, storage operations and
 * authentication. Each value is a dotted key; LoginTicketException.getMessage looks its key up in
 * the bundle named by its catalog and returns the key itself when the bundle or the key is
 * missing, so an unknown key still yields readable text.
 */
package com.lanvebex.plmsecurity.ticket;

public interface LoginTicketExceptionConstants {
	
	public static final String EXCEPTION_InvalidTicketFormat_1x = "Exception.InvalidTicketFormat";
	
	public static final String EXCEPTION_TicketDoesNotExist_1 = "Exception.TicketDoesNotExist";
	
    public static final String EXCEPTION_TicketAlreadyExist_1 = "Exception.TicketAlreadyExist";

	public static final String EXCEPTION_TicketNotYetActive_1 = "Exception.TicketNotYetActive";

	public static final String EXCEPTION_TicketHasExpired_1 = "Exception.TicketHasExpired";
	
	public static final String EXCEPTION_TicketHasClientRestriction_2 = "Exception.TicketHasClientRestriction";
	
	public static final String EXCEPTION_TicketHasInvalidUseCount_2 = "Exception.TicketHasInvalidUseCount";

	public static final String EXCEPTION_TicketMaxUseLimit_2 = "Exception.TicketMaxUseLimit";
	
	public static final String EXCEPTION_TicketPrincipalIsNotCurrent_2 = "Exception.TicketPrincipalIsNotCurrent";
	
	public static final String EXCEPTION_TicketPrincipalIsNullOrGuest_1 = "Exception.TicketPrincipalIsNullOrGuest";
	
    public static final String EXCEPTION_TicketWithMaxUseCannotBeInvalidated_1 = "Exception.TicketWithMaxUseCannotBeInvalidated";

	public static final String EXCEPTION_TicketQueryFailed_1x = "Exception.TicketQueryFailed";
	
	public static final String EXCEPTION_TicketCreateFailed_1x = "Exception.TicketCreateFailed";
	
	public static final String EXCEPTION_TicketModifyFailed_1x = "Exception.TicketModifyFailed";
	
	public static final String EXCEPTION_TicketSaveFailed_1x = "Exception.TicketSaveFailed";
	
    public static final String EXCEPTION_TicketRemoveFailed_1x = "Exception.TicketRemoveFailed";
    
	public static final String EXCEPTION_CouldNotGetPrincipalContexts_2x = "Exception.CouldNotGetPrincipalContexts";
	
	public static final String EXCEPTION_UserIsNotAssignedToContext_2 = "Exception.UserIsNotAssignedToContext";
	
	/**
	 * These two constants have different values, so they name two separate bundle entries;
	 * changing either value needs the matching bundle entry changed too.
	 */
	public static final String EXCEPTION_TicketAuthenticationFailed_1 = "Exception.TicketAuthenticationFailed";
	
	public static final String EXCEPTION_TicketAuthenticationFailed_1x = "Exception.TicketAuthenticationFailedEx";
	
	public static final String EXCEPTION_CouldNotDecryptPwd_1x = "Exception.CouldNotDecryptPwd";
}
