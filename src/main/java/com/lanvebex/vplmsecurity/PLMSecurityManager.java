/*
 * Manages one database session Context for the security layer: it opens a new session or adopts
 * one that is already connected, sets up policy and install configuration under a briefly pushed
 * privileged context, switches the session role to a security context, and streams login data to a
 * client. That data covers the context, each command with its access flag, the mask, licenses and
 * solution resources. All methods share _hContext, the _bValid flag set by connect, and
 * _pushedContext, which allows one pending push at a time. The static per-tenant command cache is
 * reloaded when a timestamp property on a program object is newer than the cached one.
 */
package com.lanvebex.vplmsecurity;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;
import com.lanvebex.plmmask.MaskInitServices;
import com.lanvebex.plmoption.OptionInitServices;
import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.plmsecurity.util.Singleton;
import com.lanvebex.plmsecurity.util.TSTenant;
import com.lanvebex.plmsecurity.util.Timer;
import com.lanvebex.plmsolution.SolutionAndFamily;
import com.lanvebex.plmsolution.SolutionServices;
import com.lanvebex.vplmadmin.InstallConfigManager;
import com.lanvebex.vplmlicensing.UnauthorizedUserAliasException;
import com.lanvebex.vplmlicensing.UserAliasSupport;
import com.lanvebex.vplmpolicy.chooser.PLMPolicyChooser;
import com.lanvebex.vplmsecurity.model.ObjectNotFoundException;
import com.lanvebex.vplmsecurity.model.PLMPosContext;
import com.lanvebex.vplmsecurity.model.PLMPosPerson;
import com.lanvebex.vplmsecurity.model.PLMTraceableObject;
import com.lanvebex.vplmsecurity.security.CryptKey;
import com.lanvebex.vplmsecurity.security.CryptService;
import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.PLMUtil;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.jsystem.util.Sys;

import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.Person;
import matrix.db.Role;
import matrix.util.LicenseUtil;
import matrix.util.MatrixException;
import matrix.util.ServerIdentity;
import matrix.util.StringList;

/**
 * Tracing helpers such as traceIn, traceOut, debug and isTraceOn come from PLMTraceableObject,
 * which writes through the _trace logger that log() returns at the end of this class.
 */
public class PLMSecurityManager extends PLMTraceableObject {

    /**
	 * Default server URL
	 */
    private static final String _gsDefaultUrl = "http://localhost:7023/ematrix";

    /**
     * Program object that carries the command cache timestamp property:
     * invalidateSecuredCommandCache writes the current time in milliseconds to it, and
     * readServiceSystemInformationProg reads it back as a long.
     */
    private static final String _eServiceSystemInformationProgram = "eServiceSystemInformation.tcl";
    private static final String _VPLMSecuredCommandTimeStampProperty = "VPLMSecuredCommandTimeStamp";

	/**
	 * Main security logger; isTracing(n) levels 1 to 3 gate progressively more detailed output
	 * throughout the class.
	 */
	private static final Logger _trace = Logger.getLogger("Security");
    /**
     * Separate category so push/pop balance checks can be traced without turning on all security
     * tracing.
     */
    private static final Logger _tracePushPop = Logger.getLogger("Security.PushPop"); // sub-category (typically for push/pop operations)

    /**
     * shadow agent
     */
	private static final String _gsUserAgentJPO = "emxcommonPushPopShadowAgent";

	/**
	 * Banner lines that printException prints around each exception report on standard output.
	 */
	private static final String _gsStrongExceptionLine = "***********************************************************************";
	private static final String _gsWeakExceptionLine =   "-----------------------------------------------------------------------";
    
	/**
	 * Read once when the class loads; getServerInstanceID uses it only when there is no session
	 * context.
	 */
	private static final String _gsServerID = Sys.getEnvEx("ENOVIA_SID");

    /**
	 * Name of the business Role used for VPLM admin persons
	 */
	private static final String _gsAdminRole_GLOBAL = "VPLMAdmin";
	private static final String _gsAdminRole_LOCAL = "Local Administrator";
	private static final String SolutionTeam="Team";

	/**
	 * Shared by every instance: for each tenant it holds the queried PLMSecurityCommand objects
	 * and the timestamp they were loaded against. initGrantedCommandList fills and refreshes it.
	 */
	@SuppressWarnings("rawtypes")
	protected static com.lanvebex.plmsecurity.util.Singleton<TSTenant, AbstractMap.SimpleEntry<Vector, Long>> _glGrantedCommands = new Singleton<TSTenant, AbstractMap.SimpleEntry<Vector, Long>>();
	
	/**
	 * Server URL
	 */
    private String			_gsUrl;

    /**
     * Set by connect and cleared by disconnect; getM1Context and getCurrentUserId refuse to work
     * while it is false.
     */
    private boolean			_bValid;		// true after a successfull Login
    /**
     * Session shared by every method; switchContext, setUserContext and setSecurityToken change
     * its role in place.
     */
    private Context			_hContext;		// M1 session context

    // Temporary record of context before push()
    private PrivilegedContext _pushedContext;


	/**
	 * Constructors
	 */
	public PLMSecurityManager() {
		// Case of constructor :default M1 URL
        init(_gsDefaultUrl);
    }

	/**
	 * Only records the URL; no session exists until one of the connect methods is called.
	 */
	public PLMSecurityManager(String url) {
		// Case of constructor with specified M1 URL
        init(url);
    }

    /**
     * Adopts the given session, so _bValid afterwards reflects whether that context reports itself
     * as connected.
     */
    public PLMSecurityManager(Context context) throws SecurityException {
		// Case of constructor with an existing context : uses connect()
        init(_gsDefaultUrl);
        // Runs initSecurity on the adopted context; any failure comes out as a SecurityException
        // from this constructor.
        connect(context);
    }

    /**
     * Connect method with PAM (Pluggable Authentication Modules)
     * @param strUser		User ID to be connected
     * @param strPassword	(not clear text)
     * @param strSessionId	Authorization token (MCS Single SignOn)
     * @return true if connection OK
     * @exception SecurityException
     */
	public boolean connect(String strUser, String strPassword, String strSessionId) throws SecurityException {

        // Cleared first so that any exception below leaves the manager marked as not logged in.
        _bValid = false;
        try {
			// An earlier session is shut down and its credentials blanked before being replaced,
			// so two live connections are never kept by one manager.
			if (_hContext != null) {
				// Force shutdown of existing connection
				_hContext.shutdown();
				_hContext.setUser("");
				_hContext.setPassword("");
				_hContext.setSessionId("");
			}
			// A fresh Context is built from the stored URL, with application "VPLM" and vault
			// "vplm" fixed for every login made through this method.
			_hContext = new Context(_gsUrl);
			_hContext.setUser(strUser);
			_hContext.setApplication("VPLM");
			_hContext.setVault("vplm");
        	// Password and session id are each set only when non-empty, so a caller may
        	// authenticate with either a password or a single sign-on token.
        	if ((strPassword != null) && (strPassword.length() > 0)) {
				_hContext.setPassword(strPassword);
			}
        	if ((strSessionId != null) && (strSessionId.length() > 0)) {
				_hContext.setSessionId(strSessionId);
			}
			// initSecurity needs a connected session, so it runs only after connect() has
			// succeeded.
			_hContext.connect();
			
			try {
				// Initialization failures are printed and rethrown as SecurityException; _bValid
				// then stays false even though the underlying session is connected.
				initSecurity(_hContext);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new SecurityException(ex.getLocalizedMessage(), ex);
			}
			_bValid = true;
        }
        catch (MatrixException ex) {
            throw new SecurityException(ex.getLocalizedMessage(), ex);
        }
		// Can only be true here, since every failure path throws instead of returning.
		return _bValid;
    } /* connect() */

	
    /**
     * Connect method from an already connected context
     * This method does not connect()
     * @param hTargetContext
     * @exception SecurityException
     */
    public final boolean connect(Context hTargetContext) throws SecurityException {
		// The reference is replaced before initialization, so even when initSecurity throws,
		// _hContext already points at the new context.
		_hContext = hTargetContext;

		_bValid = false;
		try {
			initSecurity(_hContext);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SecurityException(ex.getLocalizedMessage(), ex);
		}
		// No connect() is issued; an unconnected context yields false rather than an exception.
		if (_hContext != null) {
			_bValid = hTargetContext.isConnected();
		}
		return _bValid;
    }


    /**
     * Retrieve the security context IDs of the current user
     * @return StringList of security context IDs
     * @exception SecurityException
     */
	public StringList getSecurityContextIds() throws SecurityException {
        PLMPosPerson hPerson = null;
		try {
			// Looks up the Person for the context's own user on each call; nothing is cached.
			hPerson = new PLMPosPerson(_hContext, _hContext.getUser());
			return hPerson.getSecurityContextIds();
		} catch (MatrixException e) {
			throw new SecurityException(e.getLocalizedMessage(), e);
		}
    }

	/**
	 * Get stringList of security contexts with preferred context in front of the list
	 * @return StringList
	 * @throws SecurityException
	 */
	public StringList getSecurityContextIdsWithPreferred() throws SecurityException {
        PLMPosPerson hPerson = null;
		try {
			hPerson = new PLMPosPerson(_hContext, _hContext.getUser());
			// Works on the list returned by the Person lookup and reorders it in place.
			StringList assignedContextNames = hPerson.getSecurityContextIds();
			String strPreferredName = hPerson.getPreferredSecurityContext();
			int nbAssignedContext = assignedContextNames.size();
			// Moves the preferred id to index 0 and keeps the rest in their order; for example
			// ["A","B","C"] with preferred "B" becomes ["B","A","C"]. When the preferred id is not
			// in the list, the order is unchanged.
			for (int i = 0; i < nbAssignedContext; i++) {
				final String name = (String)assignedContextNames.get(i);
				if (strPreferredName.equals(name)) {
					assignedContextNames.remove(i);
					assignedContextNames.insertElementAt(strPreferredName, 0);
					// Stops right after the move, because removing and reinserting has shifted the
					// indices the loop relies on.
					break;
				}
			}
			return assignedContextNames;
		} catch (MatrixException e) {
			throw new SecurityException(e.getLocalizedMessage(), e);
		}
	}

    /**
     * Set the preferred security context of the given user.
     * Note : the preferred security context is persistent.
     * @param strUser
     * @param strSecurityContext
     * @exception Exception e.
     */
	public void setPreferredSecurityContext(String  strUser, String strSecurityContext) throws Exception {
		if (isTraceOn()) { traceIn("setPreferredSecurityContext(" + strUser + ")" ); }
		try {
			// An empty or null value is rejected before any server call, so nothing is persisted.
			if ((strSecurityContext == null) || (0 == strSecurityContext.length())) {
				throw new IllegalArgumentException("Preferred security context is null");
			}
		    // The check and the persistent update both happen in
		    // checkAndSetPreferredSecurityContext; any exception is traced and rethrown unchanged.
		    PLMPosPerson hPerson = new PLMPosPerson(_hContext, strUser);
		    // Send the request to the server
		    hPerson.checkAndSetPreferredSecurityContext(strSecurityContext);
		} catch (Exception e) {
			traceOut("", e);
			throw e;
		}
		traceOut();
	}


    /**
     * Return the preferred security context of the current user.
     * @return the preferred security context ID
     * @exception SecurityException
     */
	public String getPreferredSecurityContext() throws SecurityException {

		// The debug line is built step by step so that success and failure both log the user
		// together with the outcome.
		final String strUser = _hContext.getUser();
		final StringBuilder dbg = new StringBuilder("getPreferredSecurityContext(");
		dbg.append(strUser).append(")");
		
        PLMPosPerson hPerson = null;

        try {
            hPerson = new PLMPosPerson(_hContext, strUser);
            
            // A MatrixException from the lookup is turned into a SecurityException that carries
            // only a message; the outer catch then wraps whatever escapes, so callers receive it
            // as the cause of a second SecurityException.
            try {
                // Request to the server
                final String strPreferred = hPerson.getPreferredSecurityContext();
                dbg.append(": ").append(strPreferred);
                debug(dbg.toString());
                return strPreferred;
            } catch (MatrixException ex) {
                final String msg = "Couldn't get preferred context of user [" + strUser + "]";
                dbg.append(": FAILED (" + msg + ")");
                debug(dbg.toString());
				throw new SecurityException(msg);
            }
        } catch (Exception e) {
			throw new SecurityException(e.getLocalizedMessage(), e);
        }
	} /* getPreferredSecurityContext() */


