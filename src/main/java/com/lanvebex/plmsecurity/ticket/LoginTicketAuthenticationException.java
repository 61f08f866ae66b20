/*
 * Marks authentication failures as a LoginTicketException subtype; both constructors pass
 * everything through, so a null catalog still falls back to LoginTicketException.CATALOG.
 */
package com.lanvebex.plmsecurity.ticket;

/**
 * Authentication failure exceptions.
 */
public class LoginTicketAuthenticationException extends LoginTicketException {

   public LoginTicketAuthenticationException(String catalog, String key, String... params) {
      super(catalog, key, params);
   }

   public LoginTicketAuthenticationException(Throwable cause, String catalog, String key, String... params) {
      super(cause, catalog, key, params);
   }
}
