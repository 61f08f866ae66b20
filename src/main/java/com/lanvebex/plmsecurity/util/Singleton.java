/*
 * Keeps a map from keys to values in which each get, put, size and remove holds the instance's own
 * monitor. SingletonKey here is a type parameter, not the SingletonKey class, so any key type is
 * accepted.
 */
package com.lanvebex.plmsecurity.util;

import java.util.HashMap;

public class Singleton<SingletonKey, V>
{
    private HashMap<SingletonKey, V> _singletons = new HashMap<>();
    private final Object mutex = this;

    public final V get(SingletonKey k)
    {
        synchronized (mutex)
        {
            return _singletons.get(k);
        }
    }

    public final V put(SingletonKey k, V v)
    {
        synchronized (mutex)
        {
            // Returns the value previously stored under the key, or null if there was none.
            return _singletons.put(k, v);
        }
    }

    public int size()
    {
        synchronized (mutex)
        {
            return _singletons.size();
        }
    }

    public V remove(SingletonKey k)
    {
        synchronized (mutex)
        {
            return _singletons.remove(k);
        }
    }
}