	/**
	 * Return the list of secured locations
	 * @return list of locations, with the preferred one flagged (null if locations are not active)
	 * @throws SecurityException
	 */
	public PLMSecurityLocationList getLocationsWithPreferred() throws SecurityException {

		final String strUser = _hContext.getUser();
		final StringBuilder dbg = new StringBuilder("getLocationsWithPreferred(");
		dbg.append(strUser).append("): ");

        PLMPosPerson hPerson = null;
        PLMSecurityLocationList locations = null;
        
		try {
			// Request to the server
			final PLMSecurityLocationManager hHandler = PLMSecurityLocationManager.getManager();
			if (PLMSecurityLocationManager.isActive()) {
				locations = hHandler.getLocations(_hContext);
		        hPerson = new PLMPosPerson(_hContext, strUser);
				try {
					// The preferred location is flagged only when it appears in the fetched list;
					// an unknown or empty name still returns the full list, just with nothing
					// flagged.
					String strPreferredName = hPerson.getPreferredLocation();
					if ((strPreferredName != null) && (strPreferredName.length() > 0)) {
						dbg.append(strPreferredName);
						PLMSecurityLocation preferred = locations.getLocation(strPreferredName);
						if (preferred == null) {
							dbg.append(" (not found in locations list)");
						} else {
							locations.setPreferred(preferred);
						}
					} else {
						dbg.append("(null)");
					}
					debug(dbg.toString());
				} catch (MatrixException e) {
					final String msg = "Couldn't get preferred location of user [" + strUser + "]";
					dbg.append("FAILED (" + msg + ")");
					debug(dbg.toString());
					throw new SecurityException(msg, e);
				}
			}
			
		} catch (Exception e) {
			throw new SecurityException(e.getLocalizedMessage(), e);
		}

		return locations;
	}



    /**
     * Verify whether the current user is a system admin or is granted
     * the "Administration" command (directly or through one of his security contexts).
     * @return true if access allowed.
	 * @exception SecurityException 
     */
	public boolean checkAdminAccess() throws SecurityException {
        // Checks run cheapest first: system admin returns true at once, then the "Administration"
        // command must exist, then a direct grant to the login is tried, and last each security
        // context of the person.
        if (isTraceOn()) { traceIn("checkAdminAccess()"); }

	    Context hContext = _hContext;
	    boolean bRes = false;
        PLMPosPerson hPerson = null;
        long start = 0;
        try {
        	if (isTraceOn()) start = System.currentTimeMillis();
			final String strLogin = hContext.getUser();

			hPerson = new PLMPosPerson(hContext, strLogin);
			if (hPerson.isSystemAdmin()) {
				traceOut("checkAdminAccess() ==> true (reason: user is System Admin)");
				return true;
			}
			PLMSecurityCommand command = null;
			// A single done-list is shared across all contexts, so an id common to several
			// contexts, such as a shared organization, is queried only once.
			StringList groups= new StringList();
			Vector commandList= new Vector();	
			 // Exactly one matching command is required; zero or several matches are treated as
			 // "command does not exist" and deny access.
			 PLMSecurityCommand.query(hContext, "Administration",false, commandList);
			 if(commandList!=null && commandList.size()==1){
				 command = (PLMSecurityCommand)commandList.get(0);
			 }
			 else{
				traceOut("checkAdminAccess() ==> false (reason: command Administration does not exist)");
				 return bRes;
			 }
        	// Check if current person has direct command access
			if (command.hasAccess(strLogin)) {
				bRes = true;
				if (_trace.isTracing(2)) { debug("INFO: current person was granted"); }
			} else {
				// Check each context
				final Vector contextVector = hPerson.getSecurityContexts();
				// The loop stops at the first context whose user, project, role or organization is
				// granted.
				for (Iterator ctxPersonIt = contextVector.iterator(); !bRes && ctxPersonIt.hasNext(); ) {
					PLMPosContext person = (PLMPosContext)ctxPersonIt.next();
					
					bRes = checkAccessForContextComponents(command, person, groups);
					
				} /* Next person (components) */
			}
        } catch (MatrixException ex) {
			if (!isTraceOn()) { ex.printStackTrace(); }
			traceOut("", ex);
			throw new SecurityException(ex.getLocalizedMessage(), ex);
        }

    	// The elapsed time is valid only when tracing was on at the start; otherwise start is 0
    	// and the figure is meaningless, which is why it is printed only under tracing.
    	if (_trace.isTracing(1)) {
			long currentTime = System.currentTimeMillis();
			final StringBuilder dbg = new StringBuilder();
			dbg.append("checkAdminAccess() ==> ").append(bRes);
			dbg.append(" (").append(new Long(currentTime - start).toString()).append("ms)");
			_trace.traceText(dbg.toString());
		}
        traceOut();
		return bRes;
	}

	/**
	 * Reads only the role currently applied to the session, not the Person's assignments; any
	 * failure while building the token yields false.
	 */
	public boolean checkCurrentlyAdmin(boolean checksIncludesLA) {
		boolean result = false;
		
		Context context = _hContext;
		try {
			// The token is derived from the context's user and role, with no location.
			PLMSecurityToken tkn = new PLMSecurityToken(context.getUser(), context.getRole(), null);
			final String roleId = tkn.getRoleId();
			result =    _gsAdminRole_GLOBAL.equals(roleId)
					|| (checksIncludesLA && _gsAdminRole_LOCAL.equals(roleId));
		} catch (Exception ignoreEx) {
		}
		return result;
	}

	/**
	 * Checks persistent role assignment instead of the active session role, so it returns true for
	 * an administrator even while another security context is applied.
	 */
	public boolean checkAdminRole(String strUser, boolean checksIncludesLA) throws MatrixException {
		final Person person = new Person(strUser);
		boolean assigned = person.isAssigned(_hContext, _gsAdminRole_GLOBAL);
		// A failure on the local-administrator check is swallowed and leaves the result false,
		// while a failure on the global check propagates to the caller.
		if (!assigned && checksIncludesLA) {
			try {
				assigned = person.isAssigned(_hContext, _gsAdminRole_LOCAL);
			} catch (MatrixException ignoreEx) {
			}
		}
		return assigned;
    }
	
    /**
     * Returns false for an id that is already in done; callers stop at the first grant, so any id
     * already recorded there was found not granted earlier.
     */
    private boolean checkAccessForUser(	final PLMSecurityCommand command, 
    									final String strUser,
    									final StringList done,
    									final String info) {
    	
    	if (done.contains(strUser)) { // Already checked
    		return false;
    	}
    	// The id is recorded before the query, so it counts as checked even if hasAccess fails.
    	done.addElement(strUser);
		final boolean checked = command.hasAccess(strUser);
		if (_trace.isTracing(2)) {
			final StringBuilder dbg = new StringBuilder();
			dbg.append(info).append("[").append(strUser).append("] = ").append(checked);
			debug(dbg.toString());
		}
		return checked;
    }

    private boolean checkAccessForContextComponents(	final PLMSecurityCommand command, 
                                                        final PLMPosContext person,
                                                        final StringList done) {
    	// Unpacks a person's security context into its components for the five-argument overload.
    	return checkAccessForContextComponents(	command, 
    											person.getM1Id(), 
    											person.getProjectId(), 
    											person.getRoleId(), 
    											person.getOrganizationId(),
    											done);
    }

    private boolean checkAccessForContextComponents(	final PLMSecurityCommand command, 
                                                        final String user,
                                                        final String projectId,
                                                        final String roleId,
                                                        final String organizationId,
    													final StringList done) {
		// Grantees are tried in a fixed order, user, then project, then role, then organization,
		// and the chain stops at the first that holds the command.
		boolean checked = false;
		
		// M1 user
		checked = checkAccessForUser(command, user, done, " |  context access ");

		if (!checked) {
			// M1 company/project
			checked = checkAccessForUser(command, projectId, done, " |  | project      ");
		}
		if (!checked) {
			// M1 role
			checked = checkAccessForUser(command, roleId, done, " |  | role         ");
		}
		if (!checked) {
			// M1 organization
			checked = checkAccessForUser(command, organizationId, done, " |  | organization ");
		}

		return checked;
	}


    /**
     * Set current user context (role)
     * @param strSecurityContextId A valid security context or the literal "preferred".
     * Note that the security context ID is the M1 role name prefixed by "ctx::".
     * Note the connected user is not modified.
     * @return Complete PLMSecurityToken associated with the current user context
     * @exception SecurityException
     */
     public PLMSecurityToken setUserContext(String strSecurityContextId)  throws SecurityException {
		// Passing a null location means that, when locations are active,
		// checkAndSetPreferredLocation decides which location is kept.
		return setUserContext(strSecurityContextId, null);
	}

	public PLMSecurityToken setUserContext(String strSecurityContextId, String strLocation)  throws SecurityException {

        final String strUser = _hContext.getUser();
		if (isTraceOn()) { traceIn("setUserContext(" + strUser + "," + strLocation + ")" ); }

        PLMPosPerson hPerson = null;
		PLMSecurityToken tkn = null;
        try {
			hPerson = new PLMPosPerson(_hContext, strUser);
			// Validates the requested context against the user's assignments and persists it as
			// preferred; the returned id, which may differ from the request for the literal
			// "preferred", is the one used from here on.
			String strChecked = hPerson.checkAndSetPreferredSecurityContext(strSecurityContextId);
			// The token is built before the role is applied, so it reflects the checked id even if
			// applying the role fails and throws.
			tkn = new PLMSecurityToken(strUser, strChecked, null);
			setSecurityContextToM1Context(strChecked);
			// The location is handled only when the location feature is active; it is persisted as
			// preferred, stored in the token and written into the session's custom data.
			if (PLMSecurityLocationManager.isActive()) {
				strChecked = hPerson.checkAndSetPreferredLocation(strLocation);
				tkn.setLocation(strChecked);
				setSecurityLocationToM1Context(strChecked);
			}
        } catch (Exception e) {
			traceOut("", e);
			throw new SecurityException(e.getLocalizedMessage(), e);
        }
		traceOut();
		return tkn;
    }


    /**
     * Reset the user context on the current session
     * Applies a role on the security-context session
     * @param securityContext A valid security context
     * @exception MatrixException
     */
    public void resetUserContext(String securityContext) throws MatrixException {
		// Unlike setUserContext, no assignment check or persistence happens here; the role is
		// applied directly to the session.
		if (isTraceOn()) { traceIn(new StringBuffer("resetUserContext(").append(securityContext).append(")" ).toString()); }
        try {
			setSecurityContextToM1Context(securityContext);
        } catch (MatrixException ex) {
			traceOut(ex.toString());
			throw ex;
        }
		traceOut();
    }

    /**
     * Check that no push has been forgotten
     */
    public final void checkNoMoreUserAgentContext() throws Exception {
    	
    	if (_tracePushPop.isDebugEnabled()) { _tracePushPop.traceIn("checkNoMoreUserAgentContext()"); }
		try {
			// Only reports a push that was never popped, by throwing; the pending context is left
			// as it is.
			if (_pushedContext != null) {
				Exception ex = new Exception("Missing popUserAgentContext()");
				_tracePushPop.error("", ex);
				throw ex;
			}
		} finally {
			_tracePushPop.traceOut();
		}
    }

    /**
     * Push a privileged context on the current session.
     * IMPORTANT: each call to pushUserAgentContext() MUST be balanced by a call to popUserAgentContext()
     */
    public final void pushUserAgentContext() throws MatrixException {
        if (isTraceOn()) { traceIn("pushUserAgentContext()"); }

        // Refuses a second push while one is pending, because a single PrivilegedContext can save
        // only one previous role and application.
        if (_pushedContext != null) {
        	MatrixException ex = new MatrixException(
        			"pushUserAgentContext() was already called with no intermediate popContext()");
            traceOut("", ex);
        	throw ex;
        }

    	try {
    		_pushedContext = new PrivilegedContext();
    		
    		// PrivilegedContext.push saves the current role and application and does nothing for a
    		// user who is already a system admin.
    		_pushedContext.push(_hContext);

    	} catch (MatrixException e) {
    		if (!isTraceOn()) { e.printStackTrace(); }
			// Reset on failure so that a later push is not wrongly rejected as nested.
			_pushedContext = null;
			traceOut("", e);
    		throw e;
    	}
    	traceOut();
    }


