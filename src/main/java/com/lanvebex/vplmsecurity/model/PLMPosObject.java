/*
 * Abstract base pairing an ID with the database context that subclasses use. init lets
 * reflectively created no-argument instances set both values afterwards.
 */
package com.lanvebex.vplmsecurity.model;

import matrix.db.Context;

public abstract class PLMPosObject extends PLMPosNamedObject {

	protected Context _hContext = null;
	
	protected PLMPosObject () {}
	
	protected void init (Context iContext, String iId) {
		super.setId (iId);
		_hContext =  iContext;
	}

	public PLMPosObject (Context iContext, String iId) { init (iContext, iId); }

	public abstract String getM1Type (); // Returns the type name managed by M1

}
