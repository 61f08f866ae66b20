/*
 * Abstract base for conditions that holds a negation flag, prints itself as the subclass's
 * condition string with a "NOT " prefix when negated, and lets evaluate be called without user
 * data by passing null.
 */
package com.lanvebex.vplmsecurity.condition;

import com.lanvebex.vplmpolicy.chooser.PLMPolicyChooser;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;

import java.util.Set;

import matrix.db.Context;

public abstract class Condition extends PLMTraceableObject implements ICondition
{
    protected boolean _not = false;
    
    public Condition()
    {
    }
    
    /**
     * Toggles instead of setting, so two calls cancel each other out.
     */
    public void setNot()
    {
        _not = ! _not;
    }
    public boolean isNot()
    {
        return _not;
    }

    public String toString()
    {
        return (_not?"NOT "+toConditionString():toConditionString());
    }

    protected abstract String toConditionString();

    public abstract boolean evaluate(Context ctx, PLMPolicyChooser oChooser, IConditionnedObject userData);
    public boolean evaluate(Context ctx, PLMPolicyChooser oChooser)
    {
    	return evaluate(ctx, oChooser, null);
    }
    public abstract void getRequiredAttributes(Set set);
}