    /**
     * Get back to the previous user context
     */
    public final void popUserAgentContext() throws MatrixException {
    	final boolean active = isTraceOn();
        if (active) { traceIn("popUserAgentContext()"); }

        // A pop without a matching push is an error, which keeps pushes and pops paired one to
        // one.
        if (_pushedContext == null) {
        	MatrixException ex = new MatrixException(
        			"No pushUserAgentContext() was done before popUserAgentContext()");
            traceOut("", ex);
        	throw ex;
        }

		try {
			// A FrameworkException from pop is printed but not propagated, so the manager still
			// drops its pushed record below.
			_pushedContext.pop(_hContext);
		} catch (FrameworkException e) {
			e.printStackTrace();
		}
		
		// Cleared after the pop, which allows the next pushUserAgentContext call.
		_pushedContext = null;
    	traceOut();
    }


	/**
	 * Never returns null: when the service is missing or the project lookup fails, an entry with
	 * three empty strings is returned, so callers compare solution names without null checks.
	 */
	private SolutionAndFamily getSolutionAndFamily(final PLMSecurityToken hToken, SolutionServices hSolutionServices) {
		
		SolutionAndFamily saf = null;
		
		// Get project's family and solution
		if (hSolutionServices != null) {
			try {
				saf = hSolutionServices.getSolutionAndFamilyFromProject(_hContext, hToken.getProjectId());
			} catch (Exception ex) {
				final String projectId = hToken.getProjectId();
				if (isTraceOn()) { debug("WARNING: could not get project \"" + projectId + "\" properties", ex); }
				else {
					System.out.println("WARNING: could not get project \"" + projectId + "\" properties");
				}
			}
		}
		if (saf == null) {
			saf = new SolutionAndFamily("", "", "");
		}
		return saf;
	}
	
    /**
     * Intrinsic parameters, relative to the current context, and associated with the Security Token
     * @return the project's solution name
     */
	private String loadSecurityEnvCtxInfos(final PLMSecurityToken hToken,
			final SolutionAndFamily saf, 
			final CATISidlOutputStream resp) throws IOException {
		
		// Each value is written as a "$|key|value" line; role, organization, project and security
		// context always come from the token.
		final String role_id = hToken.getRoleId();
		final String org_id = hToken.getOrganizationId();
		// ROLE
		PLMUtil.writeString(resp, "$|cur_role|" + role_id);
		// Organization
		PLMUtil.writeString(resp, "$|cur_org|" + org_id);
		// PROJECT
		PLMUtil.writeString(resp, "$|cur_prj|" + hToken.getProjectId());
		// SECURITY CONTEXT
		PLMUtil.writeString(resp, "$|cur_ctx|" + hToken.getSecurityContextId());
		
		// PROJECT-SOLUTION and FAMILY
		String solution_name = "";
		// Solution, family and maturity lines are written only when an entry is given; the
		// returned solution name is then the key that
		// loadSecurityEnvPersonContextsForCommandsAccess uses to keep contexts.
		if (saf != null) {
			solution_name = saf.getSolutionName();
			final String family_name = saf.getFamilyName();
			final String maturity = saf.getMaturity();
			
			if (isTraceOn()) { debug("Project's solution [" + solution_name + "], family [" + family_name + "]"); }
			PLMUtil.writeString(resp, "$|cur_prj_solution|" + solution_name);
			PLMUtil.writeString(resp, "$|cur_prj_family|" + family_name);
			PLMUtil.writeString(resp, "$|{cur_prj_maturity}|" + maturity);			
		}
		return solution_name;
	}
	
	/**
	 * 
	 * @param hToken
	 * @param hSolutionServices
	 * @param resp
	 * @return the project's solution name
	 * @throws IOException
	 */
	private String loadSecurityEnvCtxInfos(final PLMSecurityToken hToken,
			SolutionServices hSolutionServices,
			final CATISidlOutputStream resp) throws IOException {
		
		// Resolves the project's solution and family first, then writes the same lines as the
		// overload above.
		return loadSecurityEnvCtxInfos(hToken, getSolutionAndFamily(hToken, hSolutionServices), resp);
	}

	private boolean hasMultiContextSecurityCommands() {
		// Multi-context command checking is the default: a missing option value or a lookup
		// failure leaves it on, with only a console warning.
		boolean res = true;
		try {
			final Boolean bb = (Boolean) OptionInitServices.getOptionValue(_hContext, "MultiContextSecurityCommand");
			if (bb != null) {
				res = bb.booleanValue();
				debug("Option [MultiContextSecurityCommand] = " + res);
			} else {
				System.out.println("WARNING: could not get \"MultiContextSecurityCommand\" option value for current solution");
			}
		} catch (Exception e) {
			System.out.println("ERROR: could not get \"MultiContextSecurityCommand\" option value for current solution - EXCEPTION: " + e);
		}
		return res;
	}
	

	private void loadSecurityEnvPersonContextsForCommandsAccess(
			final PLMPosPerson user,
			boolean bMultiContextSecurityCommand,
			String strCurrentSolutionName,
			SolutionServices hSolutionServices,
			/*out*/Vector<PLMPosContext> contextsForCommandsCheck,
			CATISidlOutputStream resp)
	throws MatrixException, IOException {
	
		// Every assigned context goes into ctx_list, but only contexts whose project belongs to
		// the current solution are kept for command checking, and only in multi-context mode.
		final StringBuilder contextList = new StringBuilder();
		
		// Get all person contexts assigned to the current solution
		final Vector contextVector = user.getSecurityContexts();
		boolean bFirst = true;
		for (Iterator contextVecIter = contextVector.iterator(); contextVecIter.hasNext(); ) {
			if (!bFirst) {
				contextList.append(",");
			}
			bFirst = false;
			PLMPosContext ctx = (PLMPosContext)contextVecIter.next();
			contextList.append(ctx.getId());
			// For example, with contexts A in solution S1 and B in S2 and current solution S1,
			// ctx_list is "A,B" while contextsForCommandsCheck receives only A.
			if (bMultiContextSecurityCommand) {
				// A null solution entry counts as solution "", so such a context is kept only when
				// the current solution name is also empty.
				SolutionAndFamily saf = hSolutionServices.getSolutionAndFamilyFromProject(_hContext, ctx.getProjectId());
				final String strSolutionName = (saf == null) ? "" :  saf.getSolutionName();
				if (strCurrentSolutionName.equals(strSolutionName)) {
					// Retain this context for command checking
					contextsForCommandsCheck.add(ctx);
				}
			}
		}

		// Add ctx_list information (context names list of person)
		PLMUtil.writeString(resp, "$|ctx_list|" + contextList.toString());
	}


	private void loadSecurityCommandsAccesses(final PLMSecurityToken tkn,
			final PLMPosPerson user,
			boolean bMultiContextSecurityCommand,
			Vector<PLMPosContext> contextsForCommandsCheck,
			Vector retrievedCommands,
			CATISidlOutputStream resp) throws MatrixException, IOException {

		// Writes nothing at all, not even cmd_list, when the command list is empty.
		if (retrievedCommands.size() > 0) {
			final String userId = tkn.getUserId();
			final StringBuilder commandList = new StringBuilder();
			boolean bFirst = true;
			// The stream layout is one "E|Global" header, then an "m|name" line and a
			// "c|true/false" line for each command, then a closing cmd_list line with every
			// command name joined by commas.
			PLMUtil.writeString(resp, "E|Global");
			
			final boolean bSystemAdmin = user.isSystemAdmin();
			
			for (Iterator commandIter = retrievedCommands.iterator(); commandIter.hasNext(); ) {
				// A fresh done-list per command, because the grantee cache in checkAccessForUser
				// is only valid for one command.
				final StringList groups= new StringList();	
				final PLMSecurityCommand command = (PLMSecurityCommand)commandIter.next();
				
				// Add current command name to list of possible commands
				if (!bFirst) {
					commandList.append(",");
				}
				bFirst = false;
				
				// Resolve command access (boolean)
				boolean isAccessCompatible = false;
				final String strCommandName = command.getCommandName();
				commandList.append(strCommandName);

				PLMUtil.writeString(resp, "m|" + strCommandName);

				if (isTraceOn(2)) { debug("--- command [" + strCommandName + "]"); }

				// Public commands and system admins get access without querying grants.
				if (command.isPublic() || bSystemAdmin) {
					isAccessCompatible = true;
					if (isTraceOn(3)) {
						if (bSystemAdmin) { debug(" |  ==> ADMIN access = true"); }
						else { debug(" |  ==> public access = true"); }
					}
				} else {
					// Check if granted access is conditioned by current person first
					isAccessCompatible = command.hasAccess(userId);


					if (!isAccessCompatible) {
						// In single-context mode only the components of the token's active
						// security context are checked; in multi-context mode each context kept
						// for the current solution is tried until one is granted.
						if (!bMultiContextSecurityCommand) {
							
							isAccessCompatible =
								checkAccessForContextComponents(command,
										PLMUtil.ContextToM1Role(tkn.getSecurityContextId()),
										tkn.getProjectId(),
										tkn.getRoleId(),
										tkn.getOrganizationId(),
										groups);
						} else {
							for (Iterator<?> userCtxIt = contextsForCommandsCheck.iterator();
									userCtxIt.hasNext() && !isAccessCompatible; ) {
								PLMPosContext userCtx = (PLMPosContext)userCtxIt.next();
								isAccessCompatible =
									checkAccessForContextComponents(command, userCtx, groups);
							}
						}
						if (!isAccessCompatible) {
							if (isTraceOn(3)) { debug(" |  ==> access is not granted"); }
						}
					} else {
						if (isTraceOn(3)) { debug(" |  ==> person access = true"); }
					}
				}
				final Boolean checked = isAccessCompatible;
				PLMUtil.writeString(resp, "c|" + checked.toString());
				
			} /* Next command */
			
			PLMUtil.writeString(resp, "$|cmd_list|" + commandList.toString());
		}
	}

    
	private String getContextualProperty(HashMap<String, String> strCtxFlags, String key, String defValue) {
		// Missing map or missing key both yield the default, so a null flag map behaves like all
		// flags left at their defaults.
		if (strCtxFlags == null) { return defValue; }
		String value = strCtxFlags.get(key);
		return (value == null) ? defValue : value;
	}

	/**
	 * Completes the session from the current context (or from the given Security Token
	 * if the context has no user or role) and streams the login information:
	 * context, commands, mask, licenses and solution resources.
	 * @param securityToken
	 * @param resp
	 * @exception SecurityException, PLMSecurityLoginException, IllegalArgumentException
	 */
    public void loadSecurityEnv(final String securityToken,
								final OutputStream resp)
	throws PLMSecurityLoginException, SecurityException, IllegalArgumentException {
    	// Null flags mean every optional section takes its default; mask and client licenses
    	// default to "true" and online instance licenses to "unknown".
    	loadSecurityEnv(securityToken, resp, null);
    }
    

