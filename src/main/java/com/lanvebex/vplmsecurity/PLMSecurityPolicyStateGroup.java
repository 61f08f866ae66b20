/*
 * Holds one group's read access and filter text within a policy state; access defaults to false
 * and the filter to an empty string.
 */
package com.lanvebex.vplmsecurity;

import com.lanvebex.vplmsecurity.model.PLMPosNamedObject;

public class PLMSecurityPolicyStateGroup extends PLMPosNamedObject
{
	private	boolean	_access = false;
	private	String	_filter	= "";

	public PLMSecurityPolicyStateGroup (String groupName, boolean bValue)
	{
		super (groupName);
		// Routed through the setter so construction and later updates set access the same way.
		setReadAccess (bValue);
	}

	public void setReadAccess (boolean bValue)
	{	_access = bValue;		}
	public boolean hasReadAccess()
	{	return _access;			}

	public void setFilter (String sWhatFilter)
	{	_filter = sWhatFilter;	}
	public String getFilter()
	{	return _filter;			}
}
