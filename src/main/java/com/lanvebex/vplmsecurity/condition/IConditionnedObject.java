package com.lanvebex.vplmsecurity.condition;

/**
 * An object whose attributes a condition can read.
 */
public interface IConditionnedObject
{
    public String getType();

    /**
     * @throws IllegalArgumentException when the object has no such attribute
     */
    public Object getAttribute(String key) throws IllegalArgumentException;
}
