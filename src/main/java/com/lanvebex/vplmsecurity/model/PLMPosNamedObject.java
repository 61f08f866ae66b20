package com.lanvebex.vplmsecurity.model;

public class PLMPosNamedObject {

	protected String _id;
	
	public PLMPosNamedObject () {}

	public PLMPosNamedObject (String iId) { setId (iId); }

	public String getId () { return _id; } // Returns same ID regardless of M1's constraints (space at start, *, ...)

	/**
	 * Stores the ID as given, with no M1 checks.
	 */
	protected void setId (String iId) { _id = iId; }
	
}
