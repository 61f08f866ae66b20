package com.lanvebex.plmsolution;

import com.lanvebex.plmmask.MaskInitServices;
import com.lanvebex.plmoption.OptionInitServices;
import com.lanvebex.plmparam.ParamInitService;
import com.lanvebex.plmsecurity.util.Instantiable;
import com.lanvebex.plmsecurity.util.Singleton;
import com.lanvebex.plmsecurity.util.TSTenant;
import com.lanvebex.plmsecurity.util.Timer;
import com.lanvebex.vplmsecurity.PLMSecurityLoginFileOutputStream;
import com.lanvebex.vplmsecurity.PLMSecurityToken;
import com.lanvebex.vplmsecurity.security.CryptService;
import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.TCLDump;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Implementation of Solution services<br>
 * Entry point for all user's solution based functions.<br>
 * Include closures to manage Solution Projects (mapping for Solution/Family).<br>
 * Include closures to manage SolutionServices resources<br>
 * 
 */
public class SolutionServices extends InitServices {
	private static class Factory implements Instantiable<SolutionServices> {
		public static final Factory _factory = new Factory();

		@Override
		public SolutionServices newInstance() {
			return new SolutionServices();
		}
	}
	
	public static final String COMMON_SOLUTION = "Common";
	public static final String DEFAULT_SOLUTION = "";

	/** Single instance per tenant */
	protected static final Singleton<TSTenant,SolutionServices> _service_per_tenant = new Singleton<TSTenant,SolutionServices>();

	/**
	 * Get or instantiate tenant service.
	 * 
	 * @throws Exception
	 */	
	public static SolutionServices getService(Context context) throws Exception {
		return getTenantService(context, _service_per_tenant, Factory._factory);
	}
	
	private final Set<String> _setOfSolutions = new TreeSet<String>();

	/** list of available solution registered */
	private final HashMap<String, Solution> _mapSolutions = new HashMap<String, Solution>();
	/** Cache of mapping between Projects and Solution/Family Values */
	private final HashMap<String, SolutionAndFamily> _mapSolutionsByProject = new HashMap<String, SolutionAndFamily>();

	/** list of services that extend this Service */
	private final Vector<InitServices> _extensionServices = new Vector<InitServices>();

	protected SolutionServices() {
	}

	/**
	 * Get a registered solution by its name (case insensitive).
	 * 
	 * @param namespace
	 * @return
	 */
	public Solution getSolution(String namespace) {
		return _mapSolutions.get(namespace.toLowerCase());
	}

	public Set getSolutionNames()
	{
		return _mapSolutions.keySet();
	}
	
	public SolutionAndFamily getSolutionAndFamilyFromContext(Context context) throws IllegalArgumentException, MatrixException {
		PLMSecurityToken token = new PLMSecurityToken(context);
		String projectName = token.getProjectId();
		debug("Context project = " + projectName);
		if (projectName == null)
			throw new IllegalArgumentException("No project is associated to the Context");
		return getSolutionAndFamilyFromProject(context, projectName);
	}
	
	public SolutionAndFamily getSolutionAndFamilyFromProject(Context context, String projectName) throws IllegalArgumentException, MatrixException {
		Object ret = null;
		try {
			if (projectName == null)
				throw new IllegalArgumentException("Project is null");
			if (!_mapSolutionsByProject.containsKey(projectName)){
				// project not yet cached: load it
				updateProjectsWithSolution(context, projectName);
			}
			ret = _mapSolutionsByProject.get(projectName);
		} catch (MatrixException e) {
			debug("Could not get Project information", e);
			throw e;
		}
		return (SolutionAndFamily)ret;
	}