	public void loadSecurityEnv(final String securityToken,
			final OutputStream resp,
			HashMap<String, String> strCtxFlags)
			throws PLMSecurityLoginException, SecurityException, IllegalArgumentException {
    	
		// Holds the first failure from the streaming phase so that the end marker can still be
		// written before the failure is rethrown.
		Throwable failure = null;
		final Timer profiler = Timer.get("load security env", _trace);

        if (isTraceOn()) { traceIn("loadSecurityEnv(" + securityToken + ")" ); }

        // Synchronize Context and Security Token
        PLMSecurityToken curTkn = null;
        try {
			// The session counts as incomplete when it has no user or no role, or when the role is
			// empty; only then is the provided token needed.
			final boolean bConnect = (_hContext.getUser() == null) || (_hContext.getRole() == null) || _hContext.getRole().isEmpty();

			if (bConnect) {
				// Context not already set (user or role are not set)
				if ((securityToken == null) || securityToken.isEmpty()) {
					throw new IllegalArgumentException("Missing user or role information on Context, and provided Security Token is null");
				}
				if (isTraceOn()) { debug("INFO: Context has missing information : complete with provided Security Token [" + securityToken + "]"); }
				// can update the current context using the provided security token,
				// as long as the user is assigned to its security context
				PLMSecurityToken hRequestedToken = new PLMSecurityToken(securityToken);
				// The context's own user takes priority; the token's user is used only when the
				// context has none.
				String sContextUser = _hContext.getUser();
				if (sContextUser == null || sContextUser.isEmpty()) {
					sContextUser = hRequestedToken.getUserId();
				}
				// The user must be assigned to the token's security context before it is applied,
				// so a token cannot apply a context its user does not hold.
				if (!isAssignedToSecurityContext(sContextUser, hRequestedToken.getSecurityContextId())) {
					debug("ERROR: User ["+sContextUser+"] is not assigned to ["+hRequestedToken.getSecurityContextId()+"] context");
					throw new IllegalArgumentException("User ["+sContextUser+"] is not assigned to ["+hRequestedToken.getSecurityContextId()+"] context");
				}
				// Applies the token's role, and its location when locations are active, to the
				// session.
				curTkn = setSecurityToken(securityToken);
			} else {
				// Existing context : we will complete this Context with information on commands
				curTkn = new PLMSecurityToken(_hContext);
				if (isTraceOn()) { debug("INFO: Context is already OK : compute token from existing Context => " + curTkn.toString()); }
			}


		} catch (Throwable ex) {
			final String errNam = ((securityToken == null) || securityToken.isEmpty()) ? "<unset>" : securityToken;
			throw buildSidlException("SEVERE ERROR",
					"CATPLMx_loadSecurityEnv_ApplyContext",
					new String[] { errNam },
					ex);
		}

		// Every following section is written through this wrapper; the flags are handed to it as
		// properties.
		final PLMSecurityLoginFileOutputStream file = new PLMSecurityLoginFileOutputStream(resp, _hContext);
		if (strCtxFlags != null) {
			file.setProperties(strCtxFlags);
		}
    	try {

			// Initialize the session (main part)
			Timer initServices = Timer.get("init services", profiler);
	        
	        SolutionServices hSolutionServices = null;
	        
	        // Failures to get the solution or mask services are printed and ignored, so
	        // hSolutionServices may stay null for the rest of the login.
	        try {
	        	Timer solutionServicesTimer = Timer.get("SolutionServices", initServices);
	        	try {
	        		hSolutionServices = SolutionServices.getService(_hContext);
	        	} finally {
	        		solutionServicesTimer.stop();
	        	}

	        	Timer initSvc = Timer.get("MaskInitServices", initServices);
	        	try {
	        		MaskInitServices.getService(_hContext);
	        	} finally {
	        		initSvc.stop();
	        	}

	        } catch (Exception e) {
				e.printStackTrace();
	        } finally {
	        	initServices.stop();
	        }
        	file.comment("### intrinsic login parameters");
	        final Timer ctxTimer = Timer.get("context infos", profiler);
	        String curUser= curTkn.getUserId();
	        /** CONTEXT **/
	        // USER
	        PLMUtil.writeString(file, "$|cur_user|" + curUser);

	        String strCurrentSolutionName; 
	        boolean multiContext;
	        try {
	        	strCurrentSolutionName = loadSecurityEnvCtxInfos(curTkn, hSolutionServices, file);
	        	// The option is read here, before any command is loaded, because it decides how
	        	// command access is resolved below.
	        	multiContext = hasMultiContextSecurityCommands(); // before loading any command
	        } finally {
	        	ctxTimer.stop();
	        }

			/** 
			 *  Server ID
			 */
			try {
				// Server id is optional: a missing or empty id writes no line, and a lookup
				// failure is only logged.
				final String strServerId = getServerInstanceID();
				if((strServerId!=null)&&(strServerId.length() > 0)) {
					debug("Server ID [" + strServerId + "]");
					PLMUtil.writeString(file, "$|server_id|" + strServerId);
				}
			} catch (Exception ignoreEx) {
				System.out.println("WARNING: could not get Server Instance ID from server" + " - Reason: " + ignoreEx.getMessage());
				ignoreEx.printStackTrace();
			}
	        // When user aliasing is active, a user with no business Person is only reported, while
	        // an unauthorized alias or another MatrixException aborts the login and ends up in the
	        // $|err| line.
	        if (UserAliasSupport.isActive()) {
				final Timer userAccessTimer = Timer.get("user alias", profiler);
	        	String personAlias = "";
	        	try {
	        		personAlias=UserAliasSupport.getPersonAlias(_hContext, curUser);
	        		UserAliasSupport.checkPersonAlias(_hContext, curUser, personAlias, null, null);
	        	} catch (ObjectNotFoundException me) {
            		System.out.println("*** ERROR: the '" + curUser + "' user has no corresponding business Person - This user should be fixed");
            	} catch (UnauthorizedUserAliasException licAuthEx) {
					if (!isTraceOn()) {
						System.out.println("*** ACCESS ERROR: " + licAuthEx.getMessage());
					}
					throw licAuthEx;
	        	} catch (MatrixException me) {
					System.out.println("*** ERROR: " + me.getMessage());
					me.printStackTrace();
					throw me;
	            } finally {
					userAccessTimer.stop();
	        	}
	        	debug("User alias [" + personAlias + "]");
	        	PLMUtil.writeString(file, "$|cur_user_alias|" + personAlias);
	        }

	        // Retrieve all possible person contexts for this main user
			final Timer contextCommandAccess = Timer.get("ctx for command access", profiler);
	        // One Person object is reused for the context list, the preferred location and the
	        // system-admin check on commands.
	        PLMPosPerson user = new PLMPosPerson(_hContext, curUser);
			Vector<PLMPosContext> contextsForCommandsCheck = new Vector<PLMPosContext>();
			loadSecurityEnvPersonContextsForCommandsAccess(
					user, 
					multiContext, 
					strCurrentSolutionName,
					hSolutionServices,
					/*out*/contextsForCommandsCheck,
					file);
			contextCommandAccess.stop();
			
			/** LOCATION **/
			if (PLMSecurityLocationManager.isActive()) {
				final Timer locationTimer = Timer.get("preferred location", profiler);
				try {
			        // Preferred person current Location
					String strPreferredLocName = user.getPreferredLocation();
					// A null preferred location, or the literal "preferred", is written as an
					// empty value.
					if ((strPreferredLocName == null) || ("preferred".equals(strPreferredLocName))) {
						strPreferredLocName = "";
					}
					PLMUtil.writeString(file, "$|cur_location|" + strPreferredLocName);
				} finally {
					locationTimer.stop();
				}
			}

			/** PAM (Pluggable Authentication Modules) **/
			final Timer externalAuthTimer = Timer.get("external auth flag", profiler);
			try {
				// The external-authentication flag is always written; the PAM class and its
				// argument follow only when the environment defines them.
				boolean bPAM = PLMSecurityLogin.isExternalAuthenticationMode();
		        PLMUtil.writeString(file, "$|{ext_auth}|" + Boolean.valueOf(bPAM).toString());
		        try {
		        	final String strPAM_state = Environment.getValue(_hContext, "MX_PAM_AUTHENTICATE_CLASS");
		        	if ((strPAM_state != null) && (!strPAM_state.isEmpty())) {
						// One specific class name is replaced by a fixed placeholder before it
						// reaches the client; any other class name is sent as it is.
						String pamClassArg = ("com.lanvebex.plmsecurity.authentication.CASAuthenticationWithReauth".equals(strPAM_state)) ?
		        			"<3DExp PAM class>" :
			        			strPAM_state;
	        			PLMUtil.writeString(file, "$|{pam}|" + pamClassArg);
						final String strPAM_arg = Environment.getValue(_hContext, "MX_PAM_AUTHENTICATE_ARG");
						if ((strPAM_arg != null) && (!strPAM_arg.isEmpty())) {
							PLMUtil.writeString(file, "$|{pam_arg}|" + strPAM_arg);
						}
		        	}
		        } catch (Exception e) {
		        	_trace.error("Could not retrieve PAM information", e);
		        }
			} finally {
				externalAuthTimer.stop();
			}

			Timer commandsTimer = Timer.get("query commands", profiler);
			/** COMMANDS & MASK **/
            // Get the generic list of all commands from the server
			file.comment("### commands and mask name");
	        Vector commandList = new Vector();
	        try {
				// Commands come from the per-tenant cache, which is reloaded only when the stored
				// timestamp has moved.
				initGrantedCommandList(_hContext, commandList);
			} finally {
				commandsTimer.stop();
			}
			try {
				commandsTimer = Timer.get("check commands", profiler);
	        	loadSecurityCommandsAccesses(curTkn, user, multiContext, 
	        								contextsForCommandsCheck, commandList, file);
	        } finally {
	        	commandsTimer.stop();
	        }
			
        	String mask = null;
    		// Get applicable mask
			if ("true".equalsIgnoreCase(getContextualProperty(strCtxFlags, "loadMask", "true"))) {
				final Timer maskTimer = Timer.get("check mask", profiler);
	        	mask = computeMaskName(curTkn);
	        	PLMUtil.writeString(file, "$|mask|" + mask);
				maskTimer.stop();
			}

			if ("true".equalsIgnoreCase(getContextualProperty(strCtxFlags, "requireClientLicenses", "true"))) {
				final Timer licFlag = Timer.get("get licenses", profiler);
				
			    // Client licenses are joined with commas, e.g. {"A","B"} gives "A,B"; no array is
			    // returned as an empty list line.
			    final String[] clientLic = LicenseUtil.getLicenses(_hContext, true);
			    final StringBuilder licList = new StringBuilder();
			    for (int i = 0; i < clientLic.length; i++) {
			    	if (i > 0) { licList.append(","); }
			    	licList.append(clientLic[i]);
			    }
				if (isTraceOn()) { debug("Licenses: " + clientLic.length + ", list={" + licList.toString() + "}"); }
				file.comment("### licenses");
			    PLMUtil.writeString(file, "$|lic_list|" + licList.toString());
				licFlag.stop();
			}

			final Timer mcsLicensesTimer = Timer.get("mcs licenses", profiler);
			/** MCS LICENSES **/
		    String[] mcsLic = LicenseUtil.getLicenses(_hContext, false);
		    final StringBuilder serverLicList = new StringBuilder();
		    int iNbLics = 0;
		    // iNbLics counts entries already in the list so that every later entry gets a comma in
		    // front.
		    for (iNbLics = 0; iNbLics < mcsLic.length; iNbLics++) {
		    	if (iNbLics > 0) { serverLicList.append(","); }
		    	serverLicList.append(mcsLic[iNbLics]);
		    }
		    // Casual licenses
			final Map casuals = LicenseUtil.getCasualLicenses(_hContext, false);
			final String[] keys = (String[]) casuals.keySet().toArray(new String[0]);
			// Casual licenses are appended as name+value; for example server licenses {A,B} and
			// casual {C:2} give "A,B,C+2".
			for (int i=0; i<keys.length; i++) {
				if (iNbLics > 0) { serverLicList.append(","); }
				serverLicList.append(keys[i]); iNbLics++;
				serverLicList.append("+");
				serverLicList.append(casuals.get(keys[i]));
			} /* FOR */
			final String strCasualPrdt = getContextualProperty(strCtxFlags, "onlineInstanceLicenses", "unknown");
			// "false" turns online instance products off, "true" turns them on and also appends
			// the product name, and any other value, including the default "unknown", turns them
			// on without the product name.
			final boolean testOnOff = !"false".equalsIgnoreCase(strCasualPrdt);
			final boolean testCasualHour = "true".equalsIgnoreCase(strCasualPrdt);
			// Online instance products
			if(testOnOff){
				debug("INFO: Retrieve MCS online instance products");
				String[] onlineProducts;
				try {
					// Each returned line is parsed for two bracketed fields and a value after '=';
					// a line without the marker or without both bracket pairs adds nothing.
					onlineProducts = MQL.execListWithParams(_hContext, "print person $1 select $2", curUser, "onlineinstance.casualhour.product");
					if ((onlineProducts != null) && (onlineProducts.length > 0)) {
						// parse
			            int pos;
			        	String line;
						for (int i = 0; i < onlineProducts.length; i++) {
							line = onlineProducts[i];
							if (line.indexOf("onlineinstance") >= 0) {
								int pos2 = line.indexOf('[');
								int pos2b = line.indexOf(']');
								if ((pos2 >= 0) && pos2b >= 0) {
									// Get product name
									final String productName = line.substring(pos2 + 1, pos2b);
									// Get licenseType
									pos2 = line.indexOf('[', pos2b + 1);
									// The second bracket pair is searched after the first closing
									// bracket: for "x.onlineinstance[P].y[Q] = 7" the product is
									// P, the license type is Q, and substring(pos + 2) skips "= "
									// to give "7".
									pos2b = line.indexOf(']', pos2b + 1);
									if (pos2 >= 0 && pos2b >= 0) {
										final String productLicenseType = line.substring(pos2 + 1, pos2b);
										// Get Value
										pos = line.indexOf('=', pos2b + 1);
										if (pos >= 0) {
											final String productLicenseCpt = line.substring(pos + 2);
											if (iNbLics > 0) { serverLicList.append(","); }
											// Appended as value+type, or value+type+product when
											// casual hours are requested, e.g. "7+Q" or "7+Q+P".
											serverLicList.append(productLicenseCpt);
											serverLicList.append("+");
											serverLicList.append(productLicenseType);
											if (testCasualHour) {
												serverLicList.append("+");
												serverLicList.append(productName);
											}
										}
									}
								}
							}
							// Counted for every returned line, matched or not, so a comma is added
							// before later entries once any line has been seen.
							iNbLics++;
						}
					}
				} catch (Exception e) {
					_trace.error("Failed to parse online instance products result", e);
				}
			}
			if (isTraceOn()) { debug("Server Licenses: list={" + serverLicList.toString() + "}"); }
			file.comment("### server licenses");
			PLMUtil.writeString(file, "$|{lic.@lic_mcs}|" + serverLicList.toString());
			mcsLicensesTimer.stop();

			final Timer authorizedLicensesTimer = Timer.get("mcs licenses authorized", profiler);
		    /***
		     * Secure Public Offers with authorized products
		     */
		    final StringBuilder securedList = new StringBuilder();
		    int iNbAuthLics = 0;
		    final CryptService cs = new CryptService();
			String encrypted;
			try {
				final Timer authorizedProductsTimer = Timer.get("getAuthorizedProducts", authorizedLicensesTimer);
			    boolean internalDS = false;
		    	// Get the list of authorized products from server session
		    	String[] authorizedProducts = LicenseUtil.getAuthorizedProducts(_hContext, true);
				authorizedProductsTimer.stop();
				iNbAuthLics = (authorizedProducts == null) ? 0 : authorizedProducts.length;
			    if (isTraceOn(3)) { debug("Authorized Server Licenses: " + iNbAuthLics); }
			    // Check if InternalDS
			    for (int i = 0; i < authorizedProducts.length; i++) {
			    	final String name = authorizedProducts[i];
			    	if (isTraceOn(3)) { debug("Authorized Server License #" + i + ": " + name); }
			    	if (name.equals("InternalDS")) {
			    		internalDS = true;
			    		break;
			    	}
			    }
			    if (internalDS) {
				    final Timer serverProductsTimer = Timer.get("all server products (internalDS)", authorizedLicensesTimer);
			    	// grant all
				    debug("INFO: Server License (InternalDS) - Retrieve all webclient products");
				    authorizedProducts =
				    		MQL.execListWithParams(_hContext, "list product $1 where $2", "*", "webclient");
				    serverProductsTimer.stop();
			    }
			    iNbAuthLics = (authorizedProducts == null) ? 0 : authorizedProducts.length;
			    if (isTraceOn(3) && internalDS) { debug("Authorized Server Licenses (all): " + iNbAuthLics); }
			    // Build product license list from authorized products
			    for (int i = 0; i < iNbAuthLics; i++) {
			    	final String name = authorizedProducts[i];
			    	if (isTraceOn(3) && internalDS) { debug("Server License #" + i + " [" + name + "]"); }
			    	if (securedList.length() > 0) { securedList.append(","); }
			    	securedList.append(authorizedProducts[i]);
			    } /* Next product */

			    // Crypt authorized product license list
				final Timer svcList = Timer.get("server license list stream", authorizedLicensesTimer);
			    // The key is derived from the token's string form, so the client needs the same
			    // token to decrypt the list.
			    final CryptKey commonKey = cs.getSecretKeySpec(curTkn.toString().getBytes());
			    encrypted = cs.encrypt(securedList.toString().getBytes(), commonKey);
				PLMUtil.writeString(file, "$|{lic.#@lic_servers}|" + encrypted);
				svcList.stop();
		    } catch (Exception ex) {
		    	if (!(ex instanceof UnsupportedOperationException)) {
		    		ex.printStackTrace();
		    	}
		    	// Fall back to the clear list
		    	encrypted = securedList.toString();
				PLMUtil.writeString(file, "$|{lic.#@lic_servers}|" + encrypted);
		    }
		    if (isTraceOn(2)) {
			    debug("Server Authorized Licenses: " + iNbAuthLics + ", list={" + securedList.toString() + "}");
			    if (isTraceOn(3)) {
			    	debug("Server Authorized Licenses: raw=" + encrypted);
			    }
		    }
			authorizedLicensesTimer.stop();
			
			/**
			 * FINAL CALL to SolutionServices.login()
			 */
			final Timer solutionServices = Timer.get("load solutions", profiler);
			file.comment("### SolutionServices.login");
			// The timer is handed to the stream so that time spent writing solution resources is
			// counted under "load solutions".
			file.setTimer(solutionServices);
			try {
	        	// Runs last, with the mask computed above (null when skipped); its failures are
	        	// only logged, so the login still completes.
	        	hSolutionServices.login(_hContext, mask, cs, file);
	        } catch (Exception ex) {
				debug("", ex);
	        } finally {
				solutionServices.stop();
	        }

			// GLOBAL SUMMARY TIMER
			if (isTraceOn()) {
				profiler.stop();
				new Timer.Logger(_trace).debug(profiler);
				traceOut();
			}
		} catch (Throwable ex) {
			// Any failure after streaming has started is written to the client as an $|err| line
			// and rethrown only after the end marker.
			failure = ex;
			if (isTraceOn()) { debug("loadSecurityEnv", ex); traceOut(); }

			try {
				PLMUtil.writeString(file, "$|err|" + ex.getMessage());
			} catch (IOException nok) {}
		}

		/** FINAL TERMINATOR */
		try {
			// A 0 byte terminates the login block; the client expects it even after an error.
			file.write(0);
			file.close();
		} catch (Exception ex) {
			printException("FATAL ERROR: Could not write END-BLOCK in the stream to be sent to the client", ex);
			// A failure to write the end marker is raised only when there is no earlier failure,
			// so the first cause is the one reported.
			if (failure == null) {
				throw new SecurityException("Login: could not send final login stream marker", ex);
			}
		}

    	if (failure != null) {
			throw buildSidlException("SEVERE ERROR",
					"CATPLMx_loadSecurityEnv_Interruption",
					(String[]) null,
					failure);
    	}
    }



