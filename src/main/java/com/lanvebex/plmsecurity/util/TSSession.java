/*
 * Keys on the session of a Context. The default key is null, so a context without a session keeps
 * a null key, which hashes to 0.
 */
package com.lanvebex.plmsecurity.util;

import com.matrixone.jdl.MatrixSession;

import matrix.db.Context;

public class TSSession extends SingletonKey<MatrixSession>
{
    /**
     * 
     * @param context
     * @throws IllegalArgumentException
     *             if context is null
     */
    public TSSession(Context context)
    {
        if (context == null)
            throw new IllegalArgumentException();

        setKey(context.getSession());
    }

    protected MatrixSession getDefaultKey()
    {
        return null;
    }
}
