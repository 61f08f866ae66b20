/*
 * Keys on a tenant name, given directly or read from a Context. A null or empty tenant becomes
 * "*", so all such keys compare equal.
 */
package com.lanvebex.plmsecurity.util;

import matrix.db.Context;

public class TSTenant extends SingletonStringKey
{
    public TSTenant(String tenantKey)
    {
        setKey(tenantKey);
    }

    /**
     * 
     * @param context
     * @throws IllegalArgumentException
     *             if context is null
     */
    public TSTenant(Context context)
    {
        if (context == null)
            throw new IllegalArgumentException();

        setKey(context.getTenant());
    }
}
