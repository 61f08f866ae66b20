/*
 * Base for services kept once per tenant: getTenantService stores and reuses one instance per
 * tenant in a shared Singleton map and runs its one-time initialization, and subclasses override
 * the empty hooks for initialization, per-solution setup, login and context switching. Static
 * helpers send errors and info lines to standard output and trace lines to the "Security" logger.
 */
package com.lanvebex.plmsolution;

import com.lanvebex.plmsecurity.util.Instantiable;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.Singleton;
import com.lanvebex.plmsecurity.util.TSTenant;
import com.lanvebex.vplmsecurity.PLMSecurityLoginFileOutputStream;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;

import matrix.db.Context;

public class InitServices extends PLMTraceableObject
{
	protected static final Logger _trace = Logger.getLogger("Security");
	private static final String _gsINFOTrace = "INFO: ";
	private static final String _gsERRORTrace = "*** ERROR: ";
	private static final String _gsCAUSETrace = "*** CAUSE: ";

    /**
     * Set only after onInit returns normally; getTenantService reads and sets it while holding the
     * singleton map's monitor.
     */
    private boolean _init=false;


	/**
	 * Builds a TSTenant from the Context and uses it as the key in the given map; the first call
	 * for a tenant creates the instance through the instantiator and stores it. init runs on every
	 * call but does work only until one onInit succeeds. Both steps happen under the map's
	 * monitor, which stays held for the whole of onInit, so callers going through this method with
	 * the same map neither create two instances nor run onInit at the same time.
	 */
	protected static <T extends InitServices> T getTenantService(Context in_Context, Singleton<TSTenant,T> in_SingletonPerTenant, Instantiable<T> in_Instance)
	throws Exception {
	
		if (in_SingletonPerTenant == null) {
			throw new IllegalArgumentException("missing service handler");
		}
		if (in_Instance == null) {
			throw new IllegalArgumentException("missing service instantiator");
		}

		final T o;
		synchronized(in_SingletonPerTenant) {

			final TSTenant tenant = new TSTenant(in_Context);
			T s = in_SingletonPerTenant.get(tenant);
			if (s == null) {
				s = in_Instance.newInstance();
				printTrace("getService(tenant="+tenant.getKey()+"): [instantiate] => "+s);
				in_SingletonPerTenant.put(tenant, s);
			}
			else {
				printTrace("getService(tenant="+tenant.getKey()+") => "+s);
			}
	
			s.init(in_Context);
		    o=s;
		}
	
        return o;
	}

	/***************************************************************************
	*
	* Trace Management
	*
	**************************************************************************/

	public static boolean isActive(int in_Level) {
		return _trace.isTracing(in_Level);
	}

	/**
	 * Writes to standard output rather than the logger; when an exception is given it adds its
	 * class, message and stack trace.
	 */
	public static void printError(String in_Text, Throwable in_Exception) {

		System.out.println(_gsERRORTrace+in_Text);
		if (in_Exception != null) {
			System.out.println(_gsCAUSETrace+in_Exception.getClass().getName()+": "+in_Exception.getMessage());
			in_Exception.printStackTrace(System.out);
		}
	}
	public static void printInfo(String in_Text) {
	    	System.out.println(_gsINFOTrace+in_Text);
	}

	public static void printTrace(String in_Text) {
		_trace.traceText(in_Text);
	}

	//
	// Constructor
	//
	protected InitServices() {
	}

    @Override
    protected Logger log() {
        return _trace;
    }
	
	protected final void init(Context in_Context)
	throws Exception {

		if (_init) {
			return;
		}
		// marked initialized once onInit succeeded: a failed initialization is run again by the next caller
		onInit(in_Context);
		_init = true;
	}

	/**
	 * Empty default hooks for subclasses to override; onInit runs through init, and
	 * SolutionServices calls the other three on each of its extension services.
	 */
	protected void onInit(Context in_Context)
    throws Exception {
    }

	protected void onSolutionInit(Context in_Context, Solution in_Solution)
    throws Exception {
    }

    protected void onLogin(Context in_Context, SolutionLoginContext in_SolutionContext, PLMSecurityLoginFileOutputStream in_Output)
    throws Exception {
    }

    protected void onSwitchContext(Context in_Context, SolutionLoginContext in_SolutionContext, PLMSecurityLoginFileOutputStream in_Output)
    throws Exception {
    }
}
