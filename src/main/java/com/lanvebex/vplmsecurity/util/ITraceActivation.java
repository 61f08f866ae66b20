package com.lanvebex.vplmsecurity.util;

/**
 * A trace that can be switched on and off while running.
 */
public interface ITraceActivation
{
    /** Sets the trace level; a negative level switches the trace off. */
    public void activate(int level);
}