	/**
	 * Find the solution associated to the current context. 
	 * If ticket is given the user ticket is set.
	 * 
	 * @param context
	 * @return
	 */
	public Solution getSolutionFromContext(Context context, SolutionLoginContext loginContext) {
		traceIn("SolutionServices.getSolutionFromContext()");
		Solution appSolution = null;
		try {
			// Store the security ticket in the contex
			PLMSecurityToken token = new PLMSecurityToken(context);
			if (loginContext != null) loginContext.setKeyToken(token.toString());

			// Retrieve the solution informations
			SolutionAndFamily solutionForRequest = getSolutionAndFamilyFromContext(context);
			if (solutionForRequest == null) {
				debug("ERROR: no solution/family is associated to project");
				traceOut();
				return appSolution;
			}
			String solutionName = solutionForRequest.getSolutionName();
			debug("Solution project= " + solutionName);

			// Retrieve the solution object
			appSolution = getSolution(solutionName);
			if (appSolution == null) {
				debug("ERROR: no solution is associated to project");
			} else
				debug("INFO: found the corresponding Solution object: " + appSolution);
		} catch (Exception Ex) {
			debug("Could not get Solution from Context", Ex);
		}
		if (loginContext != null)
			loginContext.setSolution(appSolution);
		traceOut();
		return appSolution;
	}

	/**
	 * <p>
	 * SolutionServices.getSolutions()
	 * </p>
	 * Retrieve the available solutions (standard is "Team")
	 * 
	 * @param context
	 * @param solutions
	 * @exception MatrixException
	 *                is thrown if MQL could not be executed
	 */
	protected void getSolutions(Context context, Set<String> solutions) throws MatrixException {
		solutions.add("Team");
	}
	
	protected String[] getProjectsWithSolution(Context context, String projectsPattern) throws MatrixException {
		String queryPattern = projectsPattern == null ? "*" : projectsPattern;
		return MQL.execListWithParams(context, "list role $1 where $2 select $3 $4 $5 $6 dump tcl",
				queryPattern, "isaproject", "name", "property[SOLUTION].value",
				"property[FAMILY].value", "maturity");
	}
		
	/**
	 * <p>
	 * SolutionServices.updateProjectsWithSolution()
	 * </p>
	 * construit un hashMap : key=Projet, value= SolutionAndFamily (solution et Famille)
	 * 
	 * @param context
	 * @param projectsPattern
	 * @exception MatrixException
	 *                if MQL could not be executed
	 */
	private synchronized void updateProjectsWithSolution(Context context, String projectsPattern) throws MatrixException {
		String[] projectList = getProjectsWithSolution(context, projectsPattern);
		if (null == projectList) {
			debug("ERROR: could not get project list");
			return;
		}
		TCLDump projectAttribue = new TCLDump();
		debug("Loading projects/solutions: " + projectList.length);
		for (int i = 0; i < projectList.length; i++) {
			projectAttribue.set(projectList[i]);
			if (projectAttribue.size() == 0)
				continue;

			String project = projectAttribue.get(0).getValue();
			String solution = null;
			String family = "";
			String maturity = "";
			if (projectAttribue.size() > 1) {
				solution = projectAttribue.get(1).getValue();
				if (projectAttribue.size() > 2) {
					family = projectAttribue.get(2).getValue();
					if (projectAttribue.size() > 3)
						maturity = projectAttribue.get(3).getValue();
				}
			}
			if (isActive(1))
				debug(" | project[" + i + "]=" + project + ", solution=" + solution + ", family=" + family + ", maturity=" + maturity);
			try {
				// Solution does not exist => assigned to the default solution
				if ((solution == null) || (solution.length() == 0)) {
					solution = DEFAULT_SOLUTION;
				}
			} finally {

				// Put (indexed by project name)
				SolutionAndFamily solutionFamilyMaturity = new SolutionAndFamily(solution, family, maturity);
				_mapSolutionsByProject.put(project, solutionFamilyMaturity);
				if (!_setOfSolutions.contains(solution)) {
					_setOfSolutions.add(solution);
				}
			}
		}
	}
	
