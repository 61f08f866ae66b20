package com.lanvebex.plmsecurity.ticket;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.PLMSecurityLoginException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Exceptions thrown by login ticket classes.
 */
public class LoginTicketException extends PLMSecurityLoginException {
    
    private static final Logger _log = Logger.getLogger(LoginTicketException.class);

    public static final String CATALOG  = "PLMSecurityLoginTicket";
    
	 /**
     * Constructor.
     * @param catalog A resource bundle name.
     * @param key A Key string that will be used to recover message in resource bundle.
     * @param params Parameter sting array.
     */
	public LoginTicketException(String catalog, String key, String... params) {
	    // A null catalog falls back to CATALOG, so getComponent is non-null after either
	    // constructor.
	    super(null, catalog == null ? CATALOG : catalog, key);
        setParameters(params);
	}

	/**
	 * Constructor.
	 * @param cause The exception that caused the ticket failed authentication.
	 * @param catalog A resource bundle name.
	 * @param key A Key string that will be used to recover message in resource bundle.
	 * @param params  Parameter sting array.
	 */
	public LoginTicketException(Throwable cause, String catalog, String key, String... params) {
		super(cause, catalog == null ? CATALOG : catalog, key);
        setParameters(params);
	}

    /**
     * Given an exception cause (sub-exception) and one or more string parameters, sets up
     * the internal parameters (ie parameters of type 2 and cause info in type 4). 
     * @param params Array of string parameters.
     */
    private void setParameters(String... params){
        Throwable cause = getCause();

		if (params != null && params.length > 0) {
		    setNbParam(2, params.length);
		}
		if (cause != null) {
		    setNbParam(4, 2);
		}

        if (params != null && params.length > 0) {
            setErrorParameters(2, params);
        }
        if (cause != null) {
            setErrorParameters(4, cause.getClass().getName(), cause.getMessage());
        }
    }

    private void setErrorParameters(int type, String... params) {
        for (int i = 0 ; i < params.length ; ++i) {
            // Slots are 1-based: params[0] goes to slot 1.
            setMessageParam(type, i+1, params[i]);
        }
    }

    /**
     * Never throws for a missing bundle, key or bad pattern. Each case is logged and falls back to
     * the raw key, or to the unformatted text.
     */
    @Override
	public String getMessage() {
        String ret = null;
        String catalog = getComponent();
        String key = getMsgId();
        
        if (catalog == null) {
            ret = key;
        }
        else {
            try {
                // Both failures throw MissingResourceException. The nesting keeps the
                // missing-bundle and missing-key cases apart in the log.
                ResourceBundle bundle = ResourceBundle.getBundle(catalog, Locale.getDefault());
                try {
                    String str = bundle.getString(key);
                    String[] params = null; 
                    // message parameters are of type 2
                    int nb = getNbParam(2);
        
                    if (nb == 0) {
                        ret = str;
                    }
                    else {
                        params = new String[nb];
                        for (int i = 0 ; i < nb ; ++i) {
                            params[i] = getMessageParam(2, i+1);                        
                        }
                        try {
                            // Type-2 slot 1 fills {0}. For example, "Ticket {0} expired" with slot
                            // 1 = "abc" gives "Ticket abc expired".
                            ret = MessageFormat.format(str, (Object[]) params);
                        } 
                        catch (IllegalArgumentException e) {
                            _log.error("Could not format message for key '" + key + "' in " + catalog, e);
                            ret = str;
                        }
                    }
                } 
                catch (MissingResourceException e) {
                    _log.error("Could not find key '" + key + "' in " + catalog, e);
                    ret = key;
                }
            }
            catch (MissingResourceException e) {
                _log.error("Could not find " + catalog + ".properties", e);
                ret = key;
            }
        }
        
        return ret;
	}
}
