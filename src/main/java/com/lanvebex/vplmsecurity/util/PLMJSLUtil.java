package com.lanvebex.vplmsecurity.util;

import com.lanvebex.plmsecurity.util.Logger;

public class PLMJSLUtil
{
    private static final Logger _trace = Logger.getLogger(PLMJSLUtil.class);

    /**
     * Traces the call stack that led to the caller (the caller first), to find out who
     * entered the code. Callers check their own trace level before calling.
     */
    public static void printEntryPoint() {
        // Index 0 is this method, so index 1 is the caller whose entry point is traced. The frames
        // after it are its callers, in order.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder("Entry point of ");
        sb.append(stack.length > 1 ? stack[1].toString() : "?");
        for (int i = 2; i < stack.length; i++) {
            sb.append("\n    at ").append(stack[i]);
        }
        _trace.info(sb.toString());
    }
}