	/**
	 * <p>
	 * SolutionServices.onInit()
	 * </p>
	 * Initialization of the application prior to real use. Must be called one time at init.
	 * 
	 * @param context
	 * @exception Exception
	 *                is thrown in case of error
	 */
	@Override
	protected final void onInit(Context context) throws Exception {
		traceIn("SolutionServices.init()");
		Timer timerInit = Timer.get("SolutionServices.init", _trace);

		try {
			// get solution definitions
			getSolutions(context, _setOfSolutions);
			updateProjectsWithSolution(context, null);
			
			if (isTraceOn(1)) {
				debug("Solutions: " + _setOfSolutions.size());
				for (String solution : _setOfSolutions) {
					debug(" | Solution: " + solution);
				}
			}
			// collect extension service that would be common to each solution
			_extensionServices.add(ParamInitService.getService(context));
			_extensionServices.add(MaskInitServices.getService(context));
			_extensionServices.add(OptionInitServices.getService(context));

			Solution solutionCommon = initSolution(context, COMMON_SOLUTION, null, timerInit);
			if (_setOfSolutions.size() > 0) {
				for (String solution : _setOfSolutions) {
					if (solution != null && solution.length() > 0)
						// add solution initializer
						initSolution(context, solution, solutionCommon, timerInit);
				}
			}
		} finally {
			timerInit.stop();
			new Timer.Logger(_trace).debug(timerInit);
		}
		traceOut();
	}

	public void login(Context context, String ticket, CryptService crypting, OutputStream out) throws Exception {
		traceIn("SolutionServices.onLogin()");

		// trying to get the request solution
		SolutionLoginContext loginContext = new SolutionLoginContext(null, ticket, crypting, null);
		if (getSolutionFromContext(context, loginContext) == null) {
			Exception e = new IllegalArgumentException("Could not get Solution from Context");
			traceOut("", e);
			throw e;
		}
		
		// mandatory
		PLMSecurityLoginFileOutputStream securityOutput = (out instanceof PLMSecurityLoginFileOutputStream) ? (PLMSecurityLoginFileOutputStream) out
				: new PLMSecurityLoginFileOutputStream(out, context);

		// call for extension service
		try {
			onLogin(context, loginContext, securityOutput);
		} finally {
			traceOut();
		}
	}
	
	@Override
	protected void onLogin(Context context, SolutionLoginContext loginContext, PLMSecurityLoginFileOutputStream out) throws Exception {
		boolean succesAll = true;
		// keep the parent timer
		Timer parent = out.getTimer();

		for (int i = 0; i < _extensionServices.size(); i++) {
			InitServices service = _extensionServices.get(i);
			if (service != null) {
				Timer timer = null;
				try {
					out.comment("### service:" + service.getClass().getName());
					timer = Timer.get(service.getClass().getSimpleName(), parent);
					out.setTimer(timer);
					service.onLogin(context, loginContext, out);
				} catch (Exception e) {
					e.printStackTrace();
					succesAll = false;
				} finally {
					if (timer != null) {
						timer.stop();
						if (_trace.isTraceEnabled())
							new Timer.Logger(_trace).debug(timer, false);
					}
				}
			}
		}
		out.setTimer(parent);
		if (!succesAll)
			throw new Exception("One or more exception occured during login");
	}

	/**
	 * Initialize solution, including all extension services that has been recorded.
	 * 
	 * @param context
	 * @param namespace
	 * @return
	 */
	private Solution initSolution(Context context, String namespace, Solution parent, Timer timerInit) {
		if (isTraceOn())
			traceIn("SolutionServices.initSolution(" + namespace + ")");

		Solution answer = _mapSolutions.get(namespace.toLowerCase());
		if (answer != null) {
			traceOut("INFO: solution already initialized");
			return answer;
		}

		Timer timer = Timer.get("Solution[" + namespace + "].init", timerInit);

		// create the solution
		answer = new SolutionImpl(namespace, parent);

		// register the solution into the list
		_mapSolutions.put(namespace.toLowerCase(), answer);

		try {
			// call initializer for every extension service
			for (int i = 0; i < _extensionServices.size(); i++) {
				InitServices service = _extensionServices.get(i);
				Timer timer2 = null;
				try {
					if (_trace.isTraceEnabled())
						timer2 = Timer.get(service.getClass().getSimpleName(), _trace.isTraceEnabled(), timer);

					service.onSolutionInit(context, answer);
				} finally {
					if (timer2 != null)
						timer2.stop();
				}
			}

			if (isTraceOn()) {
				answer.trace();
			}
			traceOut();
		} catch (Exception e) {
			e.printStackTrace();
			traceOut("", e);
		} finally {
			timer.stop();
			if (_trace.isTraceEnabled())
				new Timer.Logger(_trace).debug(timer, false);
		}
		return answer;
	}
}