	/**
	 * Switching is allowed only to a context the user is assigned to and only within the current
	 * solution; the client receives a 1, the new token and the updated sections, then a 0.
	 */
	public void switchContext(String strTargetCtx, final CATISidlOutputStream resp)
	throws Exception {
		
		long startTime = 0L;
		long lastTime = 0L;
		long queryCtxDuration = -1L;
		long addCtxDuration = -1L;

        if (isTraceOn()) {
        	traceIn("switchContext(" + strTargetCtx + ")" );
        	startTime = System.currentTimeMillis();
        }

 		PLMSecurityLoginFileOutputStream file = null;
        try {
		    if (_hContext == null) {
                throw new IllegalStateException("session has NO main context");
            }
		    if (resp == null) {
		    	throw new IllegalArgumentException("output stream is null");
		    }
		    if ((strTargetCtx == null) || strTargetCtx.isEmpty()) {
		    	throw new IllegalArgumentException("missing security context parameter");
		    }

		    // ROLE
		    final String strPrivilegedRole = PLMUtil.M1RoleToContext(strTargetCtx);

		    // Check user
		    final String userId = _hContext.getUser();
		    if ((userId == null) || userId.isEmpty()) {
	            throw new IllegalArgumentException("main context has NO user");
		    }
			final StringList assigned = new PLMPosPerson(_hContext, userId).getSecurityContextIds();
			boolean contextMatched = false;
			for (Iterator<?> ctxNamIt = assigned.iterator(); ctxNamIt.hasNext() && !contextMatched; ) {
			    final String curCtx = (String)ctxNamIt.next();
			    if ((curCtx != null) && curCtx.equals(strPrivilegedRole)) {
			        contextMatched = true;
			    }
			}
			if (!contextMatched) {
				// {user, role} mismatch
				debug("ERROR: User [" + userId + "] is not assigned to [" + strPrivilegedRole + "] context");
				// An unassigned context is refused before anything is written or changed on the
				// session.
				throw buildSidlException("SEVERE ERROR",
						"CATPLMx_switchContext_UserNotAssignedToContext",
						new String[] { strPrivilegedRole },
						(String[])null);
			}
			if (isTraceOn()) {
				lastTime = System.currentTimeMillis();
			}
	        SolutionServices hSolutionServices = null;
	        
	        // A service lookup failure is printed and ignored; getSolutionAndFamily then returns
	        // empty names for both tokens, which still compare as the same solution.
	        try {
	        	hSolutionServices = SolutionServices.getService(_hContext);
			} catch (Exception e) {
				e.printStackTrace();
	        }
			// Check current and targeted Solution
			final PLMSecurityToken curTkn = new PLMSecurityToken(_hContext);
			final String prevSol = getSolutionAndFamily(curTkn, hSolutionServices).getSolutionName();

			final PLMSecurityToken tgtTkn = new PLMSecurityToken(_hContext.getUser(), strTargetCtx, null);
			final SolutionAndFamily tgtSf = getSolutionAndFamily(tgtTkn, hSolutionServices);
			final String tgtSol = tgtSf.getSolutionName();

			// Switching across solutions is refused, with both solution names given as diagnostic
			// parameters.
			final boolean sameSolution = tgtSol.equals(prevSol);
			debug("Comparing previous (" + prevSol + ") to targeted (" + tgtSol + ") solution : " + sameSolution);
			if (!sameSolution) {
				throw buildSidlException("SEVERE ERROR",
						"CATPLMx_switchContext_NotSameSolution",
						new String[] { strPrivilegedRole },
						new String[] { tgtSol, prevSol });
			}
			// Compute both masks
			final String prevMask = computeMaskName(curTkn);
			final String tgtMask = computeMaskName(tgtTkn);
			
			// Apply context on user session
			_hContext.resetRole(PLMUtil.ContextToM1Role(strTargetCtx));

			final PLMSecurityToken tkn = new PLMSecurityToken(_hContext);
			file = new PLMSecurityLoginFileOutputStream(new LoginOutputStream(resp), _hContext);
			final String strToken = tkn.toString();
			file.comment("### security token");
			// The leading 1 tells the client that a token follows.
			file.writeInt(1);
			file.writeString(strToken);
			file.comment("### login parameters");
			final String strCurrentSolutionName = loadSecurityEnvCtxInfos(tkn, tgtSf, file);
			file.comment("### security contexts");
			final boolean multiContext = hasMultiContextSecurityCommands();
			final PLMPosPerson user = new PLMPosPerson(_hContext, userId);
			Vector<PLMPosContext> contextsForCommandsCheck = new Vector<PLMPosContext>();
			loadSecurityEnvPersonContextsForCommandsAccess(
					user,
					multiContext,
					strCurrentSolutionName,
					hSolutionServices,
					/*out*/contextsForCommandsCheck,
					file);
			if (isTraceOn()) {
				final long now = System.currentTimeMillis();
				queryCtxDuration = now - lastTime;
				lastTime = now;
			}
			file.comment("### commands");
			Vector commandList = new Vector();
			initGrantedCommandList(_hContext, commandList);
			loadSecurityCommandsAccesses(tkn, user, multiContext,
					contextsForCommandsCheck, commandList, file);
			if (isTraceOn()) {
				addCtxDuration = System.currentTimeMillis() - lastTime;
			}
			// The mask line and the solution switch are sent only when the mask actually changes;
			// solution failures are only logged.
			if (!prevMask.equals(tgtMask)) {
				PLMUtil.writeString(file, "$|mask|" + tgtMask);
				file.comment("### mask");
				try {
					hSolutionServices.switchContext(_hContext, tgtMask, null, file);
				} catch (Exception ex) {
					debug("", ex);
				}
			}

			// flag OK
			file.writeInt(0);
        	debug("=> SUCCEEDED");
        } catch (Exception e) {
        	debug("=> FAILED", e);
        	if (resp != null) {
        		try {
					// On failure a lone 0 is written straight to resp, outside the wrapper, so the
					// client still receives a status value.
					resp.writeInt(0);
	       		} catch (IOException eb) {
					System.out.println("SEVERE: could not send status code interface response " +
							"- Reason: " + eb);
					eb.printStackTrace(System.out);
				}
        	}
        	e.printStackTrace(System.out); // tell server log before rethrowing exception
        	throw e;
        } finally {
            if (isTraceOn()) {
    			if (file != null) {
    				file.close();
    			}
                long endTime = System.currentTimeMillis();
               	debug("switchContext in " + new Long(endTime-startTime).toString() + " ms");
            	if (queryCtxDuration >= 0) {
            		debug(" | query commands: " + new Long(queryCtxDuration).toString() + " ms");
    	        }
            	if (addCtxDuration >= 0) {
            		debug(" | check commands: " + new Long(addCtxDuration).toString() + " ms");
    	        }
            }
        	traceOut();
        }
    }

