/*
 * Checked exception reporting the kind and name of an object that a lookup could not find.
 */
package com.lanvebex.vplmsecurity.model;

public class ObjectNotFoundException extends Exception {

	private String _type;
	private String _name;
	
	public ObjectNotFoundException (String iType, String iName) {
		_type = iType;
		_name = iName;
	}

	public String getMessage () {
		return "Could not find " + _type + " object '" + _name + "'";
	}
}
