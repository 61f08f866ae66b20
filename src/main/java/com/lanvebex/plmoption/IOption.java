package com.lanvebex.plmoption;

/**
 * Read-only view of one option value; OptionObject is the implementation here.
 */
public interface IOption 
{
	/**
	 * Get the value of option
	 * @return the value (Boolean, String, Integer, ...)
	 */
	Object getValue(); 

	/**
	 * Get the value of option as a boolean
	 * @return the value either true or false
	 * @throws IllegalArgumentException if option is not type boolean
	 */
	boolean getBooleanValue(); 
}