	private String computeMaskName(final PLMSecurityToken hToken) {
		// "DEFAULT" is returned when no mask profiles are found or none is granted.
		String maskCommandName = "DEFAULT";
	    Vector retrievedMasks = new Vector();
	    
	    final String userId = hToken.getUserId();

	    final String projectId = hToken.getProjectId();
	    final String roleId = hToken.getRoleId();
	    final String organizationId = hToken.getOrganizationId();
	    final String securityContext = PLMUtil.ContextToM1Role(hToken.getSecurityContextId());
		// Get the generic list of all masks from the server
		try {
			final MaskInitServices hMaskInitServices = MaskInitServices.getService(_hContext);
			// Failure to list mask profiles is logged and leaves the list empty, which falls
			// through to "DEFAULT".
			hMaskInitServices.getMaskProfiles(_hContext, retrievedMasks);
	    } catch (Exception e) {
			debug("", e);
	    }
	    if (retrievedMasks.size() > 0) {
		    // Best grant level found so far (1 = user, ..., 5 = organization, 6 = none)
		    int maskLevel = 6;
		    final Vector grantedMasks = new Vector();
	        for (Iterator maskIter = retrievedMasks.iterator(); maskIter.hasNext(); ) {
	    		final String aMaskName = (String)maskIter.next();
	        	try {
		    		final PLMSecurityCommand maskCommand = new PLMSecurityCommand(_hContext, "mask::" + aMaskName);
					final String gotCommandName = maskCommand.getCommandName();

					if (isTraceOn()) { debug("--- granted mask(" + maskLevel + ") [" + gotCommandName + "]"); }

					boolean gotAccess = false;
					// The user check runs for every mask; a grantee level is tried only while it
					// is not worse than the best level found so far. For example, mask A granted
					// through the role gives level 3 [A], mask B granted only through the project
					// is skipped, mask C through the role gives [A,C], and mask D through the user
					// clears the list to [D] at level 1.
					gotAccess = checkMaskAccess(maskLevel, 1, maskCommand, gotCommandName, userId, grantedMasks);
					if (gotAccess) { maskLevel = 1; }
					
					if (!gotAccess && (maskLevel >= 2)) {
						gotAccess = checkMaskAccess(maskLevel, 2, maskCommand, gotCommandName, securityContext, grantedMasks);
						if (gotAccess) { maskLevel = 2; }
					}
					if (!gotAccess && (maskLevel >= 3)) {
						gotAccess = checkMaskAccess(maskLevel, 3, maskCommand, gotCommandName, roleId, grantedMasks);
						if (gotAccess) { maskLevel = 3; }
					}
					if (!gotAccess && (maskLevel >= 4)) {
						gotAccess = checkMaskAccess(maskLevel, 4, maskCommand, gotCommandName, projectId, grantedMasks);
						if (gotAccess) { maskLevel = 4; }
					}
					if (!gotAccess && (maskLevel >= 5)) {
						gotAccess= checkMaskAccess(maskLevel, 5, maskCommand, gotCommandName, organizationId, grantedMasks);
						if (gotAccess) { maskLevel = 5; }
					}
				} catch (Exception ex) {
					// An invalid mask is skipped with a warning and does not stop the scan.
					debug("WARNING: mask [" + aMaskName + "] is invalid", ex);
				}

			} /* Next mask */

	        final int nbMasks = grantedMasks.size();
	        if (nbMasks > 1) {
		    	System.out.println("WARNING: more than one mask on best-so-far level (" + maskLevel + ") = " + nbMasks);
		    }
		    if (nbMasks >= 1) {
		        // Among several masks on the best level, the first one found in profile order
		        // wins.
		        maskCommandName = (String)grantedMasks.get(0);
		    }
	    }
		
		return maskCommandName;
	}



    /**
     * Applies the security context (and location, if active) of the given
     * Security Token to the current M1 context.
     * @param  securityToken The Security Token string
     * @return the parsed PLMSecurityToken
     * @exception SecurityException
     * @exception IllegalArgumentException
     */
    public PLMSecurityToken setSecurityToken(final String securityToken)
    throws SecurityException, IllegalArgumentException {

        final StringBuffer dbg = new StringBuffer("setSecurityToken(").append(securityToken).append(")" );

        debug(dbg.toString()); // Not traceIn
        PLMSecurityToken tkn = null;
        try {
        	// The token string is parsed here; malformed input surfaces as the
        	// IllegalArgumentException that is rethrown below.
        	tkn = new PLMSecurityToken(securityToken);

    		setSecurityContextToM1Context(tkn.getSecurityContextId());
    		// The location is applied only when the feature is active and the token carries one.
    		if (PLMSecurityLocationManager.isActive()) {
				final String locNam = tkn.getLocation();
				if (locNam != null) {
					setSecurityLocationToM1Context(locNam);
				}
    		}

        } catch (MatrixException ex) {
        	// MatrixExceptions become SecurityException, while IllegalArgumentException is
        	// rethrown unchanged after logging.
        	debug(dbg.append(": raised exception: ").append(ex.getMessage()).toString());
        	throw new SecurityException(ex.getMessage(), ex);
        } catch (IllegalArgumentException iae) {
        	debug(dbg.append(": raised IllegalArgumentException: ").append(iae.getMessage()).toString());
        	throw iae;
        }
        return tkn;
    } /* setSecurityToken() */


    /**
     * Get the raw M1 Context.
     * A preliminary login is however necessary.
     *<br>
     * @return Context M1 context
     * @exception SecurityException
     */
    public Context getM1Context() throws SecurityException {
    	// Requires a successful connect; a context adopted while not connected also fails here,
    	// because _bValid is false.
    	if ((_hContext == null) || (_bValid == false)) {
	        throw new SecurityException("no valid context, as no login() was done before");
        }
		return _hContext;
	}


    /**
     * Get the current user ID.
     * @return A user ID
     * @exception SecurityException
     */
    public String getCurrentUserId() throws SecurityException {
    	if ((_hContext == null) || (_bValid == false)) {
	        throw new SecurityException("no valid context, as no login() was done before");
        }
		return _hContext.getUser();
	}


    /**
     * Logout method
     * Used for internal disconnection of the underlying MX session
     * @exception SecurityException
     */
	public void disconnect() throws SecurityException {
    	// Cleared first, so the manager is marked logged out even when shutdown fails.
    	_bValid = false;
    	if (_hContext != null) {
			try {
				_hContext.shutdown();        
				// the clear of context is to force Matrix DataBaseService
				// to clean-up the Context
				_hContext.setUser("");
				_hContext.setPassword("");
				_hContext.setSessionId("");
			} catch (MatrixException e) {
				throw new SecurityException(e.getLocalizedMessage(), e);
			}
        } else {
	        // Calling it before any connect is an error rather than a silent no-op.
	        throw new SecurityException("logout() failed, as no login() was done before");
        }
    } /* disconnect() */


	/*** SPECIALIZED METHODS ***/

	/**
     * Get a Person business attributes from its VPLM security user name.
     * @param strUser A valid VPLM user name (i.e. identical to the Person's business name)
     * @return The PLMPosPerson object containing business attributes
     * @exception MatrixException
     */
    public PLMPosPerson getPerson(String strUser) throws MatrixException {
		// Builds a new Person object from the session on each call, without caching.
		return new PLMPosPerson(_hContext, strUser);
	}

    /**
     * Query persons matching a pattern.
     * @param strUserPattern The VPLM user pattern (wildcards allowed)
     * @return A Vector containing the PLMPosPerson objects found
     * @exception MatrixException
     */
	public Vector queryPerson(String strUserPattern) throws MatrixException {
        Vector possibleUsers = new Vector();
        
        try {
			// An IllegalArgumentException from the query is swallowed, so a bad pattern returns
			// the vector as filled so far, often empty.
			PLMPosPerson.query(_hContext, strUserPattern, possibleUsers);
		} catch (IllegalArgumentException e) {
		}
	    if (isTraceOn()) {
			debug("queryPerson [" + strUserPattern + "] = " + possibleUsers.size() + "element(s)");
			for (Iterator persnIt = possibleUsers.iterator(); persnIt.hasNext(); ) {
				PLMPosPerson curPerson = (PLMPosPerson)persnIt.next();
				debug(" | " + curPerson.getId());
			}
	    }
        return possibleUsers;
	} /* queryPerson() */


    /**
     * Query security contexts matching a pattern.
     * @param strCtxPattern The VPLM context pattern (wildcards allowed)
     * @return A Vector containing the PLMPosContext objects found
     * @exception MatrixException
     */
	public Vector queryContext(String strCtxPattern) throws MatrixException {
        Vector possibleContexts = new Vector();
        
        try {
        	// Same handling as queryPerson: a rejected pattern returns the vector as filled so
        	// far.
        	PLMPosContext.query(_hContext, strCtxPattern, possibleContexts);
		} catch (IllegalArgumentException e) {
		}
	    if (isTraceOn()) {
			debug("queryContext [" + strCtxPattern + "] = " + possibleContexts.size() + "element(s)");
			for (Iterator ptxIt = possibleContexts.iterator(); ptxIt.hasNext(); ) {
				PLMPosContext curContext = (PLMPosContext)ptxIt.next();
				debug(" | " + curContext.getId());
			}
	    }
        return possibleContexts;
	} /* queryContext() */



    /**********************************************************************************
	 * Framework utilities
	 **********************************************************************************/
    /**
     * Initialize the connected Context (policy chooser, install configuration)
     * @param context The current main context
     * @throws Exception
     */
    private void initSecurity(Context context) throws Exception {

        // Callers pass _hContext itself, so the user check and the initializers run on the same
        // session.
        initPrivilegedUser(_hContext);
        // An anonymous session (empty user) skips policy and install configuration setup.
        if (0 < _hContext.getUser().length()) {

    		// Policy and install configuration are read under a privileged push; finally pops it
    		// even when initialization throws.
    		pushUserAgentContext();
        	try {
                PLMPolicyChooser.initialize(context);
            
                InstallConfigManager isconfig = new InstallConfigManager();
                // Install configuration failures are ignored, so a missing configuration does not
                // block login.
                try { isconfig.getInstallConfig(context); } catch(Exception ignoreEx) { }
        	} finally {
	            popUserAgentContext();
        	}

        } else {
			if (_trace.isTracing(1)) {
				_trace.traceText("Warning: Initialization partially skipped (anonymous user)");
			}
		}
    } /* initSecurity() */


	/**********************************************************************************
	 * Connection management
	 **********************************************************************************/
    private void init(final String strNewUrl) {
        // Resets the manager to its not-connected state; every constructor goes through here.
        _gsUrl = strNewUrl;
        _bValid = false;
        _hContext = null;
    }

    /**
     * Set the M1 context to the derived Role (with prefix "ctx::") if it exists,
     * otherwise to the given value
     * @param strSecurityContext The security context corresponding to a M1 role
     * @exception MatrixException
     */
	private void setSecurityContextToM1Context(String strSecurityContext) throws MatrixException {
		
		if (_trace.isTracing(2)) { traceIn("setSecurityContextToM1Context(" + strSecurityContext + ")"); }

		// We will try to connect with the derived Role first
		String role = "ctx::" + strSecurityContext;
		try {
			new Role(role).open(_hContext); // exception if M1 Role does not exist
		} catch (MatrixException me) {
			role = strSecurityContext;
		}
		try {
			// resetRole failures are logged and rethrown, and the session keeps whatever role it
			// had before.
			_hContext.resetRole(role);
		} catch (MatrixException e) {
			_trace.traceText("EXCEPTION: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			if (_trace.isTracing(2)) {
				_trace.traceText("-> M1 context = " + role + ", user = " + _hContext.getUser());
				traceOut();
			}
		}
	} /* setSecurityContextToM1Context() */


