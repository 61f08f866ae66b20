package com.lanvebex.plmsecurity.ticket;

import com.lanvebex.plmsecurity.util.Logger;
import com.matrixone.jsystem.util.Base64Utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;

/**
 * Converts tickets to tokens and vice versa.
 */
public class LoginTicketConverter {

    private static final Logger _log = Logger.getLogger(LoginTicketConverter.class);
    
    /**
     * The algorithm name is wrapped in these delimiters in front of the converted ticket, as in
     * "{XXX}payload". toTicket ends the name at the first '}', so a converter suffix cannot
     * contain '}'.
     */
    private static final String _gTK_ALGO_BEGIN = "{";
    private static final String _gTK_ALGO_END   = "}";


    /**
     * Returns the string representation of a LoginTicket. Uses the default converter.
     * @param ticket The LoginTicket. 
     * @return The string representation. This method will return null if a converter fails 
     * to convert a ticket to a string.
     * @see {@link #toString(LoginTicket, String, String)}  
     */
    public static String toString(LoginTicket ticket) {
        String result = null;
        
        try {
            result = toString(ticket, null, null);
        } 
        catch (InvalidAlgorithmParameterException e) {
            // Never happens since default converter cannot fail
        }
        return result;
    }

    /**
     * Returns the string representation of a LoginTicket. Uses the specified converter if one
     * is found otherwise uses the default converter.
     * @param ticket The LoginTicket. 
     * @param algo Algorithm. If not null, must match a LoginTicketConverter class suffix. For example the name "XXX" 
     * leads to the LoginTicketConverterXXX class. null denotes the default LoginTicketConverter.
     * @param param An algorithm dependant parameter, for example an encryption key. null means no parameter.
     * @return The string representation. This method will return null if a converter fails 
     * to convert a ticket to a string.
     * @throws InvalidAlgorithmParameterException If algo is not null and does not match a converter class (ie would lead to 
     * a LoginTicketConverterXXX class.
     */
    public static String toString(LoginTicket ticket, String algo, String param) throws InvalidAlgorithmParameterException {
        ILoginTicketConverter converter = getConverter(algo, param);
        String result = converter.toString(ticket);
        if (result == null) {
            return null;
        }
        
        // Tokens from the default converter carry no prefix. A null, empty or "default" name (in
        // any case) yields a bare payload, which toTicket maps back to the default converter.
        if (algo != null && algo.length() > 0 && ! "default".equalsIgnoreCase(algo))  {
            result = _gTK_ALGO_BEGIN + algo + _gTK_ALGO_END + result;
        }
        // The URL goes outside the algorithm prefix, as in "URL#{XXX}payload". toTicket drops
        // everything up to the first '#', which is why setConsumptionURL refuses a '#' in the URL.
        if(LoginTicketServices.getConsumptionURL() != null){
        	result = LoginTicketServices.getConsumptionURL() + "#" + result;
        }
        _log.trace("toString(ticket) returns a token");
        return result;
    }

