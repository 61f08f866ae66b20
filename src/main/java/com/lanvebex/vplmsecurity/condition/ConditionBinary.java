/*
 * Combines two sub-conditions with OR or AND, evaluating both with the same context, chooser and
 * user data, then applying this node's own negation flag; its string form and required attributes
 * are built from both operands.
 */
package com.lanvebex.vplmsecurity.condition;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmpolicy.chooser.PLMPolicyChooser;

import java.util.Set;

import matrix.db.Context;

public class ConditionBinary extends Condition
{
    private static final Logger _trace = Logger.getLogger("ConditionEval");
    
    public static final int OP_OR  = 0;
    public static final int OP_AND = 1;

    private ICondition _c1;
    private int _op;
    private ICondition _c2;

    /**
     * Null operands are only reported on standard output and are stored anyway.
     */
    public ConditionBinary(ICondition c1, int op, ICondition c2)
    {
        if (c1 == null)
            System.out.println("*** ConditionBinary: c1 is null");
        if (c2 == null)
            System.out.println("*** ConditionBinary: c2 is null");
        
        _c1 = c1;
        _op = op;
        _c2 = c2;
    }

    public boolean evaluate(Context ctx, PLMPolicyChooser oChooser, IConditionnedObject userData)
    {
        boolean result;

        if (_trace.isTracing(1)) {
            _trace.traceIn("evaluate(" + toOperatorString() + ")");
            _trace.traceText("condition: "+toString());
        }

        // Java short-circuiting applies: under OR, c2 is skipped when c1 is true, and under AND
        // when c1 is false; any op other than OP_OR acts as AND.
        if (_op == OP_OR) {
            result = ((_c1.evaluate(ctx, oChooser, userData)) || (_c2.evaluate(ctx, oChooser, userData)));
        } else {
            result = ((_c1.evaluate(ctx, oChooser, userData)) && (_c2.evaluate(ctx, oChooser, userData)));
        }

        // Negation is applied after combining, so NOT (a or b) with a false and b true gives
        // false.
        if (isNot()) {
            result = ! result;
        }

        if (_trace.isTracing(1)) {
            _trace.traceText("=> "+result);
            _trace.traceOut();
        }

        return result;
    }

    /**
     * Collects from both operands, including any that evaluate would skip.
     */
    public void getRequiredAttributes(Set set)
    {
        _c1.getRequiredAttributes(set);
        _c2.getRequiredAttributes(set);
    }

    protected Logger log()
    {
        return _trace;
    }

    protected final String toConditionString()
    {
        return "(" + _c1.toString() + " "+toOperatorString()+" " + _c2.toString() + ")";
    }

    protected String toOperatorString()
    {
        return (_op == OP_OR) ? "or" : "and";
    }
}
