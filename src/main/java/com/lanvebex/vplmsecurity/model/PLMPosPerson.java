package com.lanvebex.vplmsecurity.model;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.PLMSecurityLocationManager;
import com.lanvebex.vplmsecurity.PLMSecurityManager;
import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.PLMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import matrix.db.Context;
import matrix.db.Person;
import matrix.db.Role;
import matrix.db.RoleItr;
import matrix.db.RoleList;
import matrix.db.User;
import matrix.db.UserItr;
import matrix.db.UserList;
import matrix.util.MatrixException;
import matrix.util.StringItr;
import matrix.util.StringList;

public class PLMPosPerson extends PLMPosUser
{
	private static final String TYPE_ADMIN_PERSON		= "person";
	private static final String PROPERTY_PREFERRED_CONTEXT = "preference_VPLMIntegVPLMContext";
	private static final String PROPERTY_PREFERRED_LOCATION = "preference_Location";
	private static final String PREFERRED = "preferred";
	
	private Person			_hPerson	= null;

	private static Logger	_trace		= Logger.getLogger("Security");

	/**
	 * Query all persons in Matrix satisfying namePattern. The argument namePattern may contain * character
	 * @param context
	 * @param namePattern
	 * @param persons
	 * @return true, if persons.size() > 0
	 * @throws MatrixException
	 */
	public static boolean query(Context context, String namePattern, Vector persons)
		throws IllegalArgumentException, MatrixException
	{
		if (persons == null) throw new IllegalArgumentException("PLMPosPerson.query(): person list parameter is null");
		String pattern = namePattern;
		// A null or empty pattern lists every person.
		if (pattern == null || pattern.length() == 0) pattern = "*";

		String[] obList = MQL.execListWithParams(context, "list person $1", pattern);
		// The list is cleared only after the query returns, so a failing query leaves the caller's
		// list unchanged.
		persons.clear();

		for (int i = 0; i < obList.length; i++)
		{
			String obName = obList[i];
			// Empty lines of the output are skipped.
			if (obName.length() > 0)
			{
				persons.add(new PLMPosPerson(context, obName));
			}
		}

		return (persons.size() > 0);
	}

	public PLMPosPerson(Context iContext, String iPersonName) throws MatrixException
	{
		super(iContext, iPersonName);

		// Create Matrix Person
		_hPerson = new Person(iPersonName);
		// Opening fails with MatrixException when the person does not exist.
		_hPerson.open(iContext);
	}

	public String getM1Type()
	{
		return "Person";
	}

	public boolean isSystemAdmin()
	{
		return _hPerson.isSystemAdmin();
	}

	/**
	 * Create a Person in Matrix PLM database
	 * @return true
	 * @throws MatrixException
	 */
	public boolean create(String iPassword, boolean to_be_admin, boolean is_system, boolean is_business) throws MatrixException
	{
		// add person PersonName, password iPassword, notpasswordexpired, notneverexpires, admin 'all'
		List args = new ArrayList();
		// Names and password go in as $ parameters, and keywords are appended literally. The
		// password is $2 only when it is non-empty.
		StringBuilder stringBuilder = new StringBuilder("add person $1");
		args.add(_id);

		if (iPassword != null && iPassword.length() > 0)
		{
			stringBuilder.append(" password $2");
			args.add(iPassword);
		}

		stringBuilder.append(" notpasswordexpired");
		stringBuilder.append(" notneverexpires");
		if (to_be_admin)
		{
			stringBuilder.append(" admin all");
		}
		if (is_system)
		{
			stringBuilder.append(" type system");
		}
		if (is_business)
		{
			stringBuilder.append(" type business");
		}
		
		// Application and full types are always added, after the optional system and business
		// types.
		stringBuilder.append(" type application type full");
		stringBuilder.append(" access all");

		MQL.exec(_hContext, stringBuilder.toString(), false, (String[]) args.toArray(new String[0]));

		// Update internal matrix object
		_hPerson = new Person(_id);
		// Reopened so this object reflects the newly created person.
		_hPerson.open(_hContext);
		return true;
	}

	public boolean create() throws MatrixException
	{
		return create(null, false, false, false);
	}

