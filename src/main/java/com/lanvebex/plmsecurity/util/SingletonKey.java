/*
 * Wraps one key value so that equality and hash depend only on that value and the concrete class.
 * setKey replaces a key that isNull reports as null with the subclass's default key.
 */
package com.lanvebex.plmsecurity.util;

public abstract class SingletonKey<V>
{
    protected V _k;

    /**
     * Adds the identity hash, so two equal keys still print with different suffixes.
     */
    public String toString()
    {
        return "<" + _k + ">@"
                + Integer.toHexString(super.hashCode());
    }

    @Override
    public final boolean equals(Object obj)
    {
        // Requiring the same runtime class keeps keys of different subclasses unequal even when
        // their values match.
        if (obj == null || getClass() != obj.getClass())
            return false;

        SingletonKey<V> other = (SingletonKey<V>) obj;
        if (_k == null ? other._k != null : !_k.equals(other._k))
            return false;

        return true;
    }

    @Override
    public final int hashCode()
    {
        return _k != null ? _k.hashCode() : 0;
    }

    protected final void setKey(V key)
    {
        _k = isNull(key) ? getDefaultKey() : key;
    }

    public final V getKey()
    {
        return _k;
    }

    protected abstract V getDefaultKey();

    protected boolean isNull(V key)
    {
        return key == null;
    }
}
