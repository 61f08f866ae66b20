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
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.jsystem.util.Sys;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Person;
import matrix.db.Role;
import matrix.util.LicenseUtil;
import matrix.util.MatrixException;
import matrix.util.ServerIdentity;
import matrix.util.StringList;

/**
* This class gives tools to connect and disconnect with or without login and password. 
* Such a connection is freely established via ematrix session(dso) or provider(CATIA usual dialog).
* When connection is valid, some tools are available to administrate the filters on command.
* "validation" of a connection is given by the fact to have a non null business logged user.
* This one is stored in an internal object M1 context(see matrix.db.Context).
*/
public class PLMSecurityManager extends PLMTraceableObject {
	// mode
	private static final String _gsDefaultUrl = "http://localhost:7023/ematrix";
	// log file
	private static final Logger _trace = Logger.getLogger("Security");
		
	// privileged access info
	private static final String _gsUserAgentJPO = "emxcommonPushPopShadowAgent";
	private static final String _gsUserAgentJPOMethod = "getShadowAgentPassword";
	
	// exception format
	private static final String _gsStrongExceptionLine = "***********************************************************************";
	private static final String _gsWeakExceptionLine = "-----------------------------------------------------------------------";
	
	// Local instance server ID if any
	private static final String _gsServerID = Sys.getEnvEx("ENOVIA_SID");

	/** Role/name of global admin security token */
	private static final String _gsAdminRole_GLOBAL = "VPLMAdmin";
	/** Role/name of local admin security token */
	private static final String _gsAdminRole_LOCAL  = "Local Administrator";

	// Solution team
	private static final String SolutionTeam = "Team";


	private static String _gsUserAgentId = null;
	private static String _gsUserAgentPwd = null;

  	// iterate on command as function of the security variable context
	protected static Singleton<TSTenant, Vector> _glGrantedCommands = new Singleton<TSTenant, Vector>();

	/**
	* <b>Abstract:</b> Constructor.
	* Create an instance of the security object, and set to unvalid status until connect() will
	* really validate the connection with an M1 business user.
	* Uses default connection infos (usual web-application config).
	*/
	public PLMSecurityManager() {
		init(_gsDefaultUrl);
	}

	/**
	* <b>Abstract:</b> Constructor with standard server mode .
	* Create an instance of the security object, and set to unvalid status until connect() will
	* really validate the connection with an M1 business user.
	* @param url The server url (standard type). 
	*/
	public PLMSecurityManager(String url) {
		init(url);
	}

	/**
	* <b>Abstract:</b> Constructor with client session mode (existing ematrix context).
	* Create an instance of the security object, and set to valid status if the given context
	* is connected.
	* @param context The current connection M1 context (already opened). 
	*/
	public PLMSecurityManager(Context context) throws SecurityException {
		init(_gsDefaultUrl);
		connect(context);
	}


	/**
	* <b>Abstract:</b> open the connection server available from this instance.
	* The password can be empty, for instance when the application server is managing security
	* or for an anonymous access.
	* @param user The user that will be set as the current person.
	* @param password The user password use for establish a connection. can be null.
	* @param sessionData The session id to use for the connection. can be null.
	* @return boolean the connection validity. 
	* @exception SecurityException.
	*/
	public boolean connect(String user, String password, String sessionData) throws SecurityException {
		_bValid = false;
		try {
			if (_hContext != null) {
				_hContext.shutdown();
				// the methods setUser(), setPassword() and setSessionId() must be animated here to force Matrix 
				// DataBaseService to rebuild the Context with parameters. Without it, the Context is never reset.
				// This trick is required because _hContext.shutdown() keeps Matrix Context inside the Service
				// Unfortunately, this reset of user/password is effective only when called before _hContext.connect()
				// and not after, whereas again Matrix resets the Context after the shutdown() (but too late)
				_hContext.setUser("");
				_hContext.setPassword("");
				_hContext.setSessionId("");
			}
			
			_hContext = new Context(_gsUrl);
			
			_hContext.setUser(user);
			_hContext.setApplication("VPLM");
			_hContext.setVault("vplm");
			if (password!=null && password.length() > 0) {
				_hContext.setPassword(password);
			}
			if (sessionData!=null && sessionData.length() > 0) {
				_hContext.setSessionId(sessionData);
			}
			_hContext.connect();
	
			try {
				initSecurity(_hContext);
			} catch (Exception e) {
				e.printStackTrace();
				throw new SecurityException(e.getLocalizedMessage(), e);
			}

			_bValid = true;
		} catch (MatrixException exc) {
			throw new SecurityException(exc.getLocalizedMessage(), exc);
		}
		
		return _bValid;
	}

	/**
	* <b>Abstract:</b> Check if the M1 context is valid and set as the current M1 context.
	* @param context The M1 context to check. 
	* @return boolean validity of the current context. 
	* @exception SecurityException.
	*/
	public final boolean connect(Context context) throws SecurityException {
		_hContext = context;
		_bValid = false;
		
		try {
			initSecurity(_hContext);
		} catch (Exception e) {
			e.printStackTrace();
				throw new SecurityException(e.getLocalizedMessage(), e);
			}
		if (_hContext != null) {
			_bValid = context.isConnected();
		}
		
		return _bValid;
	}

	/**
	* <b>Abstract:</b> return the security contexts managed by the current person.
	* The context are formatted with the following technique:
	* {@code {M1_id, M1_id_project, M1_id_organization}}.
	* @return Vector the Vector of security contexts as String.
	* @exception SecurityException.
	*/
	public StringList getSecurityContextIds() throws SecurityException {
		StringList contexts = null;
		
		try {
			PLMPosPerson hCurrentPerson = new PLMPosPerson(_hContext, _hContext.getUser());
			contexts = hCurrentPerson.getSecurityContextIds();
		} catch (MatrixException e) {
			throw new SecurityException(e.getLocalizedMessage(), e);
	    }

		return contexts;
	}

	/**
	* <b>Abstract:</b> return the security contexts managed by the current person putting the autoselected context first.
	* The context are formatted with the following technique:
	* {@code {M1_id, M1_id_project, M1_id_organization}}.
	* @return Vector the Vector of security contexts as String.
	* @exception SecurityException.
	*/
	public StringList getSecurityContextIdsWithPreferred() throws SecurityException {
		StringList contexts = null;
		String autoselected = null;
		
		try {
			PLMPosPerson hCurrentPerson = new PLMPosPerson(_hContext, _hContext.getUser());
			contexts = hCurrentPerson.getSecurityContextIds();
			autoselected = hCurrentPerson.getPreferredSecurityContext();
			
			for (int i=0;i<contexts.size();i++) {
				if (autoselected.equals(contexts.get(i))) {
					contexts.remove(i);
					contexts.insertElementAt(autoselected,0);
					break;
				}
			}
		} catch (MatrixException e) {
			throw new SecurityException(e.getLocalizedMessage(), e);
	    }

		return contexts;
	}


	/**
	 * <b>Abstract:</b> Set the given security id as the preferred security context for the given user.
	* @param personId user id.
	* @param contextId security context id
	* @exception Exception.
	*/

	public void setPreferredSecurityContext(String personId, String contextId) throws Exception {
		if (isTraceOn()) traceIn("setPreferredSecurityContext("+personId+")");
	
		try
		{
			if( null == contextId || 0 == contextId.length() )
				throw new IllegalArgumentException("Preferred security context is null");
	
			PLMPosPerson hCurrentPerson = new PLMPosPerson(_hContext, personId);
	
			// set tenant preferred attribute
			hCurrentPerson.checkAndSetPreferredSecurityContext(contextId);

		} catch (Exception exc) {
			traceOut("", exc);
			throw exc;
		}

		traceOut();
	}


	/**
	* <b>Abstract:</b> return the preferred security context of the current person.
	* The context are formatted with the following technique:
	* {@code {M1_id, M1_id_project, M1_id_organization}}.
	* @return String the security context.
	* @exception SecurityException.
	*/
	public String getPreferredSecurityContext() throws SecurityException {
		String personId = _hContext.getUser();
		StringBuilder traceMsg = new StringBuilder("getPreferredSecurityContext(");
		traceMsg.append(personId).append(")");

		String context = null;
		
		try {
			PLMPosPerson hCurrentPerson = new PLMPosPerson(_hContext, personId);
			try {
				context = hCurrentPerson.getPreferredSecurityContext();
				traceMsg.append(": ").append(context);
				debug(traceMsg.toString());
			} catch (MatrixException e) {
				String failureMsg = "Couldn't get preferred context of user [" + personId + "]";
				traceMsg.append(": FAILED (" + failureMsg + ")");
				debug(traceMsg.toString());
				throw new SecurityException(failureMsg);
			}
		} catch (Exception e1) {
			throw new SecurityException(e1.getLocalizedMessage(), e1);
	    }

		return context;
	}

	/**
	* <b>Abstract:</b> return the locations managed by the current person
	* The location are formatted with the following technique:
	* {@code {name, id}}.
	* @return PLMSecurityLocationList the Vector of locations as String.
	* @exception SecurityException.
	*/
	public PLMSecurityLocationList getLocationsWithPreferred() throws SecurityException {
		String personId = _hContext.getUser();
		StringBuilder traceMsg = new StringBuilder("getLocationsWithPreferred(");
		traceMsg.append(personId).append("): ");

		PLMSecurityLocationList locations = null;
			
		try
		{
			PLMSecurityLocationManager hLocationMgr = PLMSecurityLocationManager.getManager();
			
			if( PLMSecurityLocationManager.isActive() )
			{
				// Get locations
				locations = hLocationMgr.getLocations(_hContext);
	
				PLMPosPerson hCurrentPerson = new PLMPosPerson(_hContext, personId);
	
				try {
					String preferred = hCurrentPerson.getPreferredLocation();
					if( null != preferred && preferred.length() > 0 ) {
						traceMsg.append(preferred);
						PLMSecurityLocation pref = locations.getLocation(preferred);
						if( null == pref )
							traceMsg.append(" (not found in locations list)");
						else
							locations.setPreferred(pref);
					} else {
						traceMsg.append("(null)");
					}
					debug(traceMsg.toString());
				} catch (MatrixException e) {
					String failureMsg = "Couldn't get preferred location of user [" + personId + "]";
					traceMsg.append("FAILED (" + failureMsg + ")");
					debug(traceMsg.toString());
					throw new SecurityException(failureMsg, e);
				}
			}
		} catch (Exception e1)  {
			throw new SecurityException(e1.getLocalizedMessage(), e1);
	    }

		return locations;
	}


