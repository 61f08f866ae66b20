package com.lanvebex.plmsecurity.util;

/**
 * Interface for creation of instance of specific classes
 *
 */

public interface Instantiable<E>
{
    /**
     * Returns a new instance of the class E
     */
    E newInstance();
}
