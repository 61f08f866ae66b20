package com.lanvebex.plmsecurity.ticket;

import com.lanvebex.plmsecurity.util.Logger;
import com.matrixone.jsystem.util.Base64Utils;

import java.security.InvalidAlgorithmParameterException;

/**
 * This helper class is used to convert a ticket into a character token and vice versa.
 * 
 * <p>
 * The format of the token is the following :
 * [consumptionURL#][&#123;algo&#125;]payload
 * <p>
 * Where :
 * <ul>
 * <li>consumptionURL : the consumption URL, when one is configured
 * <li>algo : algorithm identifier, omitted for the default algorithm
 * <li>payload : the ticket as encoded by the converter of the algorithm (Base64 for the default one)
 * </ul>
 */
public class LoginTicketConverter {
	private static final Logger _log = Logger.getLogger(LoginTicketConverter.class);
	
	private static final String _gTK_ALGO_BEGIN	= "{";
	private static final String _gTK_ALGO_END	= "}";
	
	
	/**
	 * Returns a string from the given LoginTicket by using the default algorithm.
	 * @param ticket
	 *        LoginTicket from which the string is built
	 * @return
	 *         Login ticket string, or null if failure
	 */
	public static String toString(LoginTicket ticket) {
		String retVal = null;
		try {
			retVal = toString(ticket, null, null);
		}
		catch (InvalidAlgorithmParameterException iape) {
			// cannot happen with the default algorithm
		}
		return retVal;
	}
	
	/**
	 * Returns a string from the given LoginTicket by using the specified algorithm.
	 * @param ticket
	 *        LoginTicket from which the string is built
	 * @param algorithm
	 *        An identifier of the algorithm to use to perform the conversion to a string, if <tt>null</tt>
	 *        uses the default algorithm
	 * @param param
	 *        A string argument to pass to the converter
	 * @return
	 *        Login ticket string
	 */
	public static String toString(LoginTicket ticket, String algorithm, String param) throws InvalidAlgorithmParameterException {
		String retVal = getConverter(algorithm, param).toString(ticket);
		if (algorithm != null && algorithm.length() > 0 && !"default".equalsIgnoreCase(algorithm)) {
			retVal = _gTK_ALGO_BEGIN + algorithm + _gTK_ALGO_END + retVal;
		}
		if (LoginTicketServices.getConsumptionURL() != null) {
			retVal = LoginTicketServices.getConsumptionURL() + "#" + retVal;
		}
		_log.trace("toString(ticket) returns [{}]", retVal);
		return retVal;
	}
	
	
	/**
	 * Returns a LoginTicket from the given token using the algorithm specified in the token
	 * 
	 * @param token
	 *        token from which the ticket should be decoded
	 * @return
	 *        Login ticket
	 */
	public static LoginTicket toTicket(String token) throws InvalidAlgorithmParameterException,IllegalArgumentException {
		_log.debug("toTicket({})", token);
		LoginTicket retVal = null;
		
		if (token == null) {
			throw new IllegalArgumentException("Token is null");
		}
		
		// strip an optional prefix ending with #
		int idx = token.indexOf('#');
		if (idx > 0) {
			token = token.substring(idx+1);
		}

		String algo = null;
		String payload = token;
		ILoginTicketConverter converter;
		
		if (token.startsWith(_gTK_ALGO_BEGIN)) {
			int posEndBracket = token.indexOf(_gTK_ALGO_END);
			if (posEndBracket > 0) {
				algo = token.substring(1, posEndBracket);
				if (algo == null || algo.isEmpty()) {
					algo = null;
				}
				payload = token.substring(posEndBracket + 1);
				converter = getConverter(algo, null);
			}
			else {
				IllegalArgumentException iae = new IllegalArgumentException("Token starts with '" + _gTK_ALGO_BEGIN
						+ "' but there is no matching '" + _gTK_ALGO_END + "'");
				_log.error("Invalid LoginTicket " + token, iae);
				throw iae;
			}
		}
		else {
			// no algorithm prefix, use the default converter
			converter = getConverter(null, null);
		}
		
		try {
			retVal = converter.toTicket(payload);
			if (retVal == null) {
				_log.error("toTicket({}) failed", token);
			}
			else {
				retVal.setAlgorythm(algo);
				_log.trace("toTicket({}) succeeded", token);
			}
		}
		catch (IllegalArgumentException iae) {
			_log.error("Ticket [" + token + "] convertion failed", iae);
			throw iae;
		}

		return retVal;
	}
	
	private static ILoginTicketConverter getConverter(String algo, String param) throws InvalidAlgorithmParameterException {
		ILoginTicketConverter retVal = null;
		if (algo == null || algo.isEmpty() || "default".equalsIgnoreCase(algo)) {
			_log.debug("getConverter() : using default");
			retVal = new LoginTicketConverterDefault();
		}
		else {
			try {
				Class<?> cl = Class.forName(LoginTicketConverter.class.getName() + algo);
				retVal = (ILoginTicketConverter) cl.newInstance();
				retVal.setParam(param);
				_log.debug("getConverter(algo={}, param={}) : found", algo, param);
			}
			catch (Exception e) {
				_log.error("Could not find valid LoginTicket converter for algorithm " + algo, e);
				throw new InvalidAlgorithmParameterException("Could not find valid LoginTicket converter for algorithm " + algo, e);
			}
		}
		return retVal;
	}

	private static class LoginTicketConverterDefault extends LoginTicketConverterBase {
		@Override
		public String toString(LoginTicket ticket) {
			return Base64Utils.encode(super.toString(ticket).getBytes());
		}

		@Override
		public LoginTicket toTicket(String token) throws IllegalArgumentException {
			byte[] dec = Base64Utils.decode(token);
			return super.toTicket(new String(dec));
		}
	};
}