	/**
	* <b>Abstract:</b> Check if the current person and current context are "administration enabled".
	* @return boolean true if current context is able to administrate the filtering. 
	* @exception SecurityException.
	*/
	public boolean checkAdminAccess() throws SecurityException {
		if (isTraceOn()) traceIn("checkAdminAccess()");
		
		int nbTotal = 0;
		long time = 0;
		boolean bAdmit = false;

		try {
			if (isTraceOn()) {
				time = System.currentTimeMillis();
			}
			String idOwner = _hContext.getUser();
			PLMPosPerson hCurrentPerson = new PLMPosPerson(_hContext, idOwner);
			if (hCurrentPerson.isSystemAdmin()) {
				bAdmit = true;
				traceOut("checkAdminAccess() ==> true (reason: user is System Admin)");
				return bAdmit;
			}

			StringList contextAlreadyChecked = new StringList();
			Vector adminCommands = new Vector();			
			PLMSecurityCommand.query(_hContext, "Administration", false, adminCommands);

			if (adminCommands.size() != 1) {	// must exist only one command...
				// this is a severe error 

				SecurityException excp = new SecurityException("No 'Administration' command was installed in the system!");
				if (!isTraceOn()) {
					excp.printStackTrace();
				}

				traceOut("", excp);
				throw excp;
			}
			
			PLMSecurityCommand hAdminCommand = (PLMSecurityCommand)adminCommands.get(0);
			
			bAdmit = hAdminCommand.hasAccess(idOwner);
			if (bAdmit) {
				if (_trace.isTracing(2)) {
					debug("INFO: current person was granted");
				}
			} else {
				// current person is not granted : check in context list
				Vector contextserv = hCurrentPerson.getSecurityContexts();				
				for (Iterator i = contextserv.iterator(); i.hasNext() && !bAdmit; ) {
					bAdmit = checkAccessForContextComponents(hAdminCommand, (PLMPosContext)i.next(), contextAlreadyChecked);
				}
			}
		} catch (MatrixException exc) {
			if (!isTraceOn()) {
				exc.printStackTrace();
			}
			traceOut("", exc);
			
			throw new SecurityException(exc.getLocalizedMessage(), exc);
		}
		
		if (_trace.isTracing(1)) {
			_trace.traceText("checkAdminAccess() ==> " + bAdmit + " (" + new Long(System.currentTimeMillis() - time).toString() + "ms)");
		}

		traceOut();
		return bAdmit;
	}

	/**
	* <b>Abstract:</b> Returns indication if current context is local or global administrator.
	*/
	public boolean checkCurrentlyAdmin(boolean acceptLocalAdmin) {
		boolean bIsAdmin = false;
		
		try {
			PLMSecurityToken hToken = new PLMSecurityToken(_hContext.getUser(), _hContext.getRole(), null);
			String sRole = hToken.getRoleId();
			bIsAdmin = _gsAdminRole_GLOBAL.equals(sRole) ||
					   (acceptLocalAdmin && _gsAdminRole_LOCAL.equals(sRole));
		} catch (Exception e) {}
		
		return bIsAdmin;
	}

	/**
	* <b>Abstract:</b> Returns indication if person has global (or local if accepted) administrator role.
	*/
	public boolean checkAdminRole(String idPerson, boolean incluteLocalRole) throws MatrixException {
		boolean bIsAdmin = false;
		Person hPerson = new Person(idPerson);
		bIsAdmin = hPerson.isAssigned(_hContext, _gsAdminRole_GLOBAL);
		if (!bIsAdmin && incluteLocalRole) {
			try {
				bIsAdmin = hPerson.isAssigned(_hContext, _gsAdminRole_LOCAL);
			} catch (MatrixException e2) {}
		}
		return bIsAdmin;
	}

	private boolean checkAccessForUser(PLMSecurityCommand hCommand, String idUser, StringList contextAlreadyChecked, String strPrefix) {
		
		boolean bCheckContext = true;
		if (contextAlreadyChecked.contains(idUser)) {
			bCheckContext = false;
		} else {
			contextAlreadyChecked.addElement(idUser);
			bCheckContext = hCommand.hasAccess(idUser);

			if (_trace.isTracing(2)) {
				debug(strPrefix + "[" + idUser + "] = " + bCheckContext);
			}
		}

		return bCheckContext;
	}

	// check required access for current context
	private boolean checkAccessForContextComponents(PLMSecurityCommand hCommand, PLMPosContext hContext, StringList contextAlreadyChecked) {
		return checkAccessForContextComponents(hCommand, hContext.getM1Id(), hContext.getProjectId(), hContext.getRoleId(), hContext.getOrganizationId(), contextAlreadyChecked);
	}

	private boolean checkAccessForContextComponents(PLMSecurityCommand hCommand, String idContext, String idProject, String idRole, String idOrganization, StringList contextAlreadyChecked) {
		boolean bContextOK;
		
		bContextOK = checkAccessForUser(hCommand, idContext, contextAlreadyChecked, " |  context access ");

		if (!bContextOK) {
			bContextOK = checkAccessForUser(hCommand, idProject, contextAlreadyChecked, " |  | project      ");
		}
		
		if (!bContextOK) {
			bContextOK = checkAccessForUser(hCommand, idRole, contextAlreadyChecked, " |  | role         ");
		}
		
		if (!bContextOK) {
			bContextOK = checkAccessForUser(hCommand, idOrganization, contextAlreadyChecked, " |  | organization ");
		}

		return bContextOK;
	}

	/**
	* <b>Abstract:</b> set the security context as the current User one.
	* It's an internal version to set the given context.
	* @param securityContext The new currrent context. 
	* @return PLMSecurityToken result set.
	* @exception SecurityException.
	*/
	public PLMSecurityToken setUserContext(String securityContext) throws SecurityException {
		return setUserContext(securityContext, null);
	}


	/**
	* <b>Abstract:</b> set the security context as the current User one.
	* It's an internal version to set the given context and location.
	* @param securityContext The new currrent context.
	* @param location The new current location. 
	* @return PLMSecurityToken result set.
	* @exception SecurityException.
	*/
	public PLMSecurityToken setUserContext(String securityContext, String location) throws SecurityException {
		String idOwner = _hContext.getUser();

		if (isTraceOn()) traceIn("setUserContext(" + idOwner + "," + location + ")");
		
		PLMSecurityToken hToken = null;
		
		try {
			// set tenant preferred attribute
			PLMPosPerson hCurrentPerson = new PLMPosPerson(_hContext, idOwner);
			securityContext = hCurrentPerson.checkAndSetPreferredSecurityContext(securityContext);
			hToken = new PLMSecurityToken(idOwner, securityContext, null);

			// m1 context modify
			setSecurityContextToM1Context(securityContext);

			// set location
			if( PLMSecurityLocationManager.isActive() )
			{
				location = hCurrentPerson.checkAndSetPreferredLocation(location);
				hToken.setLocation(location);
				
				setSecurityLocationToM1Context(location);
			}
		} catch (Exception exc) {
			traceOut("", exc);
			throw new SecurityException(exc.getLocalizedMessage(), exc);
		}
	
		traceOut();
		return hToken;	 
	}


	/**
	 * <b>Abstract:</b> set back the given security context on the M1 context.
	 * @param securityContext The context to set.
	 * @exception MatrixException.
	 */
	public void resetUserContext(String securityContext) throws MatrixException {
		
		if( isTraceOn() )
			traceIn(new StringBuffer("resetUserContext(").append(securityContext).append(")").toString());
		
		try
		{
			// m1 context modify
			setSecurityContextToM1Context(securityContext);
		}
		catch(MatrixException excpt) {
			traceOut(excpt.toString());
			throw excpt;
		}

		traceOut();
	}


	/**
	* <b>Abstract:</b> switch the Security context on current Context, using a background provider User Agent authentication.
	* <b>WARNING: popUserAgentContext() shall be called before any new call to this method.</b>
	* @exception MatrixException.
	*/
	public final void pushUserAgentContext() throws MatrixException {
		if (isTraceOn()) traceIn("pushUserAgentContext()");
		
		if (_pushedContext != null) {
			MatrixException excp = new MatrixException("pushUserAgentContext() was already called with no intermediate popContext()");
			traceOut("", excp);
			throw excp;
		}
		
		if( null == _gsUserAgentPwd || null == _gsUserAgentId )
			initPrivilegedUser(_hContext);

		try
		{
			_pushedContext = new PrivilegedContext();
			_pushedContext.push(_hContext);
		} catch (MatrixException excp) {
			if (!isTraceOn()) {
				excp.printStackTrace();
			}
			_pushedContext = null;
			traceOut("", excp);
			throw excp;
		}
		
		traceOut();
	}


	/**
	* <b>Abstract:</b> restore back the security context that was initially pushed with pushUserAgentContext().
	* <b>WARNING: the pushUserAgentContext() shall be already provided before this call.</b>
	* @exception MatrixException.
	*/
	public final void popUserAgentContext() throws MatrixException {
		if (isTraceOn()) traceIn("popUserAgentContext()");
		
		if (_pushedContext == null) {
			MatrixException excp = new MatrixException("No pushUserAgentContext() was done before popUserAgentContext()");
			traceOut("", excp);
			throw excp;
		}
		
		try	{
			_pushedContext.pop(_hContext);
		}
		catch( FrameworkException exc ) {
			exc.printStackTrace();
		}
		_pushedContext = null;

		traceOut();
	}


