/*
 * Contract for a solution: an id, an optional parent, and lookup of dependant objects.
 */
package com.lanvebex.plmsolution;

public interface ISolution {
	public String getId();
	public ISolution getParent();
	public ISolutionDependantObject getDependantObject(String id, boolean in_inheritance);
}
