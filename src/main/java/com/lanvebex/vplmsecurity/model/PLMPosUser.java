package com.lanvebex.vplmsecurity.model;

import com.lanvebex.vplmsecurity.util.MQL;

import matrix.db.Context;
import matrix.util.MatrixException;

abstract public class PLMPosUser extends PLMPosObject
{
	protected PLMPosUser()
	{
	}

	public PLMPosUser(Context iContext, String iName)
	{
		super(iContext, iName);
	}

	public String getM1Type()
	{
		return "User";
	}

	public String getM1Id()
	{
		return _id;
	}

	/**
	 * The admin type and id are bound as $1 and $2, so a subclass changes what gets created by
	 * overriding getM1Type and getM1Id.
	 */
	public boolean create() throws MatrixException
	{
		MQL.exec(_hContext, "add $1 $2", false, getM1Type(), getM1Id());
		return true;
	}

	/**
	* Verify if current object is a valid Admin Object (i.e. User, Role, Person, Group, Organization)
	*/
	public boolean isValidAdminObject()
	{
		boolean isValid = true;

		try
		{
			String result = MQL.exec(_hContext, "list $1 $2", false, getM1Type(), getM1Id());
			// An empty answer means there is no such admin object. An MQL error also counts as not
			// valid, so this method never throws.
			if (result == null || result.length() == 0) isValid = false;
		}
		catch (MatrixException e)
		{
			isValid = false;
		}

		return isValid;
	}

	/**
	* Business User Object validity (i.e. Project, ..., etc); always true here
	*/
	public boolean isValidBusinessObject()
	{
		return true;
	}

}
