package com.lanvebex.vplmsecurity.condition;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmpolicy.chooser.PLMPolicyChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

/**
 * variable IN [value, ...] (NOT IN when negated).
 */
public class ConditionSimpleIN extends Condition
{
    private static final Logger _trace = Logger.getLogger("ConditionEval");

    private String _var;
    private List<String> _values = new ArrayList<String>();

    public ConditionSimpleIN(String var)
    {
        _var = var;
    }

    public void addValue(String value)
    {
        _values.add(value);
    }

    public boolean evaluate(Context ctx, PLMPolicyChooser oChooser, IConditionnedObject userData)
    {
        String value = ConditionSimpleEQ.getVariableValue(ctx, userData, _var);
        boolean result = (_values.contains(value) != isNot());

        if (_trace.isTracing(1))
            _trace.traceText("evaluate(" + toString() + "): " + _var + " = " + value + " => " + result);

        return result;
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
        StringBuffer sb = new StringBuffer(_var).append(" IN [");
        for (int i = 0; i < _values.size(); i++)
            sb.append(i > 0 ? ", \"" : "\"").append(_values.get(i)).append('"');
        return sb.append(']').toString();
    }
}
