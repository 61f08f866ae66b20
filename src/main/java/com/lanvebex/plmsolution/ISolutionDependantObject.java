/*
 * Contract for objects a Solution can hold: an id and a type name.
 */
package com.lanvebex.plmsolution;

public interface ISolutionDependantObject {
	public String getId();
	public String getType();
}