    /**
     * Converts a token to a LoginTicket. The token is expected to encode the algorithm so no parameter is required. 
     * If a starting '{' is found, the substring between '{' and the next '}' is looked up a LoginTicket converter class
     * suffix. Otherwise the default converter is assumed.<br />
     * For example if the token is {XXX}qqhevskjalsdkjds, then a converter class named 'LoginTicketConverterXXX' will be loaded
     * without parameter and the remainder string (ie qqhevskjalsdkjds) will be converted by it.<br />
     * @param token The token.
     * @return The LoginTicket or exception if the token is invalid.
     */
    public static LoginTicket toTicket(String token) throws InvalidAlgorithmParameterException, IllegalArgumentException {
        LoginTicket result = null;
        ILoginTicketConverter converter = null;
        String algo = null;
        _log.debug("toTicket()");
        if (token == null) {
            throw new IllegalArgumentException("Token is null");
        }
        int index = token.indexOf('#');
        // Only a '#' after the first character splits off a URL; a token that starts with '#'
        // keeps it.
        if(index > 0){
        	token = token.substring(index+1);
        }
        if (token.startsWith(_gTK_ALGO_BEGIN)) {
            int end = token.indexOf(_gTK_ALGO_END);
            
            // The token starts with '{', so end is never 0 here; this test only catches a missing
            // '}' (-1).
            if (end <= 0) {
                IllegalArgumentException e = new IllegalArgumentException("Token starts with '{' but there is no matching '}'");
                _log.error("Invalid LoginTicket", e);
                throw e;
            }
            algo = token.substring(1, end);
            // An empty name, as in "{}payload", selects the default converter and leaves the
            // ticket's algorithm null.
            if (algo == null || algo.isEmpty()) {
                algo = null;
            }
            token = token.substring(end+1);
            // Converters named in a token are always created with a null parameter.
            converter = getConverter(algo, null);
        }
        else {
            converter = getConverter(null, null);
        }
        try {
            result = converter.toTicket(token);
            if (result == null) {
                _log.error("toTicket() failed");
            } 
            else {
                // The ticket keeps the name read from the token, or null for the default
                // converter.
                result.setAlgorythm(algo);
                _log.trace("toTicket() succeeded");
            }
        }
        catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is logged here; it is rethrown unchanged. A null
            // result is logged but returned as null.
            _log.error("Ticket convertion failed", e);
            throw  e;
        }
        return result;
    }

    /**
     * Returns a {@link ILoginTicketConverter} object. 
     * @param algo Algorithm. If not null, must match a LoginTicketConverter class suffix. For example the name "XXX" 
     * leads to the LoginTicketConverterXXX class. null denotes the default LoginTicketConverter.
     * @param param An algorithm dependant parameter, for example an encryption key. null means no parameter.
     * @return The LoginTicketConverter object.
     * @throws InvalidAlgorithmParameterException If algo is not null and does not match a converter class (ie would lead to 
     * a LoginTicketConverterXXX class.
     */
    public static ILoginTicketConverter getConverter(String algo, String param) throws InvalidAlgorithmParameterException {
        ILoginTicketConverter converter = null;
        
        // The comparison with "default" ignores case, matching the check in toString.
        if (algo == null || algo.isEmpty() || "default".equalsIgnoreCase(algo)) {
            _log.debug("getConverter() : using default");
            converter = new LoginTicketConverterDefault();
        }
        else {
            try {
                // The name becomes a class suffix in this package, so "XXX" loads
                // LoginTicketConverterXXX. A new instance is made on every call. Any failure
                // (class missing, wrong type, no usable constructor, setParam throwing) becomes
                // InvalidAlgorithmParameterException.
                String clazz = "com.lanvebex.plmsecurity.ticket." + "LoginTicketConverter" + algo;
                converter = (ILoginTicketConverter) Class.forName(clazz).newInstance();
                // Only named converters receive the parameter; the default converter is never
                // given one.
                converter.setParam(param);
                _log.debug("getConverter(algo={}) : found", algo);
            } 
            catch (Exception e) {
                _log.error("Could not find valid LoginTicket converter for algorithm " + algo, e);
                throw new InvalidAlgorithmParameterException("Could not find valid LoginTicket converter for algorithm " + algo, e);
            } 
        }
        return converter;
    }

    /**
     * Base64-encodes the string representation of the LoginTicket.
     */
    private static class LoginTicketConverterDefault extends LoginTicketConverterBase {

        @Override
        public String toString(LoginTicket lt) {
            // The base string form is encoded as UTF-8 bytes, then Base64. toTicket undoes both
            // steps in reverse order.
            return Base64Utils.encode(super.toString(lt).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public LoginTicket toTicket(String str) throws IllegalArgumentException {
            byte[] bytes = Base64Utils.decode(str);
            return super.toTicket(new String(bytes, StandardCharsets.UTF_8));
        }
        
    }

}