	//
	// get the solution and family of the project of the given security token (empty values if unknown).
	//
	private SolutionAndFamily getSolutionAndFamily(PLMSecurityToken securityToken, SolutionServices service) { 
		SolutionAndFamily currentSolutionFamily = null;

		if (service != null) {
			try {
				// get current solution family name
				currentSolutionFamily = service.getSolutionAndFamilyFromProject(_hContext, securityToken.getProjectId());
			} catch (Exception e) {
				// shouldn't happen but just in case, ignore and carry on with empty value
				
				if (isTraceOn()) {
					debug("WARNING: could not get project \""+securityToken.getProjectId()+"\" properties", e);
				} else {
					System.out.println("WARNING: could not get project \""+securityToken.getProjectId()+"\" properties");
				}
			}
		}
		
		if (currentSolutionFamily == null) {
			currentSolutionFamily = new SolutionAndFamily("", "", "");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		return currentSolutionFamily;
	}


	//
	// write the context elements and the project's solution information, and return the solution name.
	//
	private String loadSecurityEnvCtxInfos(PLMSecurityToken hToken, SolutionAndFamily currentSolutionFamily, CATISidlOutputStream stream) throws IOException {
		String sCurrentSolutionName = "";	//$NON-NLS-1$

		// context elements
		PLMUtil.writeString(stream, "$|cur_role|"+hToken.getRoleId());
		PLMUtil.writeString(stream, "$|cur_org|"+hToken.getOrganizationId());
		PLMUtil.writeString(stream, "$|cur_prj|"+hToken.getProjectId());
		PLMUtil.writeString(stream, "$|cur_ctx|"+hToken.getSecurityContextId());
		
		if (currentSolutionFamily != null) {
			sCurrentSolutionName = currentSolutionFamily.getSolutionName();		//$NON-NLS-1
			String sFamilyName = currentSolutionFamily.getFamilyName();			//$NON-NLS-1
			String sMaturity = currentSolutionFamily.getMaturity();
			
			if (isTraceOn()) {
				debug("Project's solution ["+sCurrentSolutionName+"], family ["+sFamilyName+"]");
			}

			// To get the current project's solution 
			PLMUtil.writeString(stream, "$|cur_prj_solution|"+sCurrentSolutionName);
			// To get the current project's family 
			PLMUtil.writeString(stream, "$|cur_prj_family|"+sFamilyName);
			// To get the current project's maturity 
			PLMUtil.writeString(stream, "$|{cur_prj_maturity}|"+sMaturity);
		}

		return sCurrentSolutionName;
	}

	//
	// same as above, resolving the solution from the token's project
	//
	private String loadSecurityEnvCtxInfos(PLMSecurityToken hToken, SolutionServices service, CATISidlOutputStream stream) throws IOException {
		return loadSecurityEnvCtxInfos(hToken, getSolutionAndFamily(hToken, service), stream);
	}


	private boolean hasMultiContextSecurityCommands()
	{
		boolean ret = true;

		try {
			Boolean returnedOptionValue = (Boolean) OptionInitServices.getOptionValue(_hContext, "MultiContextSecurityCommand");

			if (returnedOptionValue != null) {
				ret = returnedOptionValue.booleanValue();
				debug("Option [MultiContextSecurityCommand] = "+ret);
			} else {
				System.out.println("WARNING: could not get \"MultiContextSecurityCommand\" option value for current solution");
			}			
		} catch (Exception e) {
			// shouldn't happen but just in case, ignore and carry on
			
			System.out.println("ERROR: could not get \"MultiContextSecurityCommand\" option value for current solution - EXCEPTION: "+e);
		}

		return ret;
	}

	//
	// security contexts in a persistable representation form, adding all the contexts
	// (not only the contexts of the current solution if it is needed to work with other ones).
	//
	private void loadSecurityEnvPersonContextsForCommandsAccess(
			PLMPosPerson hCurrentPerson,
			boolean	bMultiContextSecurityCommands,
			String sCurrentSolutionName,
			SolutionServices service,
			Vector	pContextsForCommandsAccess,
			CATISidlOutputStream stream)
					throws MatrixException, IOException {
		StringBuilder strCtxList = new StringBuilder();
		boolean		  bFirst = true;

		// put all contexts in the "security token list"
		for (Iterator i = hCurrentPerson.getSecurityContexts().iterator(); i.hasNext(); ) {
			if (!bFirst) {
				strCtxList.append(",");	//$NON-NLS-1
			}
			bFirst = false;
				
			PLMPosContext hCurrentContext = (PLMPosContext)i.next();
			strCtxList.append(hCurrentContext.getId());

			if (bMultiContextSecurityCommands) {
				// Check whether the current solution is the same as the project solution.
				// if not, project should be ignored
				SolutionAndFamily contextSolutionFamily = service.getSolutionAndFamilyFromProject(_hContext, hCurrentContext.getProjectId());
				String sCurrentContextSolutionName = contextSolutionFamily == null ? "" : contextSolutionFamily.getSolutionName();
				if (sCurrentSolutionName.equals(sCurrentContextSolutionName)) {
					pContextsForCommandsAccess.add(hCurrentContext);
				}
			}
		}

		PLMUtil.writeString(stream, "$|ctx_list|"+strCtxList.toString());
	}


	private void loadSecurityCommandsAccesses(PLMSecurityToken hToken, PLMPosPerson hCurrentPerson, boolean	bMultiContextSecurityCommand,
			Vector	pContextsForCommandsAccess, Vector hGrantedCommands, CATISidlOutputStream stream) throws MatrixException, IOException {
		
		if (hGrantedCommands.size() > 0) {				
			String userId = hToken.getUserId();
			StringBuilder strCmdList = new StringBuilder();
			boolean bFirst = true;
			boolean bSystemAdmin = false;
			
			// put the global capabilities
			PLMUtil.writeString(stream, "E|Global");
		
			// check access
			bSystemAdmin = hCurrentPerson.isSystemAdmin();
			for (Iterator i = hGrantedCommands.iterator(); i.hasNext(); ) {
				boolean bAllowed = false;
				StringList contextAlreadyChecked = new StringList();
				PLMSecurityCommand hCurrentCommand = (PLMSecurityCommand)i.next();
			
				//  command access
				if (!bFirst) {
					strCmdList.append(",");	//$NON-NLS-1$
				}
				bFirst = false;
				
				String strCurrentCommandName = hCurrentCommand.getCommandName();
				strCmdList.append(strCurrentCommandName);
			
				// command name
				PLMUtil.writeString(stream, "m|"+strCurrentCommandName);
			
				if (isTraceOn(2)) {
					debug("--- command ["+strCurrentCommandName+"]");
				}
				
				// First test: public command or system admin
				if (hCurrentCommand.isPublic() || bSystemAdmin) {
					bAllowed = true;
					
					if (isTraceOn(3)) {
						if (bSystemAdmin) {
							debug(" |  ==> ADMIN access = true");
						} else {
							debug(" |  ==> public access = true");
						}
					}
					
				} else {
					bAllowed = hCurrentCommand.hasAccess(userId);
	
					// no person access : check the person contexts
					if (!bAllowed) {
						if (!bMultiContextSecurityCommand) {
							bAllowed = checkAccessForContextComponents(hCurrentCommand, PLMUtil.ContextToM1Role(hToken.getSecurityContextId()), hToken.getProjectId(), hToken.getRoleId(), hToken.getOrganizationId(), contextAlreadyChecked);
						} else {
							// check security contexts of user
							for (Iterator j=pContextsForCommandsAccess.iterator(); j.hasNext() && !bAllowed; ) {
								PLMPosContext hSecurityContext = (PLMPosContext)j.next();
								// manage security contexts
								bAllowed = checkAccessForContextComponents(hCurrentCommand, hSecurityContext.getM1Id(), hSecurityContext.getProjectId(), hSecurityContext.getRoleId(), hSecurityContext.getOrganizationId(), contextAlreadyChecked);
							}
						}
					
						if (!bAllowed && isTraceOn(3)) {
							debug(" |  ==> access is not granted");
						}
					} else {
						if (isTraceOn(3)) {
							debug(" |  ==> person access = true");
						}
					}
				}
			
				Boolean bEnabled = new Boolean(bAllowed);
				PLMUtil.writeString(stream, "c|"+bEnabled.toString());
			}

			PLMUtil.writeString(stream, "$|cmd_list|"+strCmdList.toString());
		}
	}



	private String getContextualProperty(HashMap<String, String> properties, String name, String defaultValue) {
		if (properties == null) {
			return defaultValue;
		}

		String s = properties.get(name);
		if (s == null) {
			s = defaultValue;
		}
		
		return s;
	}


	public void loadSecurityEnv(String strSecurityTokenToApply, OutputStream stream) throws PLMSecurityLoginException, SecurityException, IllegalArgumentException {
		loadSecurityEnv(strSecurityTokenToApply, stream, null);
	}
	
	public void loadSecurityEnv(String strSecurityTokenToApply, OutputStream stream, HashMap<String, String> optionalParameters) throws PLMSecurityLoginException, SecurityException, IllegalArgumentException {
		final String STEP0 = "CATPLMx_loadSecurityEnv_ApplyContext";
		final String STEP1 = "CATPLMx_loadSecurityEnv_Interruption";
		
		String[] second_param = null;
		String strErrorlevel = "SEVERE ERROR";	//$NON-NLS-1
		PLMSecurityToken hCurrentToken;
		Throwable exceptionCaught = null;
		String sCurrentSolutionName = "";	//$NON-NLS-1
		Timer	LoadPersonProviderTimer = Timer.get("load security env", _trace);
		boolean	bMultiContextSecurityCommand = false;

		if (isTraceOn()) traceIn("loadSecurityEnv("+strSecurityTokenToApply+")");

		// re-set the login context if incoherent
		try {
			if (_hContext.getUser() == null || _hContext.getRole() == null || _hContext.getRole().isEmpty()) {
				// security token String can be null
				if (strSecurityTokenToApply == null || strSecurityTokenToApply.isEmpty()) {
					throw new IllegalArgumentException("Missing user or role information on Context, and provided Security Token is null");
				}
				else {
					if (isTraceOn()) {
						debug("INFO: Context has missing information : complete with provided Security Token ["+strSecurityTokenToApply+"]");
					}
					// can update the current context using the provided security token,
					// as long as the user is assigned to its security context
					PLMSecurityToken hRequestedToken = new PLMSecurityToken(strSecurityTokenToApply);
					String sContextUser = _hContext.getUser();
					if (sContextUser == null || sContextUser.isEmpty()) {
						sContextUser = hRequestedToken.getUserId();
					}
					if (!isAssignedToSecurityContext(sContextUser, hRequestedToken.getSecurityContextId())) {
						debug("ERROR: User ["+sContextUser+"] is not assigned to ["+hRequestedToken.getSecurityContextId()+"] context");
						throw new IllegalArgumentException("User ["+sContextUser+"] is not assigned to ["+hRequestedToken.getSecurityContextId()+"] context");
					}
					hCurrentToken = setSecurityToken(strSecurityTokenToApply);
				}
			}
			else {
				hCurrentToken = new PLMSecurityToken(_hContext);
				if (isTraceOn()) {
					debug("INFO: Context is already OK : compute token from existing Context => "+hCurrentToken.toString());
				}
			}
		} catch (Throwable exc) {
			String sToken = strSecurityTokenToApply == null || strSecurityTokenToApply.isEmpty() ? "<unset>" : strSecurityTokenToApply;
			throw buildSidlException(strErrorlevel, STEP0, new String[] {sToken}, exc);
		}

		PLMSecurityLoginFileOutputStream pOutputStream = new PLMSecurityLoginFileOutputStream(stream, _hContext);
		
		if( optionalParameters != null )
			pOutputStream.setProperties(optionalParameters);
		
		try
		{
			// current user
			String idOwner = hCurrentToken.getUserId();

			Timer ServicesTimer = Timer.get("init services", LoadPersonProviderTimer);
			SolutionServices servicesCS = null;
			MaskInitServices servicesMASK = null;
			
			// protect in case of a bug in the solution service
			try {
				Timer ServicesCSTimer = Timer.get("SolutionServices", ServicesTimer);
				try {
					servicesCS = SolutionServices.getService(_hContext);
				} finally {
					ServicesCSTimer.stop();
				}
				Timer ServicesMASKTimer = Timer.get("MaskInitServices", ServicesTimer);
				
				try {
					servicesMASK = MaskInitServices.getService(_hContext);
				} finally {
					ServicesMASKTimer.stop();
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				ServicesTimer.stop();
			}

			pOutputStream.comment("### intrinsic login parameters");
			
			// USER NAME
			Timer ctxInfoTimer = Timer.get("context infos", LoadPersonProviderTimer);
				
			// * provide current user's name
			PLMUtil.writeString(pOutputStream, "$|cur_user|"+idOwner);

			try
			{
				sCurrentSolutionName = loadSecurityEnvCtxInfos(hCurrentToken, servicesCS, pOutputStream);
				bMultiContextSecurityCommand = hasMultiContextSecurityCommands();
			}
			finally {
				ctxInfoTimer.stop();
			}

			// Get current server taking account of Local Instance configuration if needed
			try {
				String localServerID = getServerInstanceID();
				if (localServerID != null && localServerID.length() > 0) {
					debug("Server ID ["+localServerID+"]");
					PLMUtil.writeString(pOutputStream, "$|server_id|"+localServerID);
				}
			} catch (Exception x) {
				System.out.println("WARNING: could not get Server Instance ID from server - Reason: "+x.getMessage());
				x.printStackTrace();
			}

			if (UserAliasSupport.isActive()) {
				Timer ctxInfoUAliasTimer = Timer.get("user alias", LoadPersonProviderTimer);
				String idPreferredUserAlias = "";
	
				try {
					// get current user alias
					idPreferredUserAlias = UserAliasSupport.getPersonAlias(_hContext, idOwner);
					
					// Check user alias. Can raise an exception if wrong
					UserAliasSupport.checkPersonAlias(_hContext, idOwner, idPreferredUserAlias, null, null);
				} catch (ObjectNotFoundException excpt) {
					// user must have a person
					System.out.println("*** ERROR: the '"+idOwner+"' user has no corresponding business Person - This user should be fixed");
				} catch (UnauthorizedUserAliasException excpt) {
					if (!isTraceOn()) System.out.println("*** ACCESS ERROR: "+excpt.getMessage());
					throw excpt;
				} catch (MatrixException excpt) {
					System.out.println("*** ERROR: "+excpt.getMessage());
					excpt.printStackTrace();
					throw excpt;
				} finally {
					ctxInfoUAliasTimer.stop();
				}
	
				debug("User alias ["+idPreferredUserAlias+"]");
				// * provide current business user's alias/logical name
				PLMUtil.writeString(pOutputStream, "$|cur_user_alias|"+idPreferredUserAlias);
			}
	
			Timer ctxInfoGetCtxTimer = Timer.get("ctx for command access", LoadPersonProviderTimer);
				
			// query all PLM security context of user
			PLMPosPerson hCurrentPerson = new PLMPosPerson(_hContext, idOwner);
			Vector hCurrentPersonContexts = new Vector();
			loadSecurityEnvPersonContextsForCommandsAccess(hCurrentPerson, bMultiContextSecurityCommand, sCurrentSolutionName, 
														   servicesCS, hCurrentPersonContexts, pOutputStream);
			
			ctxInfoGetCtxTimer.stop();
			
			// LOCATIONS
			if( PLMSecurityLocationManager.isActive() ) {
				Timer ctxInfoLocTimer = Timer.get("preferred location", LoadPersonProviderTimer);
				
				try {
					String idPreferredPersonLocation = hCurrentPerson.getPreferredLocation();
					if( null == idPreferredPersonLocation || "preferred".equals(idPreferredPersonLocation) ) {
						idPreferredPersonLocation = "";
					}
					
					// * provide current person's preferred location
					PLMUtil.writeString(pOutputStream, "$|cur_location|"+idPreferredPersonLocation);
					
				} finally {
					ctxInfoLocTimer.stop();
				}			
			}
			
			// EXTERNAL AUTHENTICATION
			Timer ctxInfoExtAuthTimer = Timer.get("external auth flag", LoadPersonProviderTimer);
			
			try	{
				boolean bExternal = PLMSecurityLogin.isExternalAuthenticationMode();
	
				// * provide the external authentication mode
				PLMUtil.writeString(pOutputStream, "$|{ext_auth}|"+(new Boolean(bExternal)).toString());
			} finally {
				ctxInfoExtAuthTimer.stop();
			}

			// commands query + check permission for all command
			Timer queryCommandTimer = Timer.get("query commands", LoadPersonProviderTimer);
			pOutputStream.comment("### commands and mask name");

			Vector hGrantedCommands = new Vector();
			
			try	{
				initGrantedCommandList(_hContext, hGrantedCommands);
			} finally {
				queryCommandTimer.stop();
			}
			
			Timer checkCommandTimer = Timer.get("check commands", LoadPersonProviderTimer);
			try {
				loadSecurityCommandsAccesses(hCurrentToken, hCurrentPerson, bMultiContextSecurityCommand,
						hCurrentPersonContexts, hGrantedCommands, pOutputStream);
			} finally {
				checkCommandTimer.stop();
			}
			
			// mask fetch
			String strMask = null; 
			if ("true".equalsIgnoreCase(getContextualProperty(optionalParameters, "loadMask", "true"))) {
				Timer checkMaskTimer = Timer.get("check mask", LoadPersonProviderTimer);
				strMask = "DEFAULT";	//$NON-NLS-1$
				String strCurrentProjectId = hCurrentToken.getProjectId();
				String strCurrentRoleId = hCurrentToken.getRoleId();
				String strCurrentOrganizationId = hCurrentToken.getOrganizationId();
				String strM1CurrentRoleId = PLMUtil.ContextToM1Role(hCurrentToken.getSecurityContextId());
	
				int	ilevel = 6;	// Person=1, Context=2, Role=3, Prj=4, Org=5, undefined=6
				
				try {
					servicesMASK.getMaskProfiles(_hContext, hGrantedCommands);
				} catch(Exception e) {
					debug("", e);
				}
				
				if (hGrantedCommands.size() > 0) {
					Vector lstMasks = new Vector();
					PLMSecurityCommand	hMaskCommand;
					String		strMaskAtOneLevel;
					
					for (Object aHGrantedCommands : hGrantedCommands) {
						String strMaskName = (String) aHGrantedCommands;
						try {
							hMaskCommand = new PLMSecurityCommand(_hContext, "mask::" + strMaskName);

							strMaskAtOneLevel = hMaskCommand.getCommandName();

							if (isTraceOn()) {
								debug("--- granted mask("+ilevel+") ["+strMaskAtOneLevel+"]");
							}
							if (checkMaskAccess(ilevel, 1, hMaskCommand, strMaskAtOneLevel, idOwner, lstMasks)) {
								ilevel = 1;
								continue;
							}
							if ((ilevel>=2) && checkMaskAccess(ilevel, 2, hMaskCommand, strMaskAtOneLevel, strM1CurrentRoleId, lstMasks)) {
								ilevel = 2;
								continue;
							}
							if ((ilevel>=3) && checkMaskAccess(ilevel, 3, hMaskCommand, strMaskAtOneLevel, strCurrentRoleId, lstMasks)) {
								ilevel = 3;
								continue;
							}
							if ((ilevel>=4) && checkMaskAccess(ilevel, 4, hMaskCommand, strMaskAtOneLevel, strCurrentProjectId, lstMasks)) {
								ilevel = 4;
								continue;
							}
							if ((ilevel>=5) && checkMaskAccess(ilevel, 5, hMaskCommand, strMaskAtOneLevel, strCurrentOrganizationId, lstMasks)) {
								ilevel = 5;
								continue;
							}
						} catch(Exception z) {
							debug("WARNING: mask ["+strMaskName+"] is invalid", z);
						}
					}
					
					int sizeOfLstMasks = lstMasks.size();
	
					if (sizeOfLstMasks > 1) {
						System.out.println("WARNING: more than one mask on best-so-far level ("+ilevel+") = "+sizeOfLstMasks);
					}
	
					// keep the first mask of the best level
					if (sizeOfLstMasks >= 1) {
						strMask = (String) lstMasks.get(0);
					}
				}
		
				// mask
				PLMUtil.writeString(pOutputStream, "$|mask|"+strMask);
	
				checkMaskTimer.stop();
			}

			// license
			if ("true".equalsIgnoreCase(getContextualProperty(optionalParameters, "requireClientLicenses", "true"))) {
				Timer LicenseTimer = Timer.get("get licenses", LoadPersonProviderTimer);
		
				String[] pLicense = LicenseUtil.getLicenses( _hContext, true );
				
				StringBuilder strLicList = new StringBuilder();
				
				for (int i=0; i<pLicense.length; i++) {			
					if (i>0) {
						strLicList.append(",");	//$NON-NLS-1$
					}
					strLicList.append(pLicense[i]);
				}
				
				if (isTraceOn()) {
					debug("Licenses: "+pLicense.length+", list={"+strLicList.toString()+"}");
				}
		
				pOutputStream.comment("### licenses");
				PLMUtil.writeString(pOutputStream, "$|lic_list|"+strLicList.toString());
		
				LicenseTimer.stop();
			}

			String	strLicServerList;
			CryptService scryptCS = new CryptService();
		
			// get server licenses
			Timer	timerServerLic = Timer.get("mcs licenses", LoadPersonProviderTimer);
			
			String[] pServerLicense = LicenseUtil.getLicenses( _hContext, false );
			
			StringBuilder strServerLicList = new StringBuilder();
			
			for (int ix=0; ix<pServerLicense.length; ix++) {
				if (ix>0) {
					strServerLicList.append(",");	//$NON-NLS-1
				}
				strServerLicList.append(pServerLicense[ix]);
			}
			
			if (isTraceOn()) {
				debug("Server Licenses: "+"list={"+strServerLicList.toString()+"}");
			}
			
			pOutputStream.comment("### server licenses");
			PLMUtil.writeString(pOutputStream, "$|{lic.@lic_mcs}|"+strServerLicList.toString());
			
			timerServerLic.stop();

			Timer AuthServerLicenseTimer = Timer.get("mcs licenses authorized", LoadPersonProviderTimer);

			// the authorized product list is sent encrypted to the client, in a dedicated option key
			StringBuilder strServerLicListAuthorized = new StringBuilder();
			int resultServerLicAuthorized = 0;
			try {
				Timer getAuthorizedProductsTimer = Timer.get("getAuthorizedProducts", AuthServerLicenseTimer);
				boolean internalDS = false;
				String[] pServerLicenseAuthorized = LicenseUtil.getAuthorizedProducts(_hContext, true );
				getAuthorizedProductsTimer.stop();
				resultServerLicAuthorized = pServerLicenseAuthorized == null ? 0 : pServerLicenseAuthorized.length;

				if (isTraceOn(3)) {
					debug("Authorized Server Licenses: "+resultServerLicAuthorized);
				}

				for (int ix=0; ix<pServerLicenseAuthorized.length; ix++) {
					String license = pServerLicenseAuthorized[ix];
					if (isTraceOn(3)) debug("Authorized Server License #"+ix+": "+license);
					if (license.equals("InternalDS")) {
						internalDS = true;
						break;
					}
				}
				if (internalDS) {
					Timer getAllLicensesTime = Timer.get("all server products (internalDS)", AuthServerLicenseTimer);						
					debug("INFO: Server License (InternalDS) - Retrieve all webclient products");					
					pServerLicenseAuthorized = MQL.execListWithParams(_hContext, "list product $1 where $2", "*", "webclient");
					getAllLicensesTime.stop();
				}
				
				resultServerLicAuthorized = pServerLicenseAuthorized == null ? 0 : pServerLicenseAuthorized.length;

				if (isTraceOn(3) && internalDS) {
					debug("Authorized Server Licenses (all): "+resultServerLicAuthorized);
				}

				for (int ix=0; ix<resultServerLicAuthorized; ix++) {
					String license = pServerLicenseAuthorized[ix];
					if (isTraceOn(3) && internalDS) debug("Server License #"+ix+" ["+license+"]");						
					if (strServerLicListAuthorized.length() > 0) {
						strServerLicListAuthorized.append(",");	//$NON-NLS-1
					}
					strServerLicListAuthorized.append(pServerLicenseAuthorized[ix]);
				}
				
				Timer	timerServerLicAuthorized = Timer.get("server license list stream", AuthServerLicenseTimer);

				// Crypt with a key built from the SecurityToken
				CryptKey hCryptKey = scryptCS.getSecretKeySpec(hCurrentToken.toString().getBytes());
				strLicServerList = scryptCS.encrypt(strServerLicListAuthorized.toString().getBytes(), hCryptKey);
				
				// write the authorized licenses in a specific option key
				PLMUtil.writeString(pOutputStream, "$|{lic.#@lic_servers}|"+strLicServerList);

				timerServerLicAuthorized.stop();
			} catch (Exception x1) {
				if ((x1 instanceof UnsupportedOperationException) == false) {
					x1.printStackTrace();
				}
				// on failure, send the list uncrypted
				strLicServerList = strServerLicListAuthorized.toString();

				PLMUtil.writeString(pOutputStream, "$|{lic.#@lic_servers}|"+strLicServerList);
			}

			if (isTraceOn(2)) {
				debug("Server Authorized Licenses: "+resultServerLicAuthorized+", list={"+strServerLicListAuthorized.toString()+"}");
				if (isTraceOn(3)) {
					debug("Server Authorized Licenses: raw="+strLicServerList);
				}
			}
				
			AuthServerLicenseTimer.stop();
			
			// Solution service login
			Timer SolutionServicesTimer = Timer.get("load solutions", LoadPersonProviderTimer);
			pOutputStream.comment("### SolutionServices.login");
			pOutputStream.setTimer(SolutionServicesTimer);
			
			try	{
				servicesCS.login(_hContext, strMask, scryptCS, pOutputStream);
			} catch (Exception e) {
				// trace and continue
				debug("", e);
			} finally {
				SolutionServicesTimer.stop();
			}

			if (isTraceOn()) {
				LoadPersonProviderTimer.stop();
				Timer.Logger logger = new Timer.Logger(_trace);
				logger.debug(LoadPersonProviderTimer);
				
				traceOut();
			}
		} catch (Throwable exc) {
			exceptionCaught = exc;
			if (isTraceOn()) {
				debug("loadSecurityEnv", exc);
				traceOut();
			}

			// generate error
			try {
				PLMUtil.writeString(pOutputStream, "$|err|"+exc.getMessage());
			} catch (IOException e) {
			}
		}

		// always write the end marker and close the stream, even if the block above failed
		try {
			pOutputStream.write(0);
			pOutputStream.close();
		} catch (Exception finallyexc) {
			printException("FATAL ERROR: Could not write END-BLOCK in the stream to be sent to the client", finallyexc);
			if (exceptionCaught == null) {
				throw new SecurityException("Login: could not send final login stream marker", finallyexc);
			}
		}

		if (exceptionCaught != null) {
			throw buildSidlException(strErrorlevel, STEP1, second_param, exceptionCaught);
		}
	}

	

	/**
	 * Change user/role current context.
	 * 
	 * This method is to be called by Authentications after a main loadSecurityEnv.
	 * The main-context must still be valid 
	 * @param strContext = the new context	
	 */
	public void switchContext(String strContext, CATISidlOutputStream stream) throws Exception
	{
		// trace objects
		long lStart = 0;
		long lStartCommands = 0;
		long lEndQueryCommands = 0;
		long lEndCheckCommands = 0;
		long lQueryCommandTime = -1;
		long lCheckCommandTime = -1;

		if (isTraceOn()) {
			traceIn("switchContext("+strContext+")");
			lStart = System.currentTimeMillis();
		}

		// output to the client
		PLMSecurityLoginFileOutputStream pOutputStream = null;

		try {
			// -------------------------------------------------------
			// 1) Check all are OK
			// -------------------------------------------------------

			// -- /****  Security preconditions ****/
			final Context frameCtx = _hContext;				// web framework context
			if (frameCtx == null) {
				throw new IllegalStateException("session has NO main context");
			}
			if (stream == null) {
				throw new IllegalArgumentException("output stream is null");
			}
			if (strContext == null || strContext.isEmpty()) {
				throw new IllegalArgumentException("missing security context parameter");
			}

			final String strctx = PLMUtil.M1RoleToContext(strContext);

			// current user
			final String strUser = _hContext.getUser();
			if (strUser == null || strUser.isEmpty()) {
				throw new IllegalArgumentException("main context has NO user");
			}

			// check strUser is assigned to context requested
			boolean bAssigned = false;
			PLMPosPerson posPerson = new PLMPosPerson(_hContext, strUser);
			@SuppressWarnings("unchecked")
			Vector<String> ctxlong = posPerson.getSecurityContextIds();

			for (Iterator iterator = ctxlong.iterator(); iterator.hasNext()
					&& bAssigned == false;) {
				String ctx = (String) iterator.next();
				if (ctx != null && ctx.equals(strctx)) {
					bAssigned = true;	// user is assigned to this context
				}
			}

			if (bAssigned == false) {
				String[] second_param = new String[] {strctx};
				debug("ERROR: User ["+strUser+"] is not assigned to ["+strctx+"] context");
				throw buildSidlException("SEVERE ERROR", "CATPLMx_switchContext_UserNotAssignedToContext", second_param, (String[])null);
			}

			if (isTraceOn()) {
				lStartCommands = System.currentTimeMillis();
			}

			// -------------------------------------------------------
			// 1bis) Check solutions are the same : if not, the context cannot be switched
			// -------------------------------------------------------
			SolutionServices solutionservice = null;
			try {
				solutionservice = SolutionServices.getService(_hContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// old and new solution names
			final String strOldSolutionName = getSolutionAndFamily(new PLMSecurityToken(_hContext), solutionservice).getSolutionName();
			final SolutionAndFamily newSolutionFamily = getSolutionAndFamily(new PLMSecurityToken(_hContext.getUser(), strContext, null), solutionservice);
			final String strNewSolutionName = newSolutionFamily.getSolutionName();
			boolean bEqualSolution = strNewSolutionName.equals(strOldSolutionName);

			debug("Comparing previous ("+strOldSolutionName+") to targeted ("+strNewSolutionName+") solution : "+bEqualSolution);

			// if not same solution
			if (bEqualSolution == false) {
				throw buildSidlException("SEVERE ERROR", "CATPLMx_switchContext_NotSameSolution", new String[]{strctx}, new String[]{strNewSolutionName, strOldSolutionName});
			}
		

			// -------------------------------------------------------
			// 2) switch the new security context on the session
			// -------------------------------------------------------
			frameCtx.resetRole(PLMUtil.ContextToM1Role(strContext));
			// get a new SecurityToken with the new strctx
			PLMSecurityToken securityToken = new PLMSecurityToken(frameCtx);

			// -------------------------------------------------------
			// 3) Now send the new entitlements to the client
			// -------------------------------------------------------

			pOutputStream = new PLMSecurityLoginFileOutputStream(new LoginOutputStream(stream), _hContext);

			// * provide strNewCtx as most important info
			final String strLongToken = securityToken.toString();
			pOutputStream.comment("### security token");
			pOutputStream.writeInt(1);
			pOutputStream.writeString(strLongToken);
			// login basic parameters
			pOutputStream.comment("### login parameters");
			String sCurrentSolutionName = loadSecurityEnvCtxInfos(securityToken, newSolutionFamily, pOutputStream);

			// context list
			pOutputStream.comment("### security contexts");
			boolean	bMultiContextSecurityCommand = hasMultiContextSecurityCommands();
			PLMPosPerson hCurrentPerson = new PLMPosPerson(_hContext, strUser);
			Vector hCurrentPersonContexts = new Vector();
			loadSecurityEnvPersonContextsForCommandsAccess(hCurrentPerson, bMultiContextSecurityCommand, sCurrentSolutionName,
															solutionservice, hCurrentPersonContexts, pOutputStream);

			if (isTraceOn()) {
				lEndQueryCommands = System.currentTimeMillis();
				lQueryCommandTime = lEndQueryCommands - lStartCommands;
			}

			// commands list
			pOutputStream.comment("### commands");
			Vector hGrantedCommands = new Vector();
			initGrantedCommandList(_hContext, hGrantedCommands);
			loadSecurityCommandsAccesses(securityToken, hCurrentPerson, bMultiContextSecurityCommand, hCurrentPersonContexts, hGrantedCommands, pOutputStream);

			if (isTraceOn()) {
				lEndCheckCommands = System.currentTimeMillis();
				lCheckCommandTime = lEndCheckCommands - lEndQueryCommands;
			}

			// end sequence
			pOutputStream.writeInt(0);

			debug("=> SUCCEEDED");
			
		} catch (Exception exc) {
			debug("=> FAILED", exc);

			if (stream != null) {
				try	{
					stream.writeInt(0);
				} catch (IOException e) {
					System.out.println("SEVERE: could not send status code interface response - Reason: "+e);
					e.printStackTrace(System.out);
				}
			}
			
			exc.printStackTrace(System.out);
			throw exc;
		} finally {
			if (isTraceOn()) {
				if (pOutputStream != null) {
					pOutputStream.close();
				}
				long lEnd = System.currentTimeMillis();
				debug("switchContext in "+new Long(lEnd - lStart).toString()+" ms");
				
				if (lQueryCommandTime >= 0) {
					debug(" | query commands: "+new Long(lQueryCommandTime).toString()+" ms");
				}
				
				if (lCheckCommandTime >= 0) {
					debug(" | check commands: "+new Long(lCheckCommandTime).toString()+" ms");
				}
			}
			
			traceOut();
		}
	}

	/**
	* <b>Abstract:</b> set the given security token as the current User one.
	* The security context of the token (and its location, if locations are active)
	* is applied to the M1 context.
	* @param securityToken The security token integrating the full set of information.
	* @return PLMSecurityToken result set.
	* @exception SecurityException.
	*/
	public PLMSecurityToken setSecurityToken(String securityToken) throws SecurityException, IllegalArgumentException {
		StringBuffer sb = new StringBuffer("setSecurityToken(").append(securityToken).append(")");
		debug(sb.toString());
		
		PLMSecurityToken hToken = null;
		try {
			hToken = new PLMSecurityToken(securityToken);
			// modifying M1 context
			setSecurityContextToM1Context(hToken.getSecurityContextId());
			
			if( PLMSecurityLocationManager.isActive() && hToken.getLocation() != null )
			{
				setSecurityLocationToM1Context(hToken.getLocation());
			}
			
		} catch (MatrixException e) {
			debug(sb.append(": raised exception: ").append(e.getMessage()).toString());
			throw new SecurityException(e.getMessage(), e);
		}
		catch (IllegalArgumentException e) {
			debug(sb.append(": raised IllegalArgumentException: ").append(e.getMessage()).toString());
			throw e;
		}
		
		return hToken;
	  }



	   /**
	     * <b>Abstract:</b> return the embedded context.
	     * This method is useful for interoperability with existing filtering mechanisms.
	     * @return Context the internal Context object.
	     * @exception SecurityException.
	     */
	    public Context getM1Context() throws SecurityException {
	        if (_hContext == null || !_bValid) {
	            throw new SecurityException("no valid context, as no login() was done before");
	        }
	        return _hContext;
	    }

		public String getCurrentUserId() throws SecurityException {
			 if (_hContext == null || !_bValid) {
		            throw new SecurityException("no valid context, as no login() was done before");
		        }
		        return _hContext.getUser();
		}

	/**
	* <b>Abstract:</b> reset the internal context objects to unvalid status and log out.
	* The connection with the databases is of course stopped.
	* @exception SecurityException.
	*/
	public void disconnect() throws SecurityException {
		_bValid = false;

		if (_hContext == null) {
			throw new SecurityException("logout() failed, as no login() was done before");
		} else {
			try {
				_hContext.shutdown();
				// the clear of context is to force Matrix DataBaseService
				// to clean-up the Context
				_hContext.setUser("");
				_hContext.setPassword("");
				_hContext.setSessionId("");
			} catch (MatrixException exc) {
				throw new SecurityException(exc.getLocalizedMessage(), exc);
			}
		}

	}

	/**
	* <b>Abstract:</b> return a PLM instance of person object according to the given id.
	* @return PLMPosPerson PLMPosPerson instance.
	*/
	public PLMPosPerson getPerson(String idPerson) throws MatrixException {
		return new PLMPosPerson(_hContext, idPerson);
	}

	/**
	* <b>Abstract:</b> return a Vector of found PLM instances of persons object according the given query.
	* @return Vector matching Person instances.
	*/
	public Vector queryPerson(String strQuery) throws MatrixException {
		Vector lstOfPeople = new Vector();

		try {
			PLMPosPerson.query(_hContext, strQuery, lstOfPeople);
		} catch (java.lang.IllegalArgumentException exc) {
			// no exceptions
		}

		if (isTraceOn()) {
			debug("queryPerson ["+strQuery+"] = "+lstOfPeople.size()+"element(s)");
			for (Iterator iterator = lstOfPeople.iterator(); iterator.hasNext(); ) {
				final PLMPosPerson aPerson = (PLMPosPerson) iterator.next();
				debug(" | "+aPerson.getId());
			}
		}

		return lstOfPeople;
	}

	/**
	* <b>Abstract:</b> return a Vector of found PLM instances of context object according the given query.
	* @return Vector matching Context instances.
	*/
	public Vector queryContext(String strQuery) throws MatrixException {
		Vector lstOfContexts = new Vector();

		try {
			PLMPosContext.query(_hContext, strQuery, lstOfContexts);
		} catch (java.lang.IllegalArgumentException exc) {
			// no exceptions
		}

		if (isTraceOn()) {
			debug("queryContext ["+strQuery+"] = "+lstOfContexts.size()+"element(s)");
			for (Iterator iterator = lstOfContexts.iterator(); iterator.hasNext(); ) {
				final PLMPosContext aContext = (PLMPosContext) iterator.next();
				debug(" | "+aContext.getId());
			}
		}

		return lstOfContexts;
	}


	// ---------------------------------------------------------------------
	// Private part
	// ---------------------------------------------------------------------

	private static class PrivilegedContext
	{
		boolean _hasPushed = false;
		String _role, _application;

		public void push(Context ctx) throws MatrixException
		{
			boolean mustPush = true;
			
			try
			{
				String userId = ctx.getUser();
				if( null != userId && false == userId.isEmpty() )
				{
					PLMPosPerson hCurrentPerson = new PLMPosPerson(ctx, ctx.getUser());
					if (hCurrentPerson.isSystemAdmin()) {
						mustPush = false;
						debug("INFO: user is already system admin");
					}
				}
			} catch (MatrixException exc) {} 

			if (mustPush)
			{
				if( null == _gsUserAgentPwd || null == _gsUserAgentId )
					throw new MatrixException("Privileged User was not initialized");
			
				try
				{
					_role = ctx.getRole();
					_application = ctx.getApplication();
					
					String vault = ctx.getVault() == null ? null : ctx.getVault().getName();

					if( isTraceOn(2) )
						debug("Before push: role="+_role+", application="+_application+" (vault="+vault+")");
					
					ContextUtil.pushContext(ctx, _gsUserAgentId, _gsUserAgentPwd, vault);
					
					if( isTraceOn(3) )
						debug("After push : role="+ctx.getRole()+", application="+ctx.getApplication());
					
					_hasPushed = true;
					
					try
					{
						if( differs(_role, ctx.getRole()) ) {
							if( isTraceOn(3) )
								debug("Reapply role");
							ctx.resetRole(_role);
						}
						if( differs(_application, ctx.getApplication()) ) {
							if( isTraceOn(3) )
								debug("Reapply application");
							ctx.setApplication(_application);
						}
					}
					catch(MatrixException e) {
						e.printStackTrace();
					}
				}
				catch( FrameworkException fwkExcpt ) {
					if( isTraceOn(1) )
						fwkExcpt.printStackTrace();
				
					clear();
					throw new MatrixException(fwkExcpt);
				}
			}
		}
		
		public void pop(Context ctx) throws MatrixException
		{
			try
			{
				if( _hasPushed )
				{
					try
					{
						ContextUtil.popContext(ctx);
						
						if( isTraceOn(1) )
							debug("Restored context: OK");
						
						try
						{
							if( differs(_role, ctx.getRole()) ) {
								if( isTraceOn(3) )
									debug("Reapply role");
								ctx.resetRole(_role);
							}
							if( differs(_application, ctx.getApplication()) ) {
								if( isTraceOn(3) )
									debug("Reapply application");
								ctx.setApplication(_application);
							}
						}
						catch(MatrixException e) {
							e.printStackTrace();
						}
					}
					catch( FrameworkException fwkExcpt ) {
						if( isTraceOn(1) )
							fwkExcpt.printStackTrace();
						
						fwkExcpt.printStackTrace();
						
						throw new MatrixException(fwkExcpt);
					}
				}
				
			} finally {
				clear();
				_hasPushed = false;
			}
		}
		
		private void clear() {
			_role = null;
			_application = null;
		}
		private boolean differs(String strValue1, String strValue2)
		{
			if( null == strValue1 )
			{
				if( null == strValue2 )
					return false;
				
				return true;
			}
			else {
				return !strValue1.equals(strValue2);
			}
		}
	
		private boolean isTraceOn(int iLevel) {
			return _trace.isTracing(iLevel);
		}
		
		private void debug(String strMsg) {
			_trace.traceText(strMsg);
		}
	}

	//
	// output stream to send size and code return to session client
	//
	private static class LoginOutputStream extends OutputStream
	{
		CATISidlOutputStream _out;
		
		public LoginOutputStream(CATISidlOutputStream loginStream) {
			_out = loginStream;
		}

		@Override
		public void write(int b) throws IOException {
			_out.writeInt(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			_out.write(b, off, len);
		}
		@Override
		public void write(byte[] b) throws IOException {
			_out.write(b);
		}
	}


	// session object
	private PrivilegedContext _pushedContext;

	private String	_gsUrl;				// url for connection
	private	boolean	_bValid;			// boolean representing current connection validity
	private	Context	_hContext;			// embedded context used to communicate

	/**
	* <b>Abstract:</b> Get the level logger for this class.
	* @return a reference to this object Logger.
	*/
	@Override
	protected Logger log() {
		return _trace;
	}

	private void init(String url) {
		_gsUrl = url;
		_bValid = false;
		_hContext = null;
	}

	//
	// M1Context is modified by this method 
	//
	private void setSecurityContextToM1Context(String strMainSecurityContext) throws MatrixException {
		if (_trace.isTracing(2))
			traceIn("setSecurityContextToM1Context("+strMainSecurityContext+")");

		//
		// modifying M1 context
		//
		Context ctx = _hContext;
		String  strNewContextToSet = "ctx::"+strMainSecurityContext;
		
		// check if this "new" context is a real ematrix role
		try {
			new Role(strNewContextToSet).open(ctx);
		} catch (MatrixException e) {
			// not a real role : pretend that the requested context is used as is
			strNewContextToSet = strMainSecurityContext;
		}
		
		try	{
			ctx.resetRole(strNewContextToSet);
		}		catch (MatrixException e) {
			_trace.traceText("EXCEPTION: "+e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			if (_trace.isTracing(2)) {
				_trace.traceText("-> M1 context = "+strNewContextToSet+", user = "+ctx.getUser());
				traceOut();
			}
		}
	}	

	private void setSecurityLocationToM1Context(String location) throws MatrixException
	{
		if( _trace.isTracing(2) )
			debug("setSecurityLocationToM1Context("+location+")");
	
		if( null != location && location.length() > 0 && null != new PLMSecurityLocation(location) ) {
			PLMSecurityLocationList locations = PLMSecurityLocationManager.getManager().getLocations(_hContext);
				
			PLMSecurityLocation location_obj = locations.getLocation(location);
				
			if( null == locations || null == location_obj )
				throw new IllegalArgumentException("Location '"+location+"' does not exist");
			
			_hContext.setCustomData("login_location", location_obj.getCustomData());
		}
	}

	//
	// print only the parameters
	//
	private void printExceptionParams(PLMSecurityLoginException exc, int iBundle) {
		int nb = exc.getNbParam(iBundle);
		
		if (nb > 0) {
			System.out.println(iBundle == 2 ? "Request parameters:" : iBundle == 4 ? "Diagnostic parameters:" : "Parameters("+iBundle+"):");
			for (int h=1; h <= nb; h++) {
				String param = exc.getMessageParam(iBundle, h);
				System.out.println(" #"+h+": "+param);
			}
		}
	}

	//
	// print the message, the parameters and the stack trace
	//
	private void printException(String msg, Throwable exc) {
		System.out.println(_gsStrongExceptionLine);
		System.out.println(msg);
		System.out.println(_gsWeakExceptionLine);
		
		if (exc != null && exc instanceof PLMSecurityLoginException) {
			PLMSecurityLoginException exc2 = (PLMSecurityLoginException)exc;
			printExceptionParams(exc2, 2);
			printExceptionParams(exc2, 4);
		}
		
		System.out.println("Exception:");
		exc.printStackTrace(System.out);
		System.out.println(_gsStrongExceptionLine);
	}

	private PLMSecurityLoginException buildSidlException(String errorlevel, String errorstep, String[] second_param, Throwable exc) {
		PLMSecurityLoginException sidlExc = exc		!= null ? new PLMSecurityLoginException(exc, "CATPLMxProviderLoginMsg", errorstep)
				: new PLMSecurityLoginException("CATPLMxProviderLoginMsg", errorstep);

		// bundle 2 = request parameters, bundle 4 = diagnostic parameters
		if (second_param != null) {
			sidlExc.setNbParam(2, second_param.length);
		}
		if (exc != null) {
			sidlExc.setNbParam(4, 2);
		}

		if (second_param != null) {
			setErrorParameters(sidlExc, 2, second_param);
		}
		if (exc != null) {
			setErrorParameters(sidlExc, 4, new String[]{exc.getClass().getName(), exc.getMessage()});
		}

		printException(errorlevel+": "+errorstep, sidlExc);

		return sidlExc;
	}

	private PLMSecurityLoginException buildSidlException(String errorlevel, String errorstep, String[] second_param, String[] exc) {
		PLMSecurityLoginException sidlExc = new PLMSecurityLoginException("CATPLMxProviderLoginMsg", errorstep);

		// bundle 2 = request parameters, bundle 4 = diagnostic parameters
		if (second_param != null) {
			sidlExc.setNbParam(2, second_param.length);
		}
		if (exc != null) {
			sidlExc.setNbParam(4, exc.length);
		}

		if (second_param != null) {
			setErrorParameters(sidlExc, 2, second_param);
		}
		if (exc != null) {
			setErrorParameters(sidlExc, 4, exc);
		}

		printException(errorlevel+": "+errorstep, sidlExc);

		return sidlExc;
	}

	private void setErrorParameters(CATSidlException sidlExc, int type, String[] params) {
		for (int i = 0; i < params.length; i++)
			sidlExc.setMessageParam(type, i + 1, params[i]);
	}

	private boolean checkMaskAccess(int ilevel, int ilevelNew, PLMSecurityCommand hMaskCommand, String strCommandMaskName, String strUserGranted, Vector lstMasks) {
		boolean result;

		result = hMaskCommand.hasAccess(strUserGranted); 

		if (result) {
			if (ilevelNew < ilevel) {
				lstMasks.clear();
			}
			lstMasks.add(strCommandMaskName);

			if (isTraceOn())
				debug("    | granted("+ilevelNew+") to: "+strUserGranted);
		}

		return result;
	}


	/**
	* Checks whether the given user, in the given security context, has the given access
	* on the business object whose type, name and revision are parameters.
	* The current person must have administration access.
	* @param user_name - name of the user to check
	* @param user_security_context - security context of the user
	* @param strObjectType - BusinessObject type
	* @param strObjectName - BusinessObject name
	* @param strObjectRevision - BusinessObject revision
	* @param iAccessMask - access to check
	* @return boolean true if the access is granted
	* @exception IllegalArgumentException
	*/
	public boolean checkAccess(String user_name, String user_security_context, String strObjectType, String strObjectName, String strObjectRevision, short iAccessMask)
			throws IllegalArgumentException, MatrixException
	{
		if (isTraceOn()) traceIn("checkAccess("+user_name+", "+user_security_context+", {"+strObjectType+", "+strObjectName+", "+strObjectRevision+"}, "+iAccessMask+")");

		boolean bAccess = false;

		if (_trace.isTracing(1)) {
			_trace.traceText("User in: "+_hContext.getUser());
			_trace.traceText("Security context in: "+_hContext.getRole());
		}
		
		// Check that the person is allowed to make this request
		boolean bIsAdminAccessAllowed = checkAdminAccess();
		
		if (bIsAdminAccessAllowed) {			
			boolean bHasPushed = false;
			
			if ((0 < user_name.length() && false == user_name.equals(_hContext.getUser())) ||
				(0 < user_security_context.length() && false == ("ctx::"+user_security_context).equals(_hContext.getRole())))
			{
				pushUserAgentContext();
			
				try {
					ContextUtil.pushContext(_hContext, user_name, "", "");
					bHasPushed = true;
				} catch(MatrixException e) {
					popUserAgentContext();
					traceOut("Error: Couldn't push user context", e);
					throw e;
				}
			}

			try
			{
				// check strUser is assigned to context requested
				if ((0 < user_security_context.length() && false == PLMUtil.ContextToM1Role(user_security_context).equals(_hContext.getRole())))
				{
					boolean bAssigned = false;
					PLMPosPerson posPerson = new PLMPosPerson(_hContext, user_name);
					@SuppressWarnings("rawtypes")
					Vector ctxlong = posPerson.getSecurityContextIds();
					for (Iterator iterator = ctxlong.iterator(); iterator.hasNext() && bAssigned == false;) {
						String ctx = (String) iterator.next();
						if (ctx != null && ctx.equals(user_security_context)) {
							setSecurityContextToM1Context(user_security_context);
							bAssigned = true;	// user is assigned to this context
						}
					}

					if (bAssigned == false) {
						traceOut("Error: User ["+user_name+"] is not assigned to ["+user_security_context+"] context");
						throw new MatrixException("User ["+user_name+"] is not assigned to ["+user_security_context+"] context");
					}
				}
				else if (0 < user_name.length() && 0 == user_security_context.length()) {
					traceOut("Error: No security context argument provided");
					throw new IllegalArgumentException("No security context argument provided");
				}

				BusinessObject boObj = new BusinessObject(strObjectType, strObjectName, strObjectRevision, "");
				bAccess = boObj.checkAccess(_hContext, iAccessMask);
			
			} finally {
				if (bHasPushed) {
					ContextUtil.popContext(_hContext);
					popUserAgentContext();
				}
				
				if (_trace.isTracing(1)) {
					_trace.traceText("User out: "+_hContext.getUser());
				}
			}
		} else {
			traceOut("Error: User ["+_hContext.getUser()+"] doesn't have administration access");
			throw new MatrixException("User ["+_hContext.getUser()+"] doesn't have administration access");
		}
		
		traceOut(((Boolean)bAccess).toString());
		return bAccess;
	}

	public boolean[] checkAccess(String user_name, String user_security_context, String strObjectType, String strObjectName,
								String strObjectRevision, short[] iAccessMasks)
			throws IllegalArgumentException, MatrixException
	{
		if (isTraceOn()) traceIn("checkAccess("+user_name+", "+user_security_context+", {"+strObjectType+", "+strObjectName+", "+strObjectRevision+"}, "+iAccessMasks+")");

		if (user_name == null || user_security_context == null || strObjectType == null || 
			strObjectName == null || strObjectRevision == null || iAccessMasks == null)
		{
			IllegalArgumentException excp = new IllegalArgumentException("At least one argument is null");
			traceOut("", excp);
			throw excp;
		}
			
		boolean[] bAccess = new boolean[iAccessMasks.length];

		if (_trace.isTracing(1)) {
			_trace.traceText("User in: "+_hContext.getUser());
			_trace.traceText("Security context in: "+_hContext.getRole());
		}
		
		// Check that the person is allowed to make this request
		boolean bIsAdminAccessAllowed = checkAdminAccess();
		
		if (bIsAdminAccessAllowed) {			
			boolean bHasPushed = false;
			boolean bObjectExists = false;
						
			if ((0 < user_name.length() && false == user_name.equals(_hContext.getUser())) ||
				(0 < user_security_context.length() && false == ("ctx::"+user_security_context).equals(_hContext.getRole())))
			{
				pushUserAgentContext();

				StringBuilder sb = new StringBuilder();
				sb.append("temp query businessobject $1 $2 $3 select $4");
				String[] painArgv = new String[4];
				painArgv[0] = strObjectType;
				painArgv[1] = strObjectName;
				painArgv[2] = strObjectRevision;
				painArgv[3] = "name";

				String	szUserCtxAltered = MqlUtil.mqlCommand(_hContext, sb.toString(), painArgv);

				bObjectExists = (0 < szUserCtxAltered.length());
					
				try {
					ContextUtil.pushContext(_hContext, user_name, "", "");
					bHasPushed = true;
				} catch(MatrixException e) {
					popUserAgentContext();
					traceOut("Error: Couldn't push user context", e);
					throw e;
				}
			}

			try
			{
				// check strUser is assigned to context requested
				if ((0 < user_security_context.length() && false == PLMUtil.ContextToM1Role(user_security_context).equals(_hContext.getRole())))
				{
					boolean bAssigned = false;
					PLMPosPerson posPerson = new PLMPosPerson(_hContext, user_name);
					@SuppressWarnings("rawtypes")
					Vector ctxlong = posPerson.getSecurityContextIds();
					for (Iterator iterator = ctxlong.iterator(); iterator.hasNext() && bAssigned == false;) {
						String ctx = (String) iterator.next();
						if (ctx != null && ctx.equals(user_security_context)) {
							setSecurityContextToM1Context(user_security_context);
							bAssigned = true;	// user is assigned to this context
						}
					}

					if (bAssigned == false) {
						traceOut("Error: User ["+user_name+"] is not assigned to ["+user_security_context+"] context");
						throw new MatrixException("User ["+user_name+"] is not assigned to ["+user_security_context+"] context");
					}
				}
				else if (0 < user_name.length() && 0 == user_security_context.length()) {
					traceOut("Error: No security context argument provided");
					throw new IllegalArgumentException("No security context argument provided");
				}

				BusinessObject boObj = new BusinessObject(strObjectType, strObjectName, strObjectRevision, "");
				try {
					for (int i=0; i < iAccessMasks.length; i++)	{
						bAccess[i] = boObj.checkAccess(_hContext, iAccessMasks[i]);
						if (_trace.isTracing(1)) {
							_trace.traceText("Access[" + iAccessMasks[i] + "]: " + ((Boolean)bAccess[i]).toString());
						}
					}
				} catch(MatrixException e) {
					// the object exists but cannot be read by the user : no access at all
					if( !bObjectExists ) {
						throw e;
					}
					
					for (int i=0; i < iAccessMasks.length; i++)	{
						bAccess[i] = false;
					}
				}	
			} finally {
				if (bHasPushed) {
					ContextUtil.popContext(_hContext);
					popUserAgentContext();
				}
				
				if (_trace.isTracing(1)) {
					_trace.traceText("User out: "+_hContext.getUser());
				}
			}
			traceOut();
		} else {
			traceOut("Error: User ["+_hContext.getUser()+"] doesn't have administration access");
			throw new MatrixException("User ["+_hContext.getUser()+"] doesn't have administration access");
		}
		
		return bAccess;
	}


	private boolean isAssignedToSecurityContext(String idUser, String securityContext) throws Exception
	{
		if (idUser == null || idUser.isEmpty() || securityContext == null || securityContext.isEmpty()) {
			return false;
		}
		StringList contexts = new PLMPosPerson(_hContext, idUser).getSecurityContextIds();
		return contexts != null && (contexts.contains(securityContext) || contexts.contains(PLMUtil.M1RoleToContext(securityContext)));
	}

	private String getServerInstanceID() throws Exception
	{
		return _hContext == null ? _gsServerID : ServerIdentity.getServerIdentity(_hContext);
	}

	public final void initPrivilegedUser(Context ctx) throws MatrixException
	{
		if (isTraceOn()) traceIn("initPrivilegedUser()");	
		
		long time = 0;
		if (isTraceOn()) {
			time = System.currentTimeMillis();
		}

	    try {
	    	if (_gsUserAgentId == null || _gsUserAgentId.length() <= 0) {
	    		_gsUserAgentId = PropertyUtil.getSchemaProperty(ctx, "person_UserAgent");	
	    	}
	    } catch(Throwable ignore) {
	    }
	    
	    if (_gsUserAgentId == null || _gsUserAgentId.length() <= 0) {
	     	_gsUserAgentId = "User Agent"; // default user agent name
	    }

	    if (_gsUserAgentPwd == null)
		{
			String	args[] = null;
			String	margs[] = null;
			
			try
			{
				debug("INFO: init user agent info");
				_gsUserAgentPwd = (String) JPO.invoke(ctx, _gsUserAgentJPO, (String[])args, _gsUserAgentJPOMethod, (String[])margs, String.class);
			} catch (MatrixException e) {
				if (!isTraceOn()) {
					e.printStackTrace();
				}
				traceOut("", e);
				throw e;
			}
		}

		if (isTraceOn()) {
			traceOut("has initialized Privileged User information in "+new Long(System.currentTimeMillis() - time).toString()+"ms");
		}
	}

	private void initSecurity(Context ctx) throws Exception
	{
		initPrivilegedUser(_hContext);
		
		// more initialization only when a sensible connection is done
		if (0 < _hContext.getUser().length()) {
			pushUserAgentContext();
			
			// initialize policy chooser utility
			PLMPolicyChooser.initialize(ctx);
			
			InstallConfigManager	hInstallManager = new InstallConfigManager();
			
			try {
				hInstallManager.getInstallConfig(ctx);
			} catch (Exception e) {
				// ignored
			}
			
			popUserAgentContext();
		} else {
			if( _trace.isTracing(1) )
				_trace.traceText("Warning: Initialization partially skipped (anonymous user)");
		}
	}
	
	// commands are queried once per tenant and cached
	private synchronized void initGrantedCommandList(Context ctx, Vector	outGrantedCommands) throws Exception
	{
		long timePerformance = 0;
			
		if( isTraceOn() ) {			
			traceIn("initGrantedCommandList");
			timePerformance = System.currentTimeMillis();
		}

		final TSTenant tenant = new TSTenant(ctx);	
		Vector commands = _glGrantedCommands.get(tenant);

		if (commands == null) {
			commands = new Vector();
			
			try {
				// get commands
				PLMSecurityCommand.query(ctx, "*", false, commands);
				
				if (_trace.isTracing(1))
					_trace.traceText("available commands: "+commands.size());
				
			} catch (Exception e) {
				// non sense to continue if command query fails !
				e.printStackTrace();
				
				// exit now 
				traceOut();
				throw e;
			}
			
			_glGrantedCommands.put(tenant, commands);
			
			if (isTraceOn()) {
				traceOut("has initialized granted commands list in "+new Long(System.currentTimeMillis() - timePerformance).toString()+"ms");
			}
		} 
	
		if (outGrantedCommands != null) {
			outGrantedCommands.addAll(commands);
		}
		
		if (isTraceOn()) {
			traceOut();
		}		
	}

}
