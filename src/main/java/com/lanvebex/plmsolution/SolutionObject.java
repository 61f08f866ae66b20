/*
 * Typed, named object that can belong to a Solution; setSolution registers it in that solution's
 * dependency map under "type.id" and does nothing when the solution is null.
 */
package com.lanvebex.plmsolution;

import com.lanvebex.vplmsecurity.model.PLMPosNamedObject;

public abstract class SolutionObject extends PLMPosNamedObject implements ISolutionDependantObject
{
    String _type;

    public SolutionObject(String in_type, String in_id) {
        super(in_id);
        _type=in_type;
    }
    public String getType() {
        return _type;
    }
    public void setSolution(Solution in_Solution) {
        if (in_Solution != null) {
            in_Solution.addDependantObject(this);
        }
    }
}
