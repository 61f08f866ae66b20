/*
 * Variant of ConditionSimpleEQ that matches when the value is in a list, filled in order by
 * addValue; evaluate, negation and tracing are inherited.
 */
package com.lanvebex.vplmsecurity.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * variable IN [value, ...] (NOT IN when negated).
 */
public class ConditionSimpleIN extends ConditionSimpleEQ
{
    private List<String> _values = new ArrayList<String>();

    public ConditionSimpleIN(String var)
    {
        super(var);
    }

    public void addValue(String value)
    {
        _values.add(value);
    }

    protected boolean matches(String value)
    {
        // An empty list never matches a non-null value; null matches only if null was added.
        return _values.contains(value);
    }

    protected String toConditionString()
    {
        StringBuffer sb = new StringBuffer(_var).append(" IN [");
        // For example, values a and b give x IN ["a", "b"], and no values give x IN [].
        for (int i = 0; i < _values.size(); i++)
            sb.append(i > 0 ? ", \"" : "\"").append(_values.get(i)).append('"');
        return sb.append(']').toString();
    }
}
