package com.lanvebex.plmparam;

import com.lanvebex.plmparam.itf.IParam;
import com.lanvebex.plmsecurity.util.Instantiable;
import com.lanvebex.plmsecurity.util.Singleton;
import com.lanvebex.plmsecurity.util.TSTenant;
import com.lanvebex.plmsecurity.util.Timer;
import com.lanvebex.plmsolution.ISolution;
import com.lanvebex.plmsolution.InitServices;
import com.lanvebex.plmsolution.Solution;
import com.lanvebex.plmsolution.SolutionInit;
import com.lanvebex.plmsolution.SolutionLoginContext;
import com.lanvebex.plmsolution.SolutionObjectList;
import com.lanvebex.plmsolution.SolutionServices;
import com.lanvebex.vplmsecurity.PLMSecurityLoginFileOutputStream;
import com.lanvebex.vplmsecurity.security.CryptKey;
import com.lanvebex.vplmsecurity.security.CryptService;
import com.lanvebex.vplmsecurity.util.PLMUtil;

import java.io.InvalidClassException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import matrix.db.Context;

/**
 * Service Init for Parameters
 * <br/> The idea is to find the mapping for parameters of a solution.
 * <br/>The mapping is found via the SolutionInit context
 * <br/>The following init is supported <ul>
 * <li>By class. The class must be named ParamInitXXXX (with XXXX the solution id). It is searched in the package "com.lanvebex.plmparam"
 * <li>By properties file (see ParamInitBundle)</ul>
 */
public final class ParamInitService extends InitServices 
{
	private static final char _COMMA= ',' ;
	private static final char _KEYSEP= '=' ;
	private static final String _STREAM_VAR = "$|" ;
	private static final String _STREAM_SEP = "|" ;
	private static final String _toBeEscaped= "{,}=\\" ;

	private static final String _PARAM_PREFIX= "param." ;

	///////////////////////
	// Singleton behavior
	///////////////////////
	/**
	 * Autowiring of the Instantiable interface
	 */
	private static class Factory implements Instantiable<ParamInitService>
	{
		public static final Factory _factory= new Factory() ;

		public ParamInitService newInstance() 
		{
			return new ParamInitService() ;
		}
	}

	/***
	 * Instance management per tenant
	 */
	protected static final Singleton<TSTenant, ParamInitService> _service_per_tenant= new Singleton<TSTenant, ParamInitService>() ;




	/**
	 * No instantiation except through getService()
	 */
	private ParamInitService() 
	{
		super() ;
	}

	/**
	 * Get a Singleton service
	 * @param ctx
	 * @return The unique instance of the service
	 * @throws Exception
	 */
	public static ParamInitService getService(Context ctx) throws Exception
	{
		return getTenantService(ctx, _service_per_tenant, Factory._factory) ;
	}


	/**
	 * Pack a map into a string
	 * @param props
	 * @return value
	 */
	public static String packValues(Map props)
	{
		// Keys are written as is, values escaped; a null value gives "k=". For a→"1", b→"x=y":
		// "a=1,b=x\=y".
		StringBuffer strBuf= new StringBuffer() ;


		Set<String> ks= props.keySet() ;
		int i= 0 ;
		String k ;
		for( Iterator<String> it= ks.iterator() ; it.hasNext() ; i++  )
		{ 
			if( i > 0 )
			{
				strBuf.append(_COMMA) ;
			}

			k= it.next() ;
			strBuf.append(k) ;
			strBuf.append(_KEYSEP) ;

			Object v= props.get(k) ;
			if (v != null)
			{
				escapeSpecialChars(v.toString(), strBuf) ;
			}
		}

		return strBuf.toString() ;
	}
	
	
	/**
	 * Same packing without keys: ["a", null, "b,c"] gives "a,,b\,c".
	 */
	public static String packValues(List props)
	{
		StringBuffer strBuf= new StringBuffer();
		int nb= props.size();
		for(int i=0; i<nb; i++)
		{
			if( i > 0 )
			{
				strBuf.append(_COMMA) ;
			}

			Object v= props.get(i) ;
			if (v != null)
			{
				escapeSpecialChars(v.toString(), strBuf) ;
			}
		}
		return strBuf.toString();
	}

