/*
 * Treats null and empty strings alike, replacing both with "*" so they share one global key.
 */
package com.lanvebex.plmsecurity.util;

public class SingletonStringKey extends SingletonKey<String>
{
    private static final String GLOBAL = "*";

    protected String getDefaultKey()
    {
        return GLOBAL;
    }

    protected boolean isNull(String key)
    {
        return key == null || key.length() <= 0;
    }
}