	/**
	 * Get full name of person
	 * @return the full name, or the person name if none is set
	 * @throws MatrixException
	 */
	public String getFullName() throws MatrixException
	{
		// print person $PersonName select fullname dump
		String fullName = MQL.exec(_hContext, "print person $1 select fullname dump", false, _id);
		// An empty full name falls back to the person name.
		if (fullName.length() == 0)
		{
			fullName = _id;
		}
		return fullName;
	}

	/**
	 * Get security context of person
	 * @return list of strings contains (dump to string) an ID of security context
	 * @throws MatrixException 
	 */
	public StringList getSecurityContextIds() throws MatrixException
	{
		if ( _trace.isTracing(2) )
		{
			_trace.traceText("getSecurityContextIds(), person=" + _id);
			_trace.traceIndent();
		}
		
		StringList roles = new StringList();

		// get all direct assignments 
		UserList assignments = _hPerson.getAssignments(_hContext);
		UserItr assignIt = new UserItr(assignments);
		while (assignIt.next())
		{
			User assign = (User) assignIt.obj();
			if (assign instanceof Role)
			{
				String roleName = assign.toString();
				if (roleName.startsWith("ctx::"))
				{
					// get context id
					String ctxId = roleName.substring(5);// ignore 'ctx::'

					// Building PLMPosContext is the existence check. For a role "ctx::X" the id is
					// "X", and the role is skipped when X does not exist.
					try
					{					
						// Check context exist
						PLMPosContext ctx = new PLMPosContext(_hContext, ctxId);
	
						// Add only context object does exist
						roles.addElement(ctxId);
						
						if ( _trace.isTracing(2) )
							_trace.traceText("| add direct: " + ctxId);
					}
					catch (IllegalArgumentException e)
					{
						// Exception => context object does NOT exists
					}
				}
			}
		}

		// get also indirect assignments (i.e. assignments inherited from groups or organizations)
		RoleList list = _hPerson.getIndirectSecurityContexts(_hContext);
		// A context that is both direct and inherited appears twice in the result, because no
		// duplicates are removed.
		RoleItr ctxIt = new RoleItr(list);
		while (ctxIt.next())
		{
			Role r = (Role) ctxIt.obj();
			String roleName = r.toString();
			if (roleName.startsWith("ctx::"))
			{
				// get context id
				String ctxId = roleName.substring(5); // ignore 'ctx::'

				try
				{
					// Check context exist
					PLMPosContext ctx = new PLMPosContext(_hContext, ctxId);
					
					// Add only context object does exist
					roles.addElement(ctxId);
					
					if ( _trace.isTracing(2) )
						_trace.traceText("| add indirect: " + ctxId);
				}
				catch (IllegalArgumentException e)
				{
					// Exception => context object does NOT exists
				}
			}
		}

		
		if ( _trace.isTracing(2) )
		{
			_trace.traceUnindent();
			_trace.traceText( "getSecurityContextIds(), returns " + roles.size() + " element(s)" );
		}
		
		return roles;
	}

	public Vector getSecurityContexts() throws MatrixException 
	{
		StringList ctxIds = getSecurityContextIds();
		StringItr ctxIt = new StringItr(ctxIds);
		Vector vCtx = new Vector();
		while (ctxIt.next())
		{
			String ctxId = (String) ctxIt.obj();
			// Null or empty ids are skipped. Each context is built again, so one removed in
			// between is dropped.
			if (ctxId != null && ctxId.length()>0)
			{
				try
				{
					PLMPosContext ctx = new PLMPosContext(_hContext, ctxId);
					vCtx.addElement(ctx);
				}
				catch (IllegalArgumentException e)
				{
					// context does NOT exists
				}
			}
		}
		return vCtx;
	}

	/**
	 * Add a security context to given user
	 * @param iCtx is the context to be added to person
	 * @return false, if the context is already assigned to person
	 * @throws MatrixException
	 */
	public boolean addContext(PLMPosContext iCtx) throws MatrixException, IllegalArgumentException
	{
		String ctxId = iCtx.getId();
		
		// Assert the context does exists
		if (iCtx.isValidAdminObject() == false)
		{
			throw new IllegalArgumentException("Context '" + ctxId + "' does not exist");
		}
		
		// A context already present directly or through a group or organization returns false and
		// changes nothing.
		StringList ids = getSecurityContextIds();
		StringItr it = new StringItr(ids);
		while (it.next())
		{
			// check if the iCtx context was already added
			String id = (String) it.obj();
			if (id != null)
			{
				if (id.equals(ctxId))
					return false;
			}
		}

		String roleName = PLMUtil.ContextToM1Role(ctxId);
		// modify person $Person assign role $Role
		MQL.exec(_hContext, "modify person $1 assign role $2", false, _id, roleName);
		return true;
	}

