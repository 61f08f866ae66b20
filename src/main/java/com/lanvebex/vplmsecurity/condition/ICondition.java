package com.lanvebex.vplmsecurity.condition;

import com.lanvebex.vplmpolicy.chooser.PLMPolicyChooser;

import java.util.Set;

import matrix.db.Context;

/**
 * A condition of the policy chooser, as built by ConditionParser.
 */
public interface ICondition
{
    /**
     * Evaluates the condition on an object; with a null object, the
     * variables are read from the security context of ctx.
     */
    public boolean evaluate(Context ctx, PLMPolicyChooser oChooser, IConditionnedObject userData);

    /**
     * Adds to the set the names of the attributes the condition reads.
     */
    public void getRequiredAttributes(Set set);

    /**
     * Negates the condition.
     */
    public void setNot();
}
