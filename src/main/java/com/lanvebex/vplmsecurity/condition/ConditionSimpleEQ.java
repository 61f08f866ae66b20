/*
 * Tests one variable against one value. evaluate reads the variable through getVariableValue,
 * compares it with matches, which ConditionSimpleIN overrides, and flips the outcome when the
 * condition is negated; the outcome is traced at level 1. getRequiredAttributes reports only the
 * variable name.
 */
package com.lanvebex.vplmsecurity.condition;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmpolicy.chooser.PLMPolicyChooser;
import com.lanvebex.vplmsecurity.PLMSecurityToken;

import java.util.Set;

import matrix.db.Context;

/**
 * variable == value (variable != value when negated).
 */
public class ConditionSimpleEQ extends Condition
{
    private static final Logger _trace = Logger.getLogger("ConditionEval");

    protected String _var;
    private String _value;

    public ConditionSimpleEQ(String var)
    {
        _var = var;
    }

    public void setValue(String value)
    {
        _value = value;
    }

    public boolean evaluate(Context ctx, PLMPolicyChooser oChooser, IConditionnedObject userData)
    {
        String value = getVariableValue(ctx, userData, _var);
        // Exclusive or with the negation: value "a" against "a" when negated gives true != true,
        // which is false.
        boolean result = (matches(value) != isNot());

        if (_trace.isTracing(1))
            _trace.traceText("evaluate(" + toString() + "): " + _var + " = " + value + " => " + result);

        return result;
    }

    protected boolean matches(String value)
    {
        // A variable with no known value (null) never equals the stored value.
        return _value.equals(value);
    }

    public void getRequiredAttributes(Set set)
    {
        set.add(_var);
    }

    protected Logger log()
    {
        return _trace;
    }

    protected String toConditionString()
    {
        return _var + " == \"" + _value + "\"";
    }

    /**
     * Value of a variable: the object's attribute; without object (or
     * without that attribute), the project, organization or role of the
     * security context; null when unknown.
     */
    static String getVariableValue(Context ctx, IConditionnedObject userData, String var)
    {
        if (userData != null)
        {
            try
            {
                Object value = userData.getAttribute(var);
                // An attribute that is present but null gives null without falling back to the
                // security context; other values are turned into text with String.valueOf.
                return (value == null) ? null : String.valueOf(value);
            }
            catch (IllegalArgumentException e)
            {
                // attribute absent: see the security context
            }
        }
        try
        {
            // A token is built on each call; any other variable name, or a RuntimeException here,
            // ends in null.
            PLMSecurityToken token = new PLMSecurityToken(ctx);
            if (var.equals("project"))
                return token.getProjectId();
            if (var.equals("organization"))
                return token.getOrganizationId();
            if (var.equals("role"))
                return token.getRoleId();
        }
        catch (RuntimeException e)
        {
            // no security context
        }
        return null;
    }
}