	/**
	 * Remove a security context of given user
	 * @param iCtx is the context to be removed from person
	 * @return false, if iCtx doesn't exist in the person security context list
	 * @throws MatrixException
	 */
	public boolean removeContext(PLMPosContext iCtx) throws MatrixException, IllegalArgumentException
	{
		String ctxId = iCtx.getId();

		// Assert the context does exists
		if (iCtx.isValidAdminObject() == false)
		{
			throw new IllegalArgumentException("Context '" + ctxId + "' does not exist");
		}

		StringList ids = getSecurityContextIds();
		StringItr it = new StringItr(ids);
		while (it.next())
		{
			// check if the iCtx context is assigned
			String id = (String) it.obj();
			if (id != null)
			{
				// The match may come from an indirect assignment. The remove command is still
				// issued for it.
				if (id.equals(ctxId))
				{
					String roleName = PLMUtil.ContextToM1Role(ctxId);
					// modify person $Person remove assign role $Role
					MQL.exec(_hContext, "modify person $1 remove assign role $2", false, _id, roleName);
					return true;
				}
			}
		}
		return false;
	}
	

	// get/set Preferred Security Context
	public String getPreferredSecurityContext() throws MatrixException
	{
		// print person $PersonName select $PropertyPath dump
		String[] ctxName = MQL.execListWithParams(_hContext, "print person $1 select $2 dump", _id, "property[" + PROPERTY_PREFERRED_CONTEXT + "].value");

		// Without the property the result is "". Only the first output line is used.
		if (ctxName != null && ctxName.length > 0) return ctxName[0];
		else return "";
	}
	
	public String checkAndSetPreferredSecurityContext(String iCtxId) throws MatrixException
	{
		String personName = _id;
		
		//DEBUG
		StringBuilder debugStrBuilder = new StringBuilder("person.setPreferredSecurityContext(");
		debugStrBuilder.append(personName).append(",").append(iCtxId).append(")");
		debug( debugStrBuilder.toString() );
		
		// A null id becomes "", which selects the stored preference.
		String ctxName = iCtxId != null ? PLMUtil.M1RoleToContext(iCtxId) : "";
		
		try {
			String oldCtxName = getPreferredSecurityContext();
			debug( debugStrBuilder.toString() + ", preferred: " + oldCtxName );
			
			// An empty request falls back to the stored preference. It throws when none is stored.
			if (ctxName.length() == 0)
			{
				// If no preferred context is specified then switch to the preferred context
				ctxName = oldCtxName;
				if (ctxName.length() == 0) {
					String errorMsg = "User [" + personName + "] has no preferred security context";
					debugStrBuilder.append(": FAILED (" + errorMsg + ")" );
					debug( debugStrBuilder.toString() );
					throw new MatrixException(errorMsg);
				}
			}		    
			// Both a requested and a stored context must be among the person's current contexts.
			if (!getSecurityContextIds().contains(ctxName)) {
				// User is not assigned to security context
				String errorMsg = "User [" + personName + "] is not assigned to [" + ctxName + "] context";
				debugStrBuilder.append(": FAILED (" + errorMsg + ")" );
				debug( debugStrBuilder.toString() );
				throw new MatrixException(errorMsg);
			}
	
			// Update preferred context
			// ========================
			if ( iCtxId != null && 0 < iCtxId.length() &&
			     ! ctxName.equals(oldCtxName) )
			{
				debug( debugStrBuilder.toString() + ": INFO: preferred context is different from preivous one - Changing it..." );
				
				PLMSecurityManager sec = new PLMSecurityManager(_hContext);
				
				// Pushed before the write and popped in finally, so the user agent is restored
				// when the write fails.
				sec.pushUserAgentContext(); // Change user agent context for SU token in matrix-admin
				
				try
				{
					PLMUtil.setAdminProperty(_hContext, TYPE_ADMIN_PERSON, personName, PROPERTY_PREFERRED_CONTEXT, ctxName);
				}
				catch (Exception e) {
					String errorMsg = "Couldn't set [" + ctxName + "] as preferred context of user [" + personName + "] - Reason: " + e.getMessage();
					debugStrBuilder.append(": FAILED (" + errorMsg + ")" );
					debug( debugStrBuilder.toString() );
					throw e;
				}
				
				finally
				{
					// Reset previous user agent parameters
					sec.popUserAgentContext();
				}			    
		    }
			
			debugStrBuilder.append(": OK, returning context: " + ctxName );
			debug( debugStrBuilder.toString() );
			
			return ctxName;
		}
	    catch (MatrixException mxe){
	    	throw mxe;
	    } catch (Exception e) {
	    	throw new MatrixException(e);
		} 
	}

