/*
 * Callback type that sets up a given Solution from a list of arguments.
 */
package com.lanvebex.plmsolution;

import java.util.List;

public abstract class SolutionInit {

	public abstract void onInit(Solution in_solution, List in_args) throws Exception;
}
