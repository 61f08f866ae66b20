/*
 * Concrete Solution that SolutionServices creates for each solution name it builds.
 */
package com.lanvebex.plmsolution;

class SolutionImpl extends Solution {


	public SolutionImpl(String id, Solution parent) {
		super (id, parent);		
	
	}
}
