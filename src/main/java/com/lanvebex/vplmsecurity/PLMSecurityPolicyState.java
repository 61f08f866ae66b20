/*
 * Holds one policy state's access rules: public and owner read flags plus a list of groups with
 * their read access and filter. Groups are looked up by exact name and created on first use, so
 * repeated calls for one group update a single entry. PLMSecurityPolicy fills these while parsing.
 */
package com.lanvebex.vplmsecurity;

import com.lanvebex.vplmsecurity.model.PLMPosNamedObject;

import java.util.Iterator;
import java.util.Vector;

public class PLMSecurityPolicyState extends PLMPosNamedObject
{
	private	boolean				_public_access	= false;
	private	boolean				_owner_access		= false;
	private Vector groups = new Vector();

	public PLMSecurityPolicyState (String policyStateName)
	{	super (policyStateName);	}

	public void addGroupAccess (String groupName, boolean bValue)
	{
		// An existing group keeps its filter and only gets its read access replaced.
		PLMSecurityPolicyStateGroup grp = getGroup (groupName);
		if (grp == null)
		{
			grp = new PLMSecurityPolicyStateGroup (groupName, bValue);
			groups.addElement (grp);
		}
		else
		{
			grp.setReadAccess (bValue);
		}
	}

	public void addGroupAccessFilter (String groupName, String sWhatFilter)
	{
		PLMSecurityPolicyStateGroup grp = getGroup (groupName);
		if (grp == null)
		{
			// A group first seen through a filter starts with no read access until an access line
			// sets it.
			grp = new PLMSecurityPolicyStateGroup (groupName, false);
			groups.addElement (grp);
		}
		grp.setFilter (sWhatFilter);
	}

	/**
	 * Returns the live list, so callers see and can change the state's groups.
	 */
	public Vector getGroups()
	{	return groups;	}

	public void addOwnerAccess()
	{	_owner_access = true;		}
	public void addPublicAccess()
	{	_public_access = true;	}

	public boolean hasOwnerAccess()
	{	return _owner_access;		}
	public boolean hasPublicAccess()
	{	return _public_access;	}

// --------------------------------------------------------------------------
// Service - Find the group object corresponding to group name
// --------------------------------------------------------------------------
	private PLMSecurityPolicyStateGroup getGroup (String sGroup)
	{
		// A null name never matches, so each call with null adds a new group entry.
		PLMSecurityPolicyStateGroup grp = null;
		Iterator it = groups.iterator();
		while (it.hasNext())
		{
			PLMSecurityPolicyStateGroup t = (PLMSecurityPolicyStateGroup) it.next();
			if (t.getId().equals (sGroup))		{	grp = t;	break;	}
		}

		return grp;
	}
}
