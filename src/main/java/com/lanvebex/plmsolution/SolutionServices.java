/*
 * Per-tenant service that maps projects to solutions and drives the extension services. onInit
 * gathers solution names, reads each project's solution, family and maturity from an MQL role
 * listing, obtains the parameter, mask and option services, then builds the Common solution and
 * every other named solution with Common as parent, letting each extension fill it. login and
 * switchContext resolve the Context's project to one of those solutions, wrap the output stream
 * and call the matching hook on each extension in order, reporting failures only after all of them
 * have run. A project not yet cached is loaded on demand.
 */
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
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

public class SolutionServices extends InitServices
{

	/**
	 * Name of the root solution; onInit builds it first and passes it as parent to every other
	 * solution it builds.
	 */
	public static final String COMMON_SOLUTION = "Common";
	/**
	 * Solution name given to projects whose row has no SOLUTION value or an empty one.
	 */
	public static final String DEFAULT_SOLUTION ="" ;
	

	//
	// Factory
	//

	protected static final Singleton<TSTenant,SolutionServices> _service_per_tenant = new Singleton<TSTenant,SolutionServices>();
    /**
     * Instantiator handed to getTenantService, so a tenant's first call creates a new
     * SolutionServices.
     */
    private static class Factory implements Instantiable<SolutionServices> {

		public static final Factory _factory = new Factory();

		public SolutionServices newInstance() {
			return new SolutionServices();
		}
	}

    /**
     * Solution names in TreeSet's natural order, which is also the order onInit builds them in;
     * getSolutions fills it, and every project row loaded adds its solution name.
     */
    private final Set<String> _setOfSolutions = new TreeSet<String>();

	/**
	 * Built solutions keyed by lowercased name, so lookups ignore case; this class never removes
	 * entries.
	 */
	private final HashMap<String,Solution> _mapSolutions = new HashMap<String,Solution>();
	/**
	 * Project name to its solution, family and maturity; entries come only from
	 * updateProjectsWithSolution.
	 */
	private final Map<String,SolutionAndFamily> _mapSolutionsByProject = new ConcurrentHashMap<String,SolutionAndFamily>(); // read without the loader's lock
	/**
	 * Extension services in call order: ParamInitService, MaskInitServices, OptionInitServices;
	 * every hook loop goes through this list from front to back.
	 */
	private final Vector<InitServices> _extensionServices = new Vector<InitServices>();

	protected SolutionServices() {
	}

	//
	// Solution Access
	//
    public static SolutionServices getService(Context in_Context)
    throws Exception {
        return getTenantService(in_Context, _service_per_tenant, Factory._factory);
    }

	/**
	 * Case-insensitive lookup among built solutions; returns null for a name that has no Solution
	 * object, and a null name throws NullPointerException.
	 */
	public Solution getSolution(String in_name) {
		return _mapSolutions.get(in_name.toLowerCase());
	}


    /**
     * Returns the map's live key view, so the names are lowercased and solutions built later show
     * up in it.
     */
    public Set getSolutionNames()
    {
        return _mapSolutions.keySet();
    }

	
    /**
     * Reads the project id from the Context's security token; a Context without a project is
     * rejected before any lookup.
     */
    public SolutionAndFamily getSolutionAndFamilyFromContext(Context in_Context) throws IllegalArgumentException, MatrixException {

		String project = new PLMSecurityToken(in_Context).getProjectId();
		debug("Context project = "+project);		
		if (project == null) {
			throw new IllegalArgumentException("No project is associated to the Context");
		}
		return getSolutionAndFamilyFromProject(in_Context, project);
    }

    /**
     * A project not yet cached triggers a query for that project alone; if the query returns no
     * row for it, for instance because it is hidden or not a project role, the result is null
     * rather than an exception. Nothing is cached for a miss, so each later call for that project
     * queries again. A MatrixException from the query is logged and rethrown.
     */
    public SolutionAndFamily getSolutionAndFamilyFromProject(Context in_Context, String in_project) throws IllegalArgumentException, MatrixException {
		try {
			if( in_project == null){
				throw new IllegalArgumentException("Project is null");
			}
			if (! _mapSolutionsByProject.containsKey(in_project)) {
               // load project if not yet known
			   updateProjectsWithSolution(in_Context,in_project,null);
			}
			return _mapSolutionsByProject.get(in_project);
		}
		catch (MatrixException e) {
			debug("Could not get Project information",e);
			throw e;
		}
		
	}
	