	private void setSecurityLocationToM1Context(String strLocation) throws MatrixException {

        if (_trace.isTracing(2)) { debug("setSecurityLocationToM1Context(" + strLocation + ")"); }

        // A null or empty name leaves the session's location unchanged.
        if (strLocation != null) {
        	if (strLocation.length() > 0) {
        		final PLMSecurityLocation location  = new PLMSecurityLocation(strLocation);
        		if (location != null) {
                    final PLMSecurityLocationManager hHandler = PLMSecurityLocationManager.getManager();
                    PLMSecurityLocationList locations = hHandler.getLocations(_hContext);
                    final PLMSecurityLocation validLocation = locations.getLocation(strLocation);
                    // The name must appear in the manager's location list; its custom data is
                    // stored under "login_location" in the session.
                    if ((locations == null) || (validLocation == null)) {
                    	throw new IllegalArgumentException("Location '" + strLocation + "' does not exist");
                    }
                   	_hContext.setCustomData("login_location", validLocation.getCustomData());
        		}
        	}
        }
    } /* setSecurityLocationToM1Context() */

	/**
	 * Prints details of a secure login exception
	 * @param e The exception
	 * @param paramType The kind of exception params to be printed
	 */
	private void printExceptionParams(final PLMSecurityLoginException e, final int paramType) {
		// Facility 2 holds request parameters and 4 diagnostic ones; parameters are numbered from
		// 1.
		final int nbParams = e.getNbParam(paramType);
		if (nbParams > 0) {
			System.out.println((paramType == 2) ? 
					"Request parameters:" :
					((paramType == 4) ?
							"Diagnostic parameters:" : "Parameters(" + paramType + "):"
		   			));
			for (int p = 1; p <= nbParams; p++) {
				final String sidlParam = e.getMessageParam(paramType, p);
				System.out.println(" #" + p + ": " + sidlParam);
			}
		}
	}
		
	private void printException(String title, final Throwable e) {
		System.out.println(_gsStrongExceptionLine);
		System.out.println(title);
		System.out.println(_gsWeakExceptionLine);
		// Only login exceptions carry parameters, printed request first and diagnostic second.
		if ((e != null) && (e instanceof PLMSecurityLoginException)) {
			final PLMSecurityLoginException secEx = (PLMSecurityLoginException)e;
			// Print secEx parameters (request, then diagnostic)
			printExceptionParams(secEx, 2);
			printExceptionParams(secEx, 4);
		}
		System.out.println("Exception:");
		e.printStackTrace(System.out);
		System.out.println(_gsStrongExceptionLine);
	}

	private PLMSecurityLoginException buildSidlException(
			final String severity,
			final String errorId,
			final String[] usrParams,
			final Throwable cause) {

		// All messages use the "CATPLMxProviderLoginMsg" catalogue; when there is a cause, its
		// class name and message become two diagnostic parameters.
		final PLMSecurityLoginException ex = (cause != null) ?
				new PLMSecurityLoginException(cause, "CATPLMxProviderLoginMsg", errorId)
			:
				new PLMSecurityLoginException("CATPLMxProviderLoginMsg", errorId);
		// Parameter counts are set before the values are filled in, for each facility.
		if (usrParams != null) {
			ex.setNbParam(2, usrParams.length);
		}
		if (cause != null) {
			// As soon as an exception is caught, we add its class and message as diagnostic parameters
			ex.setNbParam(4, 2);
		}
		if (usrParams != null) {
			setErrorParameters(ex, 2, usrParams);
		}
		if (cause != null) {
			setErrorParameters(ex, 4, new String[] {
				cause.getClass().getName(),
				cause.getMessage()
			});
		}
		// The exception is printed here and returned for the caller to throw.
		printException(severity + ": " + errorId, ex);
		return ex;
	}


	private PLMSecurityLoginException buildSidlException(
			final String severity,
			final String errorId,
			final String[] usrParams,
			final String[] dgnParams) {

		// Variant without a cause, whose diagnostic parameters are given explicitly, e.g. target
		// and previous solution names in switchContext.
		final PLMSecurityLoginException ex = new PLMSecurityLoginException("CATPLMxProviderLoginMsg", errorId);
		if (usrParams != null) {
			ex.setNbParam(2, usrParams.length);
		}
		if (dgnParams != null) {
			ex.setNbParam(4, dgnParams.length);
		}
		if (usrParams != null) {
			setErrorParameters(ex, 2, usrParams);
		}
		if (dgnParams != null) {
			setErrorParameters(ex, 4, dgnParams);
		}
		printException(severity + ": " + errorId, ex);
		return ex;
	}

	private void setErrorParameters(final CATSidlException e, final int facility, final String[] msgParams) {
		for (int i = 0; i < msgParams.length; i++) {
			// Array index i maps to parameter number i + 1.
			e.setMessageParam(facility, i + 1, msgParams[i]); // parameter indices start from 1
		}
	}



	private boolean checkMaskAccess(int maskLevel,
			                    int uiTempLevel,
                                final PLMSecurityCommand aMaskComm,
                                final String aMaskName,
                                final String aGrant,
                                final Vector vecMasks) {
		// A grant on a better level (smaller number) clears masks from worse levels; a grant on
		// the same level is appended.
		boolean bRes = aMaskComm.hasAccess(aGrant);
		if (bRes) {
			// A better level drops the masks found on worse levels
			if (uiTempLevel < maskLevel) { vecMasks.clear(); }
			vecMasks.add(aMaskName);
			if (isTraceOn()) {
			    debug("    | granted(" + uiTempLevel + ") to: " + aGrant);
			}
		}
		return bRes;
	}


	/**
	 * Check whether a given user can have access to the specified business object
	 * in the given context with the integer access mask
	 * @param userName (no sec. context implies that we have to perform query user)
	 * @param context security context
	 * @param type business object type
	 * @param name business object name
	 * @param rev business object revision
	 * @param accessMask Any mask combination that can be computed with '|' operator
	 * @return true if access granted, or false if user has no access
	 * @exception IllegalArgumentException / MatrixException 
	 */
	public boolean checkAccess(	final String userName, final String context,
								final String type, final String name, final String rev,
								short accessMask)
	throws IllegalArgumentException, MatrixException {
		
		if (isTraceOn()) {
			traceIn("checkAccess(" + userName + ", " + context + ", {" +
					type + ", " + name + ", " + rev + "}, " + accessMask + ")");
		}

		boolean bRes = false;
		boolean pushedContext = false;
		if (_trace.isTracing(1)) {
			_trace.traceText("User in: " + _hContext.getUser());
			_trace.traceText("Security context in: " + _hContext.getRole());
		}
		// Only administrators may check access on behalf of others; anyone else gets a
		// MatrixException.
		if (checkAdminAccess()) {
	    	// Impersonation happens when another user or another security context is requested;
	    	// empty strings mean the current session values.
	    	final boolean impersonate = (0 < userName.length() && !userName.equals(_hContext.getUser()) ||
	    						0 < context.length() && !("ctx::" + context).equals(_hContext.getRole()));
	    	if (impersonate) {
				// The privileged push comes first, then the target user is pushed; on failure the
				// privileged push is undone before rethrowing.
				pushUserAgentContext();
	    		try {
					ContextUtil.pushContext(_hContext, userName, "", "");
					pushedContext = true;
				} catch (MatrixException e) {
					popUserAgentContext();
					traceOut("Error: Couldn't push user context", e);
					throw e;
				}
	    	}
			try {
				// Check input arguments
				if (0 < context.length() && !PLMUtil.ContextToM1Role(context).equals(_hContext.getRole())) {
					final PLMPosPerson hPosPerson = new PLMPosPerson(_hContext, userName);
					final StringList assigned = hPosPerson.getSecurityContextIds();
					boolean ctxFound = false;
					for (Iterator<?> ctxNamIt = assigned.iterator(); ctxNamIt.hasNext() && !ctxFound; ) {
	            		final String curCtx = (String)ctxNamIt.next();
						if ((curCtx != null) && curCtx.equals(context)) {
							setSecurityContextToM1Context(context);
							ctxFound = true;
						}
					}
					if (!ctxFound) {
						traceOut("Error: User [" + userName + "] is not assigned to [" + context + "] context");
						throw new MatrixException("User [" + userName + "] is not assigned to [" + context + "] context");
					}
				} else if (0 < userName.length() && context.length() == 0) {
					traceOut("Error: No security context argument provided");
					throw new IllegalArgumentException("No security context argument provided");
				}
				// Check access mask
				final BusinessObject bo = new BusinessObject(type, name, rev, "");
				bRes = bo.checkAccess(_hContext, accessMask);
			} finally {
				// Pops run in reverse order of the pushes: the user context first, then the
				// privileged one.
				if (pushedContext) {
					ContextUtil.popContext(_hContext);
					popUserAgentContext();
				}
				if (_trace.isTracing(1)) {
					_trace.traceText("User out: " + _hContext.getUser());
				}
			}
			traceOut(Boolean.valueOf(bRes).toString());
		} else {
			final String err = "User [" + _hContext.getUser() + "] doesn't have administration access";
			traceOut("Error: " + err);
			throw new MatrixException(err);
		}
		return bRes;
	}


	/**
	 * Check whether a given user can have access to the specified business object
	 * in the given context, for several access masks
	 * @param userName (no sec. context implies that we have to perform query user)
	 * @param context security context
	 * @param type business object type
	 * @param name business object name
	 * @param rev business object revision
	 * @param accessMask Any mask combinations stored in an array
	 * @return an array of results
	 * @exception IllegalArgumentException / MatrixException 
	 */
	public boolean[] checkAccess(final String userName, final String context,
							final String type, final String name, final String rev,
							short[] accessMask)
	throws IllegalArgumentException, MatrixException {
		
		if (isTraceOn()) {
			traceIn("checkAccess(" + userName + ", " + context + ", {" +
					type + ", " + name + ", " + rev + "}, " + accessMask + ")");
		}

		boolean[] bRes = null;
		// Unlike the single-mask variant, null arguments are rejected up front.
		if ((userName == null) || (context == null) ||
			(type     == null) || (name    == null) ||
			(rev      == null) || (accessMask == null)) {
			final IllegalArgumentException err = new IllegalArgumentException("At least one argument is null");
			traceOut("", err);
			throw err;
		}

		// Initialize the result array
		bRes = new boolean[accessMask.length];
		
		boolean pushedContext = false;
		boolean isCorrectObject = false;
		if (_trace.isTracing(1)) {
			_trace.traceText("User in: " + _hContext.getUser());
			_trace.traceText("Security context in: " + _hContext.getRole());
		}
		if (checkAdminAccess()) {
	    	final boolean impersonate = (0 < userName.length() && !userName.equals(_hContext.getUser()) ||
	    						0 < context.length() && !("ctx::" + context).equals(_hContext.getRole()));
	    	if (impersonate) {
				pushUserAgentContext();
	    		try {
					// Check that the object exists
					isCorrectObject = (0 < MqlUtil.mqlCommand(_hContext,
							"temp query businessobject $1 $2 $3 select $4",
							new String[] { type, name, rev, "name" }).length());
					ContextUtil.pushContext(_hContext, userName, "", "");
					pushedContext = true;
				} catch (MatrixException e) {
					popUserAgentContext();
					traceOut("Error: Couldn't push user context", e);
					throw e;
				}
	    	}
			try {
				// Check input arguments
				if (0 < context.length() && !PLMUtil.ContextToM1Role(context).equals(_hContext.getRole())) {
					final PLMPosPerson hPosPerson = new PLMPosPerson(_hContext, userName);
					final StringList assigned = hPosPerson.getSecurityContextIds();
					boolean ctxFound = false;
					for (Iterator<?> ctxNamIt = assigned.iterator(); ctxNamIt.hasNext() && !ctxFound; ) {
	            		final String curCtx = (String)ctxNamIt.next();
						if ((curCtx != null) && curCtx.equals(context)) {
							setSecurityContextToM1Context(context);
							ctxFound = true;
						}
					}
					if (!ctxFound) {
						traceOut("Error: User [" + userName + "] is not assigned to [" + context + "] context");
						throw new MatrixException("User [" + userName + "] is not assigned to [" + context + "] context");
					}
				} else if ((0 < userName.length()) && (context.length() == 0)) {
					traceOut("Error: No security context argument provided");
					throw new IllegalArgumentException("No security context argument provided");
				}
				// Check each desired access mask
				final BusinessObject bo = new BusinessObject(type, name, rev, "");
				for (int i = 0; i < accessMask.length; i++) {
					try {
						bRes[i] = bo.checkAccess(_hContext, accessMask[i]);
						if (_trace.isTracing(1)) {
							_trace.traceText("Access[" + accessMask[i] + "]: " + Boolean.valueOf(bRes[i]).toString());
						}
					} catch (MatrixException ignoreEx) {
						// Without impersonation isCorrectObject stays false, so a failing check
						// always propagates; with an existing object, every result is forced to
						// false.
						if (!isCorrectObject) {
							throw ignoreEx;
						}
						// the object exists but is not reachable by the user: no access at all
						for (int j = 0; j < accessMask.length; j++) {
							bRes[j] = false;
						}
						// Setting i to the length ends the loop after the reset.
						i = accessMask.length; /* stop */
					}
				}
			} finally {
				if (pushedContext) {
					ContextUtil.popContext(_hContext);
					popUserAgentContext();
				}
				if (_trace.isTracing(1)) {
					_trace.traceText("User out: " + _hContext.getUser());
				}
			}
			traceOut();
		} else {
			final String err = "User [" + _hContext.getUser() + "] doesn't have administration access";
			traceOut("Error: " + err);
			throw new MatrixException(err);
		}
		return bRes;
	} // CHECKACCESS[]


