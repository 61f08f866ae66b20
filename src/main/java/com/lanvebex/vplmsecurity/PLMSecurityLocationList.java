/*
 * Holds PLMSecurityLocation entries as a Vector, with a preferred entry kept apart from the
 * contents. Both lookups scan in order and return the first match, or null.
 */
package com.lanvebex.vplmsecurity;

import java.util.Iterator;
import java.util.Vector;

/**
 * List of Location either Countries or Locations. Includes access to a "preferred"
 * location, if any.
 */
public class PLMSecurityLocationList extends Vector
{
	private PLMSecurityLocation _preferred;

	public PLMSecurityLocationList()
	{	
	}
	
	public void setPreferred(PLMSecurityLocation loc)
	{
		_preferred = loc;
	}
	
	public PLMSecurityLocation getPreferred()
	{
		return _preferred;
	}
	
	public PLMSecurityLocation getLocation(int nIndex)
	{
		return (PLMSecurityLocation) super.get(nIndex);		
	}

	/**
	 * Compares with the coded form, such as "country/US".
	 */
	public PLMSecurityLocation getLocation(String sResolution)
	{
		PLMSecurityLocation found = null;
		for (Iterator iter = iterator(); iter.hasNext() && found == null; ) 
		{
			PLMSecurityLocation loc = (PLMSecurityLocation) iter.next();
			if(sResolution.equals(loc.toString()))
				found = loc;
		}		
		return found;
	}
	
	/**
	 * Compares with getCustomData, which falls back to the name when no mapping is set.
	 */
	public PLMSecurityLocation getLocationByName(String sName)
	{
		PLMSecurityLocation found = null;
		for (Iterator iter = iterator(); iter.hasNext() && found == null; ) 
		{
			PLMSecurityLocation loc = (PLMSecurityLocation) iter.next();
			if(sName.equals(loc.getCustomData()))
				found = loc;
		}		
		return found;
	}
	
}
