package com.lanvebex.vplmsecurity.util;

import com.matrixone.jsystem.traces.CATIMonitor;

/**
 * Trace of the security code: a CATIMonitor (levels, text, exceptions, indentation)
 * with the traced blocks "text {" ... "}" on top. Implemented by Logger.
 */
public interface ITrace extends CATIMonitor
{
    /** Tracing is on at level 1. */
    public boolean isActive();

    /** Traces the text, opens a block and indents. */
    public void traceIn(String text);

    /** Closes the block opened by traceIn. */
    public void traceOut();

    /** Closes the block opened by traceIn, with the text after the closing brace. */
    public void traceOut(String text);

    /** Traces the exception and closes the block opened by traceIn. */
    public void traceOut(String text, Exception x);
}
