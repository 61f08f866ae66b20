/*
 * Models a security context whose ID has the form role.org.project and is stored in the database
 * as a role. The constructor splits the ID into role, organization and project parts. query lists
 * matching database roles, converts each to a context ID and builds one object per role. Accessors
 * wrap the parts as role or group objects that share the same database context.
 */
package com.lanvebex.vplmsecurity.model;

import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.PLMUtil;

import java.util.Vector;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMPosContext
extends PLMPosUser {

	private String _sOrg;
	private String _sRole;
	private String _sProject;

	/**
	 * Clears and refills oContexts and returns true when at least one context was found. A null or
	 * empty name becomes "*", which matches every ctx:: role.
	 */
	static public boolean query (Context iContext, String iName, Vector oContexts)
	throws IllegalArgumentException, MatrixException {
		if ( oContexts == null )
			throw new IllegalArgumentException ("PLMPosContext.query(): context list parameter is null");
		String name = iName;
		if ( name == null || name.length () == 0 )
			name = "*";
		String query = "ctx::" + name;
		String[] roles = MQL.execListWithParams (iContext, "list role $1", query);
		oContexts.clear ();
		for (int i=0; i<roles.length; i++) {
			String role = roles [i];
			// Empty entries in the role list are skipped.
			if ( role.length () > 0 ) {
				String context = PLMUtil.M1RoleToContext (role);
				oContexts.add (new PLMPosContext (iContext, context));
			}
		}
		return oContexts.size () > 0;
	}

	public PLMPosContext (Context iContext, String iId)
	throws IllegalArgumentException {
		super (iContext, iId);
		// Parsing example: "Designer.OrgA.Proj1" gives role "Designer", org "OrgA" and project
		// "Proj1". With "A.B.C.D" the org becomes "B.C", because the last dot ends it.
		int p1 = iId.indexOf (".");
		if ( p1 > 0 ) {
			_sRole = iId.substring (0, p1);
			int p2 = iId.lastIndexOf (".");
			// Rejects an ID with a single dot or an empty org, such as "A.B" or "A..B". An empty
			// project, as in "A.B.", is accepted.
			if ( p2 > p1+1 ) {
				_sOrg = iId.substring (p1+1, p2);
				_sProject = iId.substring (p2+1, iId.length ());
			} else
				throw new IllegalArgumentException ("PLMContext: [" + iId + "] is an invalid security context ID (expected role.org.project)");
		} else
			throw new IllegalArgumentException ("PLMContext: [" + iId + "] is an invalid security context ID (expected role.org.project)");
	}
	
	public String getM1Type () { return "Role"; }
	
	public String getM1Id () { return PLMUtil.ContextToM1Role (_id); }
	
	public String getRoleId () { return _sRole; }
	
	public String getOrganizationId () { return _sOrg; }
	
	public String getProjectId () { return _sProject; }

	public PLMPosRole getRole () {
		return new PLMPosRole (_hContext, _sRole);
	}
	
	// WARNING: returns an organization group, not an organization
	public PLMPosGroup getOrganization () {
		return new PLMPosGroup (_hContext, _sOrg);
	}

	// WARNING: returns a project group, not a project
	public PLMPosGroup getProject () {
		return new PLMPosGroup (_hContext, _sProject);
	}
}
