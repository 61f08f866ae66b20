/*
 * Named solution that keeps its dependant objects in a map keyed by lowercased "type.id", with
 * lookups that can fall back through the parent chain. Objects are registered through
 * addDependantObject, and trace lists the entries in key order.
 */
package com.lanvebex.plmsolution;

import com.lanvebex.vplmsecurity.model.PLMPosNamedObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public abstract class Solution extends PLMPosNamedObject implements ISolution {
	
	
	private Solution _parent = null;
	/**
	 * Keys are lowercased "type.id" strings, or just the id when the type is null; values are the
	 * registered objects.
	 */
	private HashMap _dependencies = new HashMap();
	
	protected Solution(String in_name, Solution in_parent) {
		super(in_name);
		_parent = in_parent;
	}

	public ISolution getParent() {
		return _parent;
	}

	/**
	 * Lowercases the id, so callers pass the full "type.id" form in any case; on a miss with
	 * inheritance on, the lookup walks up one parent at a time until it finds the key or reaches
	 * the root. A null id throws NullPointerException.
	 */
	public ISolutionDependantObject getDependantObject(String in_id, boolean in_inheritance) {
		String id = in_id.toLowerCase();
		ISolutionDependantObject o = (ISolutionDependantObject)_dependencies.get(id);
		if (o == null && in_inheritance && _parent != null) {
			o = _parent.getDependantObject(id, in_inheritance);
		}
		return o;
	}
	
	public void addDependantObject(ISolutionDependantObject in_object) {
		if (in_object == null) {
			return;
		}
		StringBuffer buffer = new StringBuffer();
		String type=in_object.getType();
		if (type != null) {
			buffer.append(type).append(".");
		}
		buffer.append(in_object.getId());
		// Example: type "list" and id "Roles" give the key "list.roles"; a later object with the
		// same key replaces the earlier one.
		_dependencies.put(buffer.toString().toLowerCase(), in_object);
	}
	public void trace()
    {
		SolutionServices.printTrace("Solution["+_id+"] has "+_dependencies.size()+" elements");
        // Copies the keys into a TreeSet so the entries print in sorted order.
        TreeSet o = new TreeSet(_dependencies.keySet());
        Iterator keys = o.iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            ISolutionDependantObject e = (ISolutionDependantObject) _dependencies.get(key);
            if (e == null) {
                continue;
            }
            SolutionServices.printTrace("=> "+key+" = <"+e.getClass().getName()+"["+e.getId()+"]> {"+e.toString()+"}");
        }
    }
}