	/**
	 * Never throws: any failure is logged and gives null. When a login context is given, its key
	 * token is set from the Context's token before the lookup, and its solution is set to the
	 * result afterwards, even when that result is null.
	 */
	public Solution getSolutionFromContext(Context in_Context, SolutionLoginContext in_SolutionContext) {
		
		traceIn("SolutionServices.getSolutionFromContext()");
	  	Solution co = null;
		try {

			PLMSecurityToken kt = new PLMSecurityToken(in_Context);
			if (in_SolutionContext != null) {
				in_SolutionContext.setKeyToken(kt.toString());
			}
			SolutionAndFamily saf = getSolutionAndFamilyFromContext(in_Context);
			if (saf == null ) {
				debug("ERROR: no solution/family is associated to project");
				traceOut();
				return co;
			} else {
				String solutionName = saf.getSolutionName();				
				debug("Solution project= "+solutionName);				
				co = getSolution(solutionName);
				if (co == null) {
					debug("ERROR: no solution is associated to project");
				} else {
					debug("INFO: found the corresponding Solution object: "+co);
				}
			}
		}
		catch (Exception e) {
			
			debug("Could not get Solution from Context",e);
		}				
		if (in_SolutionContext != null) {
			in_SolutionContext.setSolution(co);
		}
		traceOut();
		return co;
	}

	/**
	 * The base list of declared solution names holds only "Team"; a subclass can override this to
	 * supply its own. Names from project rows are added later by updateProjectsWithSolution.
	 */
	protected void getSolutions(Context in_Context, Set<String> out_SetSolutionNames) throws matrix.util.MatrixException {
		out_SetSolutionNames.add("Team");
	}

	/**
	 * A null filter becomes the pattern "*" so every role is listed. The query keeps roles that
	 * are projects and not hidden, and returns one TCL row per role with name, SOLUTION property,
	 * FAMILY property and maturity in that order, which updateProjectsWithSolution reads by
	 * position.
	 */
	protected String[] getProjectsWithSolution(Context in_Context, String in_projects)
	throws matrix.util.MatrixException
	{
		String projectname = in_projects;
		if (projectname == null) {
			projectname = "*";
		}
		// Dump and split results
		final String command = "list role $1 where $2 select $3 $4 $5 $6 dump tcl";
		String[] outProjects = MQL.execListWithParams(in_Context, command,projectname,"isaproject && !hidden", "name", "property[SOLUTION].value", "property[FAMILY].value", "maturity");
		return (outProjects);
	}

	/**
	 * Synchronized on this service so two loads never interleave; readers use the concurrent
	 * project map without this lock. The timer nests under the caller's timer when one is given,
	 * otherwise it reports straight to the trace logger.
	 */
	private synchronized void updateProjectsWithSolution(Context in_Context, String in_projects, Timer in_timer)
	throws matrix.util.MatrixException {

		Timer t = in_timer == null
				? Timer.get("getProjectsWithSolution", _trace)
				: Timer.get("getProjectsWithSolution", in_timer);

		String[] outProjects;
		try {
			
			outProjects = getProjectsWithSolution(in_Context,in_projects);
			if (outProjects == null) {
				debug("ERROR: could not get project list");
				return;
			}

		} finally {
			// Stopped and logged even when the query throws or returns null.
			t.stop();
			(new Timer.Logger(_trace)).debug(t);
		}

		TCLDump d = new TCLDump();
		debug("Loading projects/solutions: "+outProjects.length);
		for (int i=0; i<outProjects.length; i++) {
			String tcl = outProjects[i];
			// Each row is read by position: a row holding only project "P1" and solution "S1" has
			// size 2, so family and maturity stay ""; a row of size 0 is skipped.
			d.set(tcl);
			if (d.size() != 0) {
				// Project
				final String project = d.get(0).getValue();
				// Solution
				String solution = null;
				if (d.size() > 1) {
					solution = d.get(1).getValue();
				}
				String family = "";
				if (d.size() > 2) {
					family = d.get(2).getValue();
				}
				String maturity = "";
				if (d.size() > 3) {
					maturity = d.get(3).getValue();
				}

				if (isActive(1))
					debug(" | project["+i+"]="+project+", solution="+solution+", family="+family+", maturity="+maturity);
				
				//
				// Projects without a solution fall back
				// to the default solution
				//
				if (solution == null
				||  solution.length() == 0)
				{
					solution = DEFAULT_SOLUTION;
				}

				// Update Map of Solutions:
				// Each Project link to it's Solution.
				SolutionAndFamily saf = new SolutionAndFamily(solution,family,maturity);
				// A project already in the map is overwritten, so loading it again replaces its
				// entry.
				_mapSolutionsByProject.put(project,saf);
				if(! _setOfSolutions.contains(solution)){
					_setOfSolutions.add(solution);
				}
			}
		}

	}


	/***************************************************************************
	*
	* Initialization
	*
	**************************************************************************/