	/**
	 * Get the value of one paramater
	 * @param  ctx 
	 * @param  strParam
	 * @return value
	 * @throws Exception
	 */
	public static String getParameterString( Context ctx , String strParam ) throws Exception
	{ 
		// Throws when the context maps to no solution.
		Solution solution= SolutionServices.getService(ctx).getSolutionFromContext(ctx, null) ;

		if( solution == null )
		{
			if (isActive(1))
				printTrace("ParamInitService.getParameterString(" + strParam + ") => EXCEPTION: " +
				"Could not find solution from context") ;
			throw  new IllegalArgumentException( "Could not find solution from context" ) ;
		}

		try
		{

			String rstParamValue = null ;

			// The dependant object id is "param." + the parameter name.
			IParam param= ( IParam) solution.getDependantObject( getParamObjId(strParam), true ) ;

			if( param == null )
			{
				if (isActive(1))
					printTrace("ParamInitService.getParameterString(" + strParam + ") => WARNING: could not get parameter") ;
			}
			else
			{			
				rstParamValue = param.getValue(ctx, strParam) ;
				if (isActive(1))
					printTrace("ParamInitService.getParameterString(" + strParam + ") => value = ["+ rstParamValue +"]") ;  
			}

			// Null when the solution has no such parameter.
			return rstParamValue ; 
		}
		catch( Exception e )
		{

			if (isActive(1))
				printTrace("ParamInitService.getParameterString(" + strParam + ") => EXCEPTION: " + e.getMessage()) ;

			throw e ;
		}
	}

	private static String getParamObjId(String strParam)
	{
		return _PARAM_PREFIX+strParam;
	}

	/**
	 * Handle a solution init. Try to find values for parameters.
	 */
	@Override
	protected void onSolutionInit(Context ctx,Solution solution) throws Exception 
	{
		if (solution == null)
			throw new IllegalArgumentException("Solution argument is null");

		String strSolutionId= solution.getId() ;

		Object si= null ;

		if (isTraceOn()) traceIn("ParamInitService.onSolutionInit(" + strSolutionId + ")") ;
		// try to instantiate the corresponding SolutionInit class
		try 
		{
			// Looks up "com.lanvebex.plmparam.ParamInit" + solution id; any failure, including a
			// missing class, falls back to the properties bundle.
			si= Class.forName("com.lanvebex.plmparam.ParamInit"+strSolutionId).newInstance() ;

			if (isTraceOn())
			{
				debug("Reading ["+strSolutionId+"] from class");
			}
		}
		catch(Exception e)
		{
			try {
				// The return still runs the finally block, where si is now the bundle, so onInit
				// is called on it as for a class.
				si = new ParamInitBundle(strSolutionId);
				if (isTraceOn())
				{
					debug("Reading ["+strSolutionId+"] from properties");
				}

				return ;
			} catch (Exception e2) {
				debug("INFO: could not find any Parameter list for solution ["+strSolutionId+"]");
				// With si null, no params list is attached and the finally block only closes
				// tracing.
				si = null ;
			}
		}
		finally
		{

			// call onInit() method
			if (si != null)
			{
				try
				{
					SolutionInit siInit= (SolutionInit)si ;
					// A fresh list is attached to the solution before onInit fills it.
					SolutionObjectList params= new SolutionObjectList("params") ;
					solution.addDependantObject(params);

					siInit.onInit(solution, params);
				}
				catch(Exception e)
				{
					// Any onInit failure is rethrown naming the init class; the throw leaves the
					// finally block early, so tracing is closed here instead of at the trailing
					// traceOut.
					InvalidClassException ice= new InvalidClassException(si.getClass().getName(),
							e.getMessage() ) ;
					traceOut("", ice);
					throw ice ;
				}
			}

			traceOut() ;
		}
	}