	private boolean isAssignedToSecurityContext(String idUser, String securityContext) throws Exception
	{
		// Missing user or context yields false without any server call.
		if (idUser == null || idUser.isEmpty() || securityContext == null || securityContext.isEmpty()) {
			return false;
		}
		StringList contexts = new PLMPosPerson(_hContext, idUser).getSecurityContextIds();
		// Accepts the context id in either its stored form or its role-converted form.
		return contexts != null && (contexts.contains(securityContext) || contexts.contains(PLMUtil.M1RoleToContext(securityContext)));
	}

	/**
	 * Special server information query: is used to get the server instance ID
	 * @return the server instance ID
	 */
	private String getServerInstanceID() throws Exception {
		// Asks the server for its identity when a session exists; otherwise falls back to the
		// environment value.
		final String strServerId = (_hContext == null) ? _gsServerID : ServerIdentity.getServerIdentity(_hContext);
		return strServerId;
	}
	
	/*
	 * Wrapper for the privileged user context
	 */
	private static class PrivilegedContext {
        boolean _hasPushed = false;
		       String _role;
		String _application;

		public void push(Context hSrcContext) throws MatrixException {
			boolean doPush = true;
			try {
				final String cur = hSrcContext.getUser();
				// A system admin needs no push; _hasPushed then stays false and pop only clears
				// the saved values.
				if ((cur != null) && (!cur.isEmpty()) && new PLMPosPerson(hSrcContext, hSrcContext.getUser()).isSystemAdmin()) { // explicit admin
					doPush = false;
					debug("INFO: user is already system admin");
				}
			} catch (MatrixException e) { }

			// Role lookup failures are ignored and treated as "not an admin", so the push still
			// happens.
			if (doPush) {
				// May be anonymous or not an admin
				try {
					_role = hSrcContext.getRole();
		            _application = hSrcContext.getApplication();
		            if (isTraceOn(2)) { debug("Before push: role=" + _role + ", application=" + _application); }
		            // ContextUtil.pushContext may change role and application, so both are
		            // compared with the saved values below.
		            ContextUtil.pushContext(hSrcContext);
		            if (isTraceOn(3)) { debug("After push : role=" + hSrcContext.getRole() + ", application=" + hSrcContext.getApplication()); }
		            _hasPushed = true;
			        try {
			            final String strNewRole = hSrcContext.getRole();
	                	// The saved role and application are reapplied so the privileged session
	                	// keeps the user's security context.
	                	if (differs(_role, strNewRole)) {
	                		if (isTraceOn(3)) { debug("Reapply role"); }
	                		hSrcContext.resetRole(_role);
	                	}
	                	if (differs(_application, hSrcContext.getApplication())) {
	                		if (isTraceOn(3)) { debug("Reapply application"); }
	                		hSrcContext.setApplication(_application);
	                	}
			        } catch (MatrixException mex) { mex.printStackTrace(); }
		        } catch (FrameworkException ignoreEx) {
		        	if (_trace.isTracing(1)) {
		        		ignoreEx.printStackTrace();
		        	}
		            // Saved values are dropped before rethrowing, because no push happened to
		            // undo.
		            this.clear(); // <<< drop data
		            throw new MatrixException(ignoreEx);
		        }
			}
		}

		public void pop(Context hSrcContext) throws MatrixException {
			try {
				// Pops only when this object actually pushed; in both cases the finally block
				// resets the state so the object could be reused.
				if (_hasPushed) {
					try {
						ContextUtil.popContext(hSrcContext);
						if (isTraceOn(1)) { debug("Restored context: OK"); }
				        try {
							final String strNewRole = hSrcContext.getRole();
				        	if (differs(_role, strNewRole)) {
				        		if (isTraceOn(3)) { debug("Reapply role"); }
				        		hSrcContext.resetRole(_role);
				        	}
				        	if (differs(_application, hSrcContext.getApplication())) {
				        		if (isTraceOn(3)) { debug("Reapply application"); }
				        		hSrcContext.setApplication(_application);
				        	}
				        } catch (MatrixException mex) { mex.printStackTrace(); }
					} catch (FrameworkException ignoreEx) {
			        	if (_trace.isTracing(1)) {
			        		ignoreEx.printStackTrace();
			        	}
			            ignoreEx.printStackTrace();
			            throw new MatrixException(ignoreEx);
					}
				}
			} finally {
				this.clear();
				_hasPushed = false;
			}
		}
		
		private void clear() {
			_role = null;
        	_application = null;
		}
		/**
		 * Null-aware comparison: two nulls are equal, and null against a value differs.
		 */
		private boolean differs(String ref, String after) {
			if (ref == null) {
				return (after != null);
			}
			return !ref.equals(after);
		}
        private boolean isTraceOn(int level) {
	        return _trace.isTracing(level);
        }
        private void debug(final String msg) {
	        _trace.traceText(msg);
        }
	}

	/**
	 * Adapts the client stream to OutputStream; single values go through writeInt, while byte
	 * arrays are passed through as bytes.
	 */
	private static class LoginOutputStream extends OutputStream {
		// wrapper to write to the C++ layer output stream
		CATISidlOutputStream _out;

		public LoginOutputStream(CATISidlOutputStream csos) {
			_out = csos;
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int b) throws IOException {
			_out.writeInt(b);
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		@Override
		public void write(byte[] b, int off, int len)
		throws IOException {
			_out.write(b, off, len);
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(byte[])
		 */
		@Override
		public void write(byte[] b) throws IOException {
			_out.write(b);
		}
	};

	private long readServiceSystemInformationProg ( Context context ) throws MatrixException {
		String propVal = "";
		long value = -1;
		// Only the first returned line is used, and it must parse as a long; a non-numeric value
		// throws NumberFormatException.
		final String[] lines = MQL.execListWithParams(context,"print program $1 select $2 dump $3;",_eServiceSystemInformationProgram,"property["+_VPLMSecuredCommandTimeStampProperty+"].value","|");
		propVal = lines[0];
		value = Long.valueOf(propVal);

		if (_trace.isTracing(1)) { _trace.traceText("read property " + _VPLMSecuredCommandTimeStampProperty + ": " + value); }
		return value;
	}

	public void invalidateSecuredCommandCache ( Context context ) throws MatrixException{
		try {
			// The property is written under a pushed context and popped in finally; any failure is
			// rewrapped as MatrixException.
			ContextUtil.pushContext(context);
			final long time = System.currentTimeMillis();
			// Stores the current time, so the next initGrantedCommandList in any instance finds it
			// newer than the cached timestamp and reloads.
			MQL.execListWithParams(context,"modify property $1 on program $2 value $3",_VPLMSecuredCommandTimeStampProperty, _eServiceSystemInformationProgram, String.valueOf(time));
		} catch (MatrixException e) {
			throw new MatrixException(e);
		} finally {
			try {
				ContextUtil.popContext(context);
			} catch (MatrixException e) {
				throw new MatrixException(e);
			}
		}

		if (_trace.isTracing(1)) { _trace.traceText("update property " + _VPLMSecuredCommandTimeStampProperty); }
	}
   
    @SuppressWarnings("unchecked")
	public AbstractMap.SimpleEntry<Vector,Long> getGrantedCommandsByTenant ( Context context) throws Exception {
       // Only available when ADL_ODT_TMP is set
       final String odt = Sys.getEnv("ADL_ODT_TMP");
       // Works only when the environment variable is set; otherwise it throws. It returns the
       // tenant's cached command names together with the cached timestamp.
       if(odt!=null&&odt.length()>0){
    	   final AbstractMap.SimpleEntry<Vector, Long> commandsByTenant = _glGrantedCommands.get(new TSTenant(context));
    	   final Vector<String> result = new Vector<String>();
    	   long value = 0;
    	   for (Iterator iterator = commandsByTenant.getKey().iterator(); iterator.hasNext(); ) {
    	    	final PLMSecurityCommand command = (PLMSecurityCommand)iterator.next();
    	    	result.add(command.getCommandName());
    	    }
   
       	return new AbstractMap.SimpleEntry<Vector,Long>(result,commandsByTenant.getValue());
       }
       
       throw new Exception("This ODT should not be used out of ODT scope");
    }

	/**
	 * Synchronized on this instance while the cache is static, and copies the tenant's commands
	 * into the caller's vector.
	 */
	private synchronized void initGrantedCommandList (Context context, Vector commands) throws Exception{
		long startTime = 0L;
		if (isTraceOn()) { traceIn("initGrantedCommandList"); startTime = System.currentTimeMillis();}
		
		final TSTenant tstentity = new TSTenant(context);
		final AbstractMap.SimpleEntry<Vector, Long> commandsByTenant = _glGrantedCommands.get(tstentity);

		final Vector oldCommandlistByTenant = new Vector();
		long value = 0;
		long lastCommandWriteTimeStamp = 0;
		// On a cache hit the stored timestamp is compared with the program property; on a miss the
		// property is not read and the timestamp stays 0.
		if ( commandsByTenant != null ){
			value = commandsByTenant.getValue();
			oldCommandlistByTenant.addAll( commandsByTenant.getKey());
			try {
				lastCommandWriteTimeStamp = readServiceSystemInformationProg(context);
			} catch (Exception e) {
				e.printStackTrace();
				traceOut();
				throw e;
			}
		}

		// Reloads on a miss or when the property is newer; for example cached 100 and property 150
		// trigger a reload stored with 150. A first load stores 0, so any later positive property
		// value triggers a reload on the next call.
		if ( null == commandsByTenant || lastCommandWriteTimeStamp > value ) {
			try {
				 // reinitialize the granted command list
			    PLMSecurityCommand.query(context, "*", false, oldCommandlistByTenant);

			    if (_trace.isTracing(1)) {  _trace.traceText("available commands: " + oldCommandlistByTenant.size()); }

				_glGrantedCommands.put(tstentity, new AbstractMap.SimpleEntry<Vector, Long>(oldCommandlistByTenant, lastCommandWriteTimeStamp));
			} catch (Exception e1) {
				e1.printStackTrace();
				traceOut();
				throw e1;
			} 

			if (isTraceOn()) {
				long endTime = System.currentTimeMillis();
				traceOut("has initialized granted commands list in " +
						new Long(endTime-startTime).toString() + "ms");
			}
		}
		
		if(commands!=null){
			// The caller receives a copy in its own vector, so changes to it do not touch the
			// cached list.
			commands.addAll(oldCommandlistByTenant);
		}
		if (isTraceOn()) { traceOut(); }
	}

	public final void initPrivilegedUser(final Context _hContext) throws MatrixException {
	}
	
	@Override
	protected Logger log() {
		return _trace;
	}
	
} /* PLMSecurityManager class */
