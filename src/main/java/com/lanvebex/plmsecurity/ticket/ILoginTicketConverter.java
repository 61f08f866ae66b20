package com.lanvebex.plmsecurity.ticket;

/**
 * An object that converts a user principal and its login ticket parameters into a token. 
 * 
 */
public interface ILoginTicketConverter {
   
   /**
    * Defines the parameter that will be used by the converter to sign or encrypt the token.
    * 
    * @param param The parameter. The type and content of the parameter depend on the implementation.
    * The parameter can be null.
    * @return itself
    */
   ILoginTicketConverter setParam(String param);

   /**
    * Converts a {@code LoginTicket} to a {@link java.lang.String}.
    * @param lt The object to convert.
    * @return the {@link java.lang.String} representation. Can be null if it fails to convert
    * the object.
    */
   String toString(LoginTicket lt);
   
   /**
    * Converts a {@link java.lang.String} to a {@code LoginTicket}.
    * @param str The token.
    * @return a {@code LoginTicket} object.
    * @throws IllegalArgumentException When the token is null or when it fails to convert it to an object.
    */
   LoginTicket toTicket(String str) throws IllegalArgumentException;
}
