/*
 * Vector that a Solution can hold as a dependant object of type "list", so its lookup key is
 * "list." plus its id, lowercased.
 */
package com.lanvebex.plmsolution;

import java.util.Vector;

public class SolutionObjectList 
extends Vector 
implements ISolutionDependantObject
{
    private static final String _gsLIST = "list";
    private String _id;
  
    public SolutionObjectList(String in_id) {
        super();
        _id = in_id;
    }
    public String getId() {
        return _id;
    }
    public String getType() {
        return _gsLIST;
    }
}
