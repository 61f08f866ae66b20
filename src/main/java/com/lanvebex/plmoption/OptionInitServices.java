/*
 * Supplies per-tenant option services. When a solution initialises, the service instantiates the
 * nested OptionService subclass named after the solution id and lets it fill an options list.
 * Later, getOptionValue reads one option back from the solution found in the context. Instances
 * come only through getService, since the constructor is protected and creation goes through the
 * tenant singleton with Factory.
 */
package com.lanvebex.plmoption;

import com.lanvebex.plmsecurity.util.Instantiable;
import com.lanvebex.plmsecurity.util.Singleton;
import com.lanvebex.plmsecurity.util.TSTenant;
import com.lanvebex.plmsolution.InitServices;
import com.lanvebex.plmsolution.Solution;
import com.lanvebex.plmsolution.SolutionInit;
import com.lanvebex.plmsolution.SolutionObjectList;
import com.lanvebex.plmsolution.SolutionServices;

import matrix.db.Context;

public class OptionInitServices extends InitServices 
{

	/***
	 * Instance management per tenant
	 */
	protected static final Singleton<TSTenant,OptionInitServices> _service_per_tenant= new Singleton<TSTenant,OptionInitServices>(); 
	/**
	 * Prefix plus solution id gives a nested class binary name; for example, id "Team" becomes
	 * "com.lanvebex.plmoption.OptionService$Team".
	 */
	private static final String PREFIX_CLASS= "com.lanvebex.plmoption.OptionService$" ; 
	private static final String PREFIX_BUNDLE= "vplm.param.OptionService" ;

	/***
	 * Instantiable implementation
	 */
	private static class Factory implements Instantiable<OptionInitServices>
	{
		public static final Factory _factory= new Factory(); 

		public OptionInitServices newInstance()
		{
			return new OptionInitServices();
		}
	} // end of private static class Factory


	/***
	 * Constructor
	 */
	protected OptionInitServices() 
	{
		super(); 
	}


	/**
	 * Get the service as a Singleton
	 * @param ctx
	 * @return unique instance
	 * @throws Exception
	 */
	public static OptionInitServices getService(Context ctx) throws Exception
	{
		return getTenantService(ctx, _service_per_tenant,Factory._factory);
	}


	/**
	 * Get the value of an option
	 * @param  ctx 
	 * @param  strOption
	 * @return the value of the option
	 * @throws Exception
	 */
	public static Object getOptionValue( Context ctx , String strOption ) throws Exception
	{ 
		Solution solution= SolutionServices.getService(ctx).getSolutionFromContext(ctx, null) ;

		if( solution == null )
		{
			if (isActive(1))
				printTrace("OptionInitServices.getOptionValue(" + strOption + ") => EXCEPTION: " +
				"Could not find solution from context") ;
			// With no solution there is nothing to search, so this is reported as
			// IllegalArgumentException rather than as a null result.
			throw  new IllegalArgumentException( "Could not find solution from context" ) ;
		}

		try
		{

			Object rstOptionValue = null ;

			// Looks up the dependant object keyed "option." plus the requested name; a stored
			// object that is not an IOption fails the cast and goes to the catch below.
			IOption option= ( IOption) solution.getDependantObject( "option." + strOption, true ) ;

			// A missing option is not an error: null is returned after a warning trace.
			if( option == null )
			{
				if (isActive(1))
					printTrace("OptionInitServices.getOptionValue(" + strOption + ") => WARNING: could not get option") ;
			}
			else
			{			
				rstOptionValue = option.getValue() ;
				if (isActive(1))
					printTrace("OptionInitServices.getOptionValue(" + strOption + ") => value = ["+ rstOptionValue +"]") ;  
			}

			return rstOptionValue ; 
		}
		catch( Exception e )
		{

			if (isActive(1))
				printTrace("OptionInitServices.getOptionValue(" + strOption + ") => EXCEPTION: " + e.getMessage()) ;

			// Rethrows the original exception so callers see the real cause; the catch only adds a
			// trace.
			throw e ;
		}
	}

	/**
	 * Handle a solution init. Try to find values for options.
	 */
	@Override
	protected void onSolutionInit(Context ctx,Solution solution) throws Exception 
	{
		if (solution == null)
			throw new IllegalArgumentException("Solution argument is null");

		String strSolutionId= solution.getId() ;

		if (isTraceOn()) traceIn("OptionInitServices.onSolutionInit(" + strSolutionId + ")") ;
		try {
			// try to instantiate the corresponding SolutionInit class
			SolutionInit si= getProvider( strSolutionId );

			// Without a provider the solution gets no options list at all.
			if (si != null)
			{
				// call onInit() method
				SolutionObjectList options= new SolutionObjectList("options") ;
				// The empty list is attached to the solution before the provider fills it.
				solution.addDependantObject(options);

				// fill options list. 
				si.onInit(solution, options);
			}
		}
		finally
		{
			traceOut() ;
		}
	}
	

	private SolutionInit getProvider(String strSolutionId)
	{
		SolutionInit si= null ;

		try
		{
			// Any failure, such as no class with that name or a class that is not a SolutionInit,
			// is caught below and yields null.
			si= (SolutionInit) Class.forName(PREFIX_CLASS+strSolutionId).newInstance() ;

			if (isTraceOn())
			{
				debug("Reading ["+strSolutionId+"] from class");
			}

		}
		catch(Exception e)
		{
			if (isTraceOn())
			{
				debug("INFO: could not find any Option list for solution ["+strSolutionId+"]");
			}
			
			si = null ;
		}
		
		
		return si; 
	}
}
