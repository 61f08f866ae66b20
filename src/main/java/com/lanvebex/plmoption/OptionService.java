/*
 * Base for per-solution option providers: each nested subclass fills _elements in its constructor,
 * and onInit turns every entry into an OptionObject bound to the given solution.
 */
package com.lanvebex.plmoption;

import com.lanvebex.plmsolution.Solution;
import com.lanvebex.plmsolution.SolutionInit;

import java.util.List;
import java.util.TreeMap;

/**
 * Abstract class to be derived for each solution.
 * Implementation are named OptionService$solId
 *
 */
public abstract class OptionService extends SolutionInit  implements IOptionServiceConstants
{
	/**
	 * TreeMap keeps keys sorted, so onInit creates options in key order.
	 */
	protected TreeMap<String, Object> _elements= new TreeMap<String, Object>() ;
	
	/**
	 * Constructor
	 */
	protected OptionService() 
	{
		super();
	}

	@Override
	/**
	 * Called once by solution stacking processing
	 */
	public void onInit(Solution sol, List list) throws Exception 
	{
		// Each entry becomes an OptionObject attached to the solution through setSolution.
		for( String strKey : _elements.keySet() )
		{
			Object v = _elements.get(strKey) ;
			
			OptionObject option= new OptionObject(strKey,v) ;
			option.setSolution(sol) ;
		}
	}
	
	/**
	 * Common enables and Team disables the same MultiContextSecurityCommand option.
	 */
	public static class Common extends OptionService
	{
		public Common()
		{
			_elements.put( MultiContextSecurityCommand, Boolean.TRUE ) ;
		}
	}
	
	public static class Team extends OptionService
	{
		public Team()
		{
			_elements.put( MultiContextSecurityCommand, Boolean.FALSE) ;
		}
	}
}
