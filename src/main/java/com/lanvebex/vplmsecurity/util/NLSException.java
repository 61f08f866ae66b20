package com.lanvebex.vplmsecurity.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Exception whose message is the text of a key in a message catalog (a resource bundle),
 * formatted with the message parameters {0}, {1}...
 */
public class NLSException extends Exception
{
    private final String _key;
    private final String _catalog;
    private final Locale _locale;
    private Object[] _params = null;

    /**
     * @param key the message key in the catalog
     * @param catalog the resource bundle name
     * @param locale the language of the message; null for the default one
     */
    public NLSException(String key, String catalog, Locale locale) {
        // The key also stands as the base message, while getMessage looks up the catalog on each
        // call.
        super(key);
        _key = key;
        _catalog = catalog;
        _locale = locale;
    }

    /**
     * Returns this so it can be chained after the constructor in a throw. The array is kept as
     * given.
     */
    public NLSException setMessageParameters(Object[] params) {
        _params = params;
        return this;
    }

    /**
     * @return the catalog text of the key formatted with the parameters, or the key when the
     * catalog or the key can't be found
     */
    @Override
    public String getMessage() {
        String text;
        try {
            text = ResourceBundle.getBundle(_catalog, _locale == null ? Locale.getDefault() : _locale).getString(_key);
        } catch (MissingResourceException e) {
            return _key;
        }
        // Without parameters the text is returned as is, so a quote or a brace in it is not read
        // as MessageFormat syntax.
        return (_params == null || _params.length == 0) ? text : MessageFormat.format(text, _params);
    }
}