	// get/set Preferred Location
	public String getPreferredLocation() throws MatrixException
	{
		// print person $PersonName select $PropertyPath dump
		String[] locationName = MQL.execListWithParams(_hContext, "print person $1 select $2 dump", _id,  "property[" + PROPERTY_PREFERRED_LOCATION + "].value");

		if (locationName != null && locationName.length > 0) return locationName[0];
		else return "";
	}
	
	public String checkAndSetPreferredLocation(String iLocation) throws MatrixException
	{
		String personName = _id;
		
		//DEBUG
		StringBuilder debugStrBuilder = new StringBuilder("person.checkAndSetPreferredLocation(");
		debugStrBuilder.append(personName).append(",").append(iLocation).append(")");
		debug( debugStrBuilder.toString() );
		
		String locationName = iLocation != null ? iLocation : "";
		
		try {
			// An empty value or "preferred" means the stored location is used.
			boolean useGivenLocation = locationName.length() != 0 &&  !PREFERRED.equals(locationName); 
			
			// When the preferred location is enforced, an explicit location is required. This is
			// checked before the stored one is read.
			if (!useGivenLocation 
			    && PLMSecurityLocationManager.isPreferredLocationEnforced() )
			{
				String errorMsg = "A Location must be EXPLICITELY selected";
				debugStrBuilder.append(": FAILED (" + errorMsg + ")" );
				debug( debugStrBuilder.toString() );
				throw new MatrixException(errorMsg);				
			}
				
			String oldLocation = getPreferredLocation();
			debug( debugStrBuilder.toString() + ", preferred: " + oldLocation );
			
			// With "preferred" passed, iLocation is non-empty but locationName now equals
			// oldLocation, so nothing is written below.
			if (useGivenLocation == false )
			{
				locationName = oldLocation;
				if (locationName.length() == 0) {
					String errorMsg = "User [" + personName + "] has no preferred location";
					debugStrBuilder.append(": FAILED (" + errorMsg + ")" );
					debug( debugStrBuilder.toString() );
					throw new MatrixException(errorMsg);
				}
			}		    		    			
			
			// Update preferred Location
			// ========================
			if ( iLocation != null && 0 < iLocation.length() &&
			     ! locationName.equals(oldLocation) )
			{				
				debug( debugStrBuilder.toString() + ": INFO: preferred location is different from previous one - Changing it..." );
				
				PLMSecurityManager sec = new PLMSecurityManager(_hContext);		
				sec.pushUserAgentContext(); // Change user agent context for SU token in matrix-admin
		    
				try
				{
					PLMUtil.setAdminProperty(_hContext, TYPE_ADMIN_PERSON, personName, PROPERTY_PREFERRED_LOCATION, locationName);
				}
				catch (Exception e) {
					String errorMsg = "Couldn't set [" + locationName + "] as preferred location of user [" + personName + "] - Reason: " + e.getMessage();
					debugStrBuilder.append(": FAILED (" + errorMsg + ")" );
					debug( debugStrBuilder.toString() );
					throw e;
				}
				
				finally
				{
					// Reset previous user agent parameters
					sec.popUserAgentContext();
				}			    
		    }
			
			debugStrBuilder.append(": OK, returning location: " + locationName );
			debug( debugStrBuilder.toString() );
			
			return locationName;
		}
	    catch (MatrixException mxe){
	    	throw mxe;
	    } catch (Exception e) {
	    	throw new MatrixException(e);
		} 
	}

	private void debug(String iMsg)
	{
		// Messages are built by callers even when tracing is off. Only the output depends on level
		// 1.
		if ( _trace.isTracing(1) )
		{
			_trace.traceText( iMsg );
		}	
	}	
}
