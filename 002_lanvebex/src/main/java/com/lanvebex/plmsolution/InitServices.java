package com.lanvebex.plmsolution;

import com.lanvebex.plmsecurity.util.Instantiable;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.Singleton;
import com.lanvebex.plmsecurity.util.TSTenant;
import com.lanvebex.vplmsecurity.PLMSecurityLoginFileOutputStream;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;

import matrix.db.Context;

/**
 * Base class for solution services extension enabler.
 * 
 */
public class InitServices extends PLMTraceableObject {
	protected static final Logger _trace = Logger.getLogger("Security");
	// Message control
	private static final String _gsINFOTrace = "INFO: ";
	private static final String _gsERRORTrace = "*** ERROR: ";
	private static final String _gsCAUSETrace = "*** CAUSE: ";

	// Flag to initialize only one time
	private boolean _init = false;

	/**
	 * Get or initialize a service dedicated to the current context tenant.
	 * 
	 * @param context
	 * @param services
	 *            single instance of services stored per tenant in the singleton
	 * @param creator
	 *            instantiator for the service dedicated to the tenant
	 * */
	protected static <T extends InitServices> T getTenantService(Context context, Singleton<TSTenant, T> services,
			Instantiable<T> creator) throws Exception {
		if (services == null)
			throw new IllegalArgumentException("missing service handler");
		if (creator == null)
			throw new IllegalArgumentException("missing service instantiator");
		synchronized (services) {
			TSTenant tenant = new TSTenant(context);
			T instance = services.get(tenant);
			if (instance == null) {
				instance = creator.newInstance();
				printTrace("getService(tenant=" + tenant.getKey() + "): [instantiate] => " + instance);
				services.put(tenant, instance);
			} else printTrace("getService(tenant=" + tenant.getKey() + ") => " + instance);

			// make sure instance is fully initialized
			instance.init(context);
			return instance;
		}
	}

	/**
	 * @return true if in trace has been activated.
	 */
	public static boolean isActive(int level) {
		return _trace.isTracing(level);
	}

	/**
	 * print message and cause throwable message. message will contain the cause in a single line.
	 * */
	public static void printError(String message, Throwable cause) {
		System.out.println(_gsERRORTrace + message);
		if (cause != null) {
			System.out.println(_gsCAUSETrace + cause.getClass().getName() + ": " + cause.getMessage());
			cause.printStackTrace(System.out);
		}
	}

	/** print message to system out */
	public static void printInfo(String message) {
		System.out.println(_gsINFOTrace + message);
	}

	/** print message to tracekit */
	public static void printTrace(String message) {
		_trace.traceText(message);
	}

	protected InitServices() {
	}

	@Override
	protected Logger log() {
		return _trace;
	}

	/**
	 * Call the onInit service extender method only one time.
	 * 
	 * @param context
	 * @throws Exception
	 */
	protected final void init(Context context) throws Exception {
		if (_init)
			return;
		_init = true;
		onInit(context);
	}

	/**
	 * 
	 * Callback that can be extended to perform initialization.<br>
	 * This method is invoked only one time per web-application execution.<br>
	 * WARNING: this method does not have a user context.
	 * 
	 * @param context
	 * @throws Exception
	 */
	protected void onInit(Context context) throws Exception {
	}

	/**
	 * Callback that can be extended to perform specific initialization when a solution is initialized.
	 * 
	 * @param context
	 * @param solution
	 * @throws Exception
	 */
	protected void onSolutionInit(Context context, Solution solution) throws Exception {
	}

	/**
	 * Callback that can be extended to retrieve login client informations.
	 * 
	 * @param context
	 * @param loginContext
	 * @throws Exception
	 */
	protected void onLogin(Context context, SolutionLoginContext loginContext, PLMSecurityLoginFileOutputStream result)
			throws Exception {
	}
}