	protected final void onInit(Context in_Context)
	throws Exception {

		// Get Solutions
		// Load dependencies
		traceIn("SolutionServices.init()");
		// Order matters: the names and project rows come first so the name set is complete, the
		// extension services must be in place before initSolution calls them, and Common is built
		// before the others because it is their parent. Solution objects are built only for names
		// present in the set at this point.
		Timer t1 = Timer.get("SolutionServices.init", _trace);
		try {

			//
			// Initiatialize all solutions so that
			// this service contains all static definitions,
			// one i.e object by declared solution.
			//

			getSolutions(in_Context,_setOfSolutions);

			Timer t2 = Timer.get("updateProjectsWithSolution", t1);
			try {
				// A null project filter loads every project in one query, which also adds each
				// project's solution name to the set.
				updateProjectsWithSolution(in_Context,null,t2);
			} finally {
				t2.stop();
			}

			if (isTraceOn(1)) {
				debug("Solutions: "+_setOfSolutions.size());
              
				for (String s : _setOfSolutions) {
					debug(" | Solution: "+s);
				}
			}

			_extensionServices.clear(); // a failed initialization runs again
			_extensionServices.add(ParamInitService.getService(in_Context));
			_extensionServices.add(MaskInitServices.getService(in_Context));
			_extensionServices.add(OptionInitServices.getService(in_Context));

			// Initialize the Common Solution.
			Solution common = initSolution(in_Context, COMMON_SOLUTION, null,t1);
		
			// Initialize All Solutions (Except Common)
			if(_setOfSolutions.size() > 0){
				// Names are visited in sorted order, and empty names get no Solution. A name equal
				// to Common apart from case returns the Common already built rather than a second
				// copy. initSolution catches extension failures itself, so a failing solution
				// neither aborts initialization nor keeps it from being marked done.
				for (String s : _setOfSolutions) {
					
					// skip empty names
					if(s != null
					&&  s.length() > 0){
						initSolution(in_Context, s, common, t1); // initSolution maintains _mapSolutions
					}
				}
			}
		}
		finally {
			// Stopped and logged even when initialization throws.
			t1.stop();
			(new Timer.Logger(_trace)).debug(t1);
		}

		traceOut();
	}

	
    //
    // Connection:
    // First establish a context on the system (Project), i.e. user must have first context on the system,
    // otherseise this service fails (Fail-Safe Mode)
    // 
    public void login(Context in_Context, String in_MaskProfile, CryptService in_cryptService, OutputStream in_Output)
    throws Exception {

        traceIn("SolutionServices.onLogin()");

        
        // The login context starts with no solution and no key token; getSolutionFromContext fills
        // them. Login is refused when the Context's project does not resolve to a built solution.
        SolutionLoginContext ctx = new SolutionLoginContext(null,in_MaskProfile,in_cryptService,null);

        //
        // get Solution associated to the current context (MQL connection level)
        //
        final Solution solution = getSolutionFromContext(in_Context,ctx);
		if (solution == null) {
			Exception e = new IllegalArgumentException("Could not get Solution from Context");
			// Closes the trace block opened above before throwing.
			traceOut("",e);
			throw e;
		}

        // Reuses the stream when it already is a PLMSecurityLoginFileOutputStream, otherwise wraps
        // the raw stream with the Context, so the hooks always receive that type.
        PLMSecurityLoginFileOutputStream out = (in_Output instanceof PLMSecurityLoginFileOutputStream)
                ? (PLMSecurityLoginFileOutputStream)in_Output
                : new PLMSecurityLoginFileOutputStream(in_Output, in_Context);

        try {

            onLogin(in_Context,ctx,out);

        } finally {
           traceOut();
        }

    }

    protected void onLogin(Context in_Context, SolutionLoginContext in_SolutionContext, PLMSecurityLoginFileOutputStream in_Output)
    throws Exception {

        // Every extension runs even after one fails: each exception is printed to standard error
        // and recorded, and one generic exception is thrown once all have run, so the individual
        // causes appear only in that printed output.
        boolean success = true;

        // The output's timer is saved, and each service's call runs with a child of it set on the
        // output, so timing recorded during that call lands under the service's own entry; the
        // parent is put back after the loop.
        Timer parent_timer = in_Output.getTimer();

        for (int i = 0; i < _extensionServices.size(); i++) {
        	InitServices service = _extensionServices.get(i);
            if (service != null) {
                Timer child_timer = null;
                try {
                    // Marks in the output which service writes the lines that follow.
                    in_Output.comment("### service:" + service.getClass().getName());
                    child_timer = Timer.get(service.getClass().getSimpleName(), parent_timer);
                    in_Output.setTimer(child_timer);
                    service.onLogin(in_Context,in_SolutionContext,in_Output);

                } catch (Exception e) {
                   e.printStackTrace();             
                   success = false;

                } finally {
                    if (child_timer != null) {
                        child_timer.stop();

                        if (_trace.isTraceEnabled()) {
                            (new Timer.Logger(_trace)).debug(child_timer, false);
                        }

                    }
                }
            }
        }

        in_Output.setTimer(parent_timer);

        if (success == false) {
            throw new Exception("One or more exception occured during login");
        }
        
    }

