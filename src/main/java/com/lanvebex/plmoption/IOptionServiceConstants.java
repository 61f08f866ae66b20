package com.lanvebex.plmoption;

/**
 * Option names; lookups prepend "option." to the name given.
 */
public interface IOptionServiceConstants 
{
	/***
	 * This name is used to identify the Option.
	 */
	public static final String MultiContextSecurityCommand = "MultiContextSecurityCommand"; //$NON-NLS-1$

}
