package com.lanvebex.vplmsecurity.model;

import java.util.Vector;

import matrix.db.Context;
import matrix.db.Role;
import matrix.db.RoleList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class PLMPosRole extends PLMPosGroup
{
	protected PLMPosRole()
	{
	}

	public PLMPosRole(Context iContext, String iName)
	{
		super(iContext, iName);
	}

	// get Parent List Roles
	public Vector getParents() throws MatrixException
	{
		Vector vRoles = new Vector();

		// open the current role object
		Role mRole = new Role(_id);
		mRole.open(_hContext);

		// get parents roles of current role
		StringList sParents = mRole.getParents();
		
		// No parent list yields an empty vector, never null.
		if (sParents == null) return vRoles;

		// loop inside all parents roles and add each parent role object
		// to the vector of vRoles
		int iSize = sParents.size();
		for (int i = 0; i < iSize; i++)
		{
			String sRoleName = (String) sParents.elementAt(i);
			// Parents arrive as names; each becomes a new PLMPosRole sharing this context.
			vRoles.add(new PLMPosRole(_hContext, sRoleName));
		}

		return vRoles;
	}

	public String getM1Type()
	{
		return "Role";
	}

	// get Children List Roles
	public Vector getChildren() throws MatrixException
	{
		Vector vRoles = new Vector();
		Role role = null;
		RoleList rl;

		// create role object
		role = new Role(_id);

		// open the created role
		role.open(_hContext);

		// get children roles
		rl = role.getChildren();
		
		// No child list likewise yields an empty vector.
		if (rl == null) return vRoles;

		int roleCount = rl.size();

		for (int index = 0; index < roleCount; index++)
		{
			Role r = (Role) rl.elementAt(index);
			// Only the child's name is kept to build the wrapper.
			vRoles.add(new PLMPosRole(_hContext, r.getName()));
		}

		return vRoles;
	}

}
