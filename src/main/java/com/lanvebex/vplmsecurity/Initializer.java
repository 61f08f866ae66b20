package com.lanvebex.vplmsecurity;

import com.lanvebex.plmsecurity.util.Logger;
import com.matrixone.jsystem.util.Sys;

import matrix.db.Context;

/**
 * Static-only holder; instances cannot be created.
 */
public final class Initializer
{
	private static final Logger _trace = Logger.getLogger("Security");
	
	/**
	 * Set by the first init call and never reset.
	 */
	private static boolean _gbInit = false;
	
	private Initializer()
	{
	}
	
	public static Context getAnonymousContext(String sAlternative) throws Exception
	{
		// Check Server and DeployRoot configuration if available
		// ------------------------------------------------------
		String sServer = sAlternative;
		// An explicit server argument wins. Otherwise the URL is built from environment variables,
		// and stays "" in in-process or localhost mode or when either variable is missing.
		if(sServer == null || sServer.length() == 0)
		{
			sServer = "";
			String sServer2use = Sys.getEnvEx("ODTEnoviaServer");
			String sDeploy = Sys.getEnvEx("ODTEnoviaRootURI");
			if(sServer2use != null && sServer2use.length() > 0 &&
			   sDeploy != null && sDeploy.length() > 0)
			{
				String sInProcess = Sys.getEnvEx("ODT_INPROCESS_MODE");
				if(sInProcess != null)
				{
					if(_trace.isTracing(1))
						_trace.traceText("Initializer.getAnonymousContext() : INPROCESS mode");
				}
				else
				{
					if("localhost".equals(sServer2use))
					{
						if(_trace.isTracing(1))
							_trace.traceText("Initializer.getAnonymousContext() : LOCALHOST mode");
					}
					else // otherwise, deploy it
					{
						String sProtocol = Sys.getEnvEx("ODTEnoviaProtocol");
						if(sProtocol == null || sProtocol.isEmpty())
							sProtocol = "http";
						sServer = sProtocol + "://"+sServer2use+"/"+sDeploy;
					}
				}
			}
		}

		// Create and connect Context.
		// ---------------------------
		if(_trace.isTracing(1)) _trace.traceText("Initializer.getAnonymousContext("+sServer+")");
		Context context = new Context(sServer);		
		// The connected context is returned to the caller, who owns it.
		context.connect();				
		return context;
	}
	
	/**
	 * Initialize with anonymous access.
	 * @throws Exception
	 * @see #init(Context, String)
	 */
	public static void init() throws Exception
	{
		init((String) null);
	}

	/**
	 * Initialize with anonymous access.
	 * @param anonymousUser
	 * @throws Exception
	 * @see #init(Context, String)
	 */
	public static void init(String anonymousUser) throws Exception
	{	
		init((Context) null, anonymousUser);		
	}

	/**
	 * Mark the security layer as initialized (only the first call counts).
	 * @param context : context to be used
	 * @param anonymousUser : eventual anonymous access
	 * @throws Exception
	 */
	public static void init(Context context, String anonymousUser) throws Exception
	{
		if(_gbInit)
			return;
		_gbInit = true; 
	}

    public static boolean isInitialized()
    {
    	return _gbInit;
    }
}