    //
    // Context (Project Like Context, i.e Organization/Role/Project.
    //
    public void switchContext(Context in_Context, String in_MaskProfile, CryptService in_cryptService, OutputStream in_Output)
    throws Exception {
            
        traceIn("SolutionServices.onSwitchContext()");
        // Resolves the solution and wraps the output exactly as login does, then calls
        // onSwitchContext instead of onLogin.
        SolutionLoginContext ctx = new SolutionLoginContext(null,in_MaskProfile,in_cryptService,null);

        //
        // get Solution associated to the current context (MQL connection level)
        //
        final Solution solution = getSolutionFromContext(in_Context,ctx);
		if (solution == null) {
			Exception e = new IllegalArgumentException("Could not get Solution from Context");
			traceOut("",e);
			throw e;
		}

        PLMSecurityLoginFileOutputStream out = (in_Output instanceof PLMSecurityLoginFileOutputStream)
                ? (PLMSecurityLoginFileOutputStream)in_Output
                : new PLMSecurityLoginFileOutputStream(in_Output, in_Context);

        try {

            onSwitchContext(in_Context,ctx,out);

        } finally {
            traceOut();
        }
    }
    
    protected void onSwitchContext(Context in_Context, SolutionLoginContext in_SolutionContext, PLMSecurityLoginFileOutputStream in_Output)
    throws Exception {

        // Works like onLogin: every extension runs, failures are printed and collected, and one
        // exception is thrown at the end.
        boolean success = true;

        Timer parent_timer = in_Output.getTimer();

        for (int i = 0; i < _extensionServices.size(); i++) {
        	InitServices service = _extensionServices.get(i);
            if (service != null) {
                Timer child_timer = null;
                try {
                    in_Output.comment("### service:" + service.getClass().getName());
                    child_timer = Timer.get(service.getClass().getSimpleName(), parent_timer);
                    in_Output.setTimer(child_timer);
                    service.onSwitchContext(in_Context,in_SolutionContext,in_Output);

                } catch (Exception e) {
                   e.printStackTrace();                    
                   success = false;

                } finally {
                    if (child_timer != null) {
                        child_timer.stop();

                        if (_trace.isTraceEnabled()) {
                            (new Timer.Logger(_trace)).debug(child_timer, false);
                        }
                    }
                }
            }
        }

        in_Output.setTimer(parent_timer);

        if (success == false) {
            throw new Exception("One or more exception occured during switch context");
        }
    }


	
	//
	// Solution's Dependencies
	//

	private Solution initSolution(Context in_Context, String in_name, Solution in_Parent, Timer in_timer) {
		// Returns the existing solution when the name is already built, ignoring case, so "Team"
		// and "team" share one object; otherwise the new solution is filled by each extension's
		// onSolutionInit in list order.
		if (isTraceOn()) {
			traceIn("SolutionServices.initSolution("+in_name+")");
		}
		
		Solution s = _mapSolutions.get(in_name.toLowerCase());
		if (s != null) {
			traceOut("INFO: solution already initialized");
			return s;
		}

		Timer t2 = Timer.get("Solution["+in_name+"].init", in_timer);
		
		// The parent is null only for Common; every other solution gets the Common built by
		// onInit.
		s = new SolutionImpl(in_name,in_Parent);
		_mapSolutions.put(in_name.toLowerCase(), s); // registered before the extension services initialize it
		try {
			
			for (int i=0; i < _extensionServices.size(); i++) {
				InitServices service = _extensionServices.get(i);
				Timer t3 = null;
				try {
					// A per-service timer is created only while tracing is enabled.
					if (_trace.isTraceEnabled()) {
						t3 = Timer.get(service.getClass().getSimpleName(), _trace.isTraceEnabled(), t2);
					}
					service.onSolutionInit(in_Context,s);
				}
				finally {
					if (t3 != null) {
						t3.stop();
					}
				}
			}
            if (isTraceOn()) s.trace();
            traceOut();
           
		} catch (Exception e) {
			// A failing extension stops the remaining ones for this solution; the error is
			// printed, and the partly filled solution is still returned and stays registered, so a
			// later initSolution call returns it as is.
			e.printStackTrace();
			traceOut("",e);
			return s;
		} finally {
			// Stopped on every path, including the return from the catch block.
			t2.stop();
			if (_trace.isTraceEnabled()) {
				(new Timer.Logger(_trace)).debug(t2, false);
			}
		}

		return s;
	}
}