	/**
	 * Send parameters to rich client at login time.
	 */
	@Override
	protected void onLogin(Context ctx, SolutionLoginContext slc, PLMSecurityLoginFileOutputStream pfos) throws Exception 
	{
		ISolution solution= slc.getSolution();
		String solutionName= null;

		if (solution == null)
			throw new IllegalArgumentException("Solution object is null");

		solutionName= solution.getId();
		if (isTraceOn()) traceIn("ParamInitService.onLogin("+solutionName+")") ;

		// Unlike the mask service, the stream must not be null here.
		Timer ttlParentDir= pfos.getTimer();

		try 
		{
			// Read all parameters of the solution
			TreeMap<String,IParam> mapParams= new TreeMap<String, IParam>();
			{
				// The solution is read first, then each ancestor; names already present are
				// skipped, so a child's parameter overrides its parent's.
				ISolution sol= solution;

				// Loop on ancestor
				while (sol != null)
				{	
					computListOfLoginParameters(sol, mapParams);

					// Next step is ancestor
					sol= sol.getParent();
				}
			}


			// Loop on parameters
			for(String strParamName: mapParams.keySet() )
			{
				IParam pv= mapParams.get(strParamName);
				if (pv == null)
					continue;

				Timer ttlParam= null;
				if (_trace.isTraceEnabled())
				{
					ttlParam= Timer.get(pv.getName(), ttlParentDir);
				}

				StringBuffer strParamWithCat= new StringBuffer() ;

				// Compute param name to send to client
				strParamWithCat.append("{") ;
				
				String strCategory= pv.getCategory();
				if (strCategory != null && strCategory.length()> 0)
				{
					strParamWithCat.append(strCategory);
					strParamWithCat.append('.');
				}

				if (!pv.isVisible()) strParamWithCat.append('#');
				if (pv.isExternal()) strParamWithCat.append('!');
				if (pv.isList()) strParamWithCat.append('@');

				strParamWithCat.append(pv.getName()) ;
				strParamWithCat.append('}') ;

				// Get the value
				String strValue= null;
				// A failing value read is only traced; the parameter is still sent, with an empty
				// value.
				try
				{
					strValue= pv.getValue(ctx, pv.getName());
				}
				catch (Throwable t)
				{
					this.debug("STREAM-(error) : "+ strParamWithCat.toString()+ " - EXCEPTION: "+ t.getMessage());
					if (isActive(1))
					{
						t.printStackTrace();
					}
				}

				// Empty values is not an error
				// Send it to client any way
				if (strValue ==null)
				{
					strValue ="";
				}

				StringBuilder strParamVal= new StringBuilder(strValue);

				// If we work for Rich Client, send the parameter stream
				if (pv.isRichClient())
				{
					String strVal= strParamVal.toString(); 

					// Check if value must be encrypted
					if (pv.isEncrypted())
					{
						try
						{
							CryptService cs= slc.getCryptService() ;
							// The key comes from the login key token, so the client can decrypt
							// only with that token.
							CryptKey key= cs.getSecretKeySpec(slc.getKeyToken().getBytes()) ;

							strVal= cs.encrypt(strVal.getBytes(), key) ;

							debug("STREAM-Sending : "+ strParamWithCat.toString()+ " encrypted as ["+ strVal+ "]");
						}
						catch(Throwable t)
						{
							// never send the secret in clear: an empty value is sent instead
							strVal= "";
							debug("STREAM-Sending : "+ strParamWithCat.toString()+ " - INFO: Could not encrypt ("+ t.getMessage()+ "), sent empty");
						}
					}
					// If not encrypted, just trace it
					else
					{
						debug("STREAM-Sending : "+ strParamWithCat.toString()+ " = ["+ strParamVal.toString()+ "]");
					}

					// Send string through the stream
					StringBuilder stringBuild = new StringBuilder(_STREAM_VAR).append(strParamWithCat).append(_STREAM_SEP).append(strVal) ;
					PLMUtil.writeString(pfos, stringBuild.toString()) ;
				}
				else
				{
					// Encrypted values are not traced in clear
					debug("STREAM-(Intern): "+ strParamWithCat.toString()+ " = ["+ (pv.isEncrypted() ? "***" : strValue)+ "]");
				}

				if (ttlParam!= null)
				{
					ttlParam.stop();
				}
			}
		}
		finally
		{
			traceOut() ;
		}
	}


	private void computListOfLoginParameters(ISolution sol, TreeMap<String,IParam> mapParams)
	{
		// Read the parameters list depending of the solution
		debug("Retrieve list of parameters of solution: " + sol.getId());
		List<IParam> paramList= (List<IParam>)sol.getDependantObject("list.params", true);
		if (paramList == null)
		{
			return;
		}

		// Go through parameters
		int nb= paramList.size();
		for(int i=0; i< nb; i++)
		{
			Object objParam= paramList.get(i);
			// Entries that are null or not IParam are skipped.
			if (objParam == null || !(objParam instanceof IParam))
			{
				continue;
			}

			IParam paramValue= (IParam)objParam;

			if (!mapParams.containsKey(paramValue.getName()))
			{
				mapParams.put(paramValue.getName(), paramValue);
			}
		}
	}

	private static void escapeSpecialChars(String strVal, StringBuffer strBuf)
	{
		char c ;
		int n = strVal.length() ;
		for( int i = 0 ; i < n ; i++ )
		{
			c = strVal.charAt(i) ;
			// Each of { , } = and backslash gets a backslash before it: "a=b" becomes "a\=b".
			if( _toBeEscaped.indexOf(c) >= 0 )
			{
				strBuf.append('\\') ;
			}

			strBuf.append(c) ;
		}
	}

}
