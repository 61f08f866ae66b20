/*
 * Holds one project's solution name, family and maturity, as read by SolutionServices when it
 * loads project rows.
 */
package com.lanvebex.plmsolution;

public class SolutionAndFamily {

	String _solution;
	String _family;
	String _maturity;

	public SolutionAndFamily(String in_solution,String in_family, String in_maturity) {
		_solution = in_solution;
		_family = in_family;
		_maturity = in_maturity;
	}

	public String getSolutionName() {
		return _solution;
	}

	public String getFamilyName() {
		return _family;
	}

	public String getMaturity() {
		return _maturity;
	}
}
