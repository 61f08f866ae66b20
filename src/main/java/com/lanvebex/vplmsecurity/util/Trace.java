package com.lanvebex.vplmsecurity.util;

import com.lanvebex.plmsecurity.util.Logger;

public class Trace
{
    /**
     @deprecated Replaced by Logger
     @param name The name of the class (used to search in the configuration file)
     */
    @Deprecated
    public static ITrace get(String name)
    {
        // Forwards the name unchanged to Logger.getLogger, the replacement for this method.
        return Logger.getLogger(name);
    }
}
