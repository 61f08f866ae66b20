/*
 * Reads command access lists from the database through MQL. The static query lists every command
 * whose name matches a pattern under the "mask::" or "vplm::" prefix, while the public
 * constructors print one named command. Both strip the trailing newline and split the
 * "|"-separated dump, then hand the fields to initFromResult, which reads the global flag and
 * stores the remaining fields as a user set. hasAccess tests membership in that set, and
 * getCommandName strips the six-character prefix.
 */
package com.lanvebex.vplmsecurity;

import com.lanvebex.vplmsecurity.model.PLMPosObject;
import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.PLMUtil;

import java.util.TreeSet;
import java.util.Vector;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMSecurityCommand extends PLMPosObject
{
	private static final String gsSEP = "|";
	
	private TreeSet _users;
	private boolean _bPublic;
	private boolean _bMaskType;
	
	public static boolean query(Context context, String sPattern, boolean asMask, Vector commandList) throws IllegalArgumentException, MatrixException
	{
		if(commandList == null)
			throw new IllegalArgumentException("PLMSecurityCommand.query(): command list parameter is null");
						
		String sPath = sPattern;
		if(sPath == null || sPath.length() == 0)
			sPath = "*";
		
		StringBuilder sbq = new StringBuilder(asMask ? "mask" : "vplm");
		sbq.append("::"+sPath);	
		// Each result line is name, global flag, then users; for example "vplm::X|true|A|B" gives
		// a public command named vplm::X with users A and B.
		String[] asCommandUsers = MQL.execListWithParams(context, "list command $1 select name global user dump $2", 
													   sbq.toString(), 
										               gsSEP);		
		// The caller's vector is emptied first, so after the call it holds only this query's
		// commands.
		commandList.clear();
		int nLine = 0;						
		for(nLine=0; nLine<asCommandUsers.length; nLine++)
		{
			String sLine = asCommandUsers[nLine];
			if(sLine.endsWith("\n"))
				sLine = sLine.substring(0,sLine.length()-1);						
			String[] elms = PLMUtil.split(sLine,gsSEP);
			// Lines with fewer than two fields or an empty name are skipped.
			if(elms != null && elms.length >= 2)
			{										
				String sName = elms[0];
				if(sName.length() > 0)
				{
					PLMSecurityCommand cmd = new PLMSecurityCommand(sName,elms);
					commandList.add(cmd);
				}
			}
		}
		return commandList.size() > 0;
	}

	private PLMSecurityCommand(String sName, String[] asUsers)
	{
		super(null,sName);
		// Index 1 skips the name in the first field.
		initFromResult(asUsers,1);
	}
	
	public PLMSecurityCommand(Context context, String sCommand) throws MatrixException
	{
		this(context, sCommand, null);
	}
	
	public PLMSecurityCommand(Context context, String sCommand, String sAttr) throws MatrixException
	{
		super(null,sCommand);
		
		// Select the command users unless another selectable is given
		//
		String sFilter = sAttr == null ? "user" : sAttr;
		
		// The print output carries no name, so parsing starts at index 0; with a different
		// selectable, its values still land in the user set.
		String sResult = MQL.exec(context, "print command $1 select global $2 dump $3", false, sCommand,sFilter,gsSEP);
		if(sResult.endsWith("\n"))
			sResult = sResult.substring(0,sResult.length()-1);						
		String[] elms = PLMUtil.split(sResult,gsSEP);
		initFromResult(elms, 0);
	}
	
	/**
	 * If no field follows the flag, _users stays null and hasAccess returns false.
	 */
	private void initFromResult(String[] asUsers, int nIndex)
	{
		String sPublic = null;
		if(asUsers != null)
		{
			if(asUsers.length > nIndex)
				sPublic = asUsers[nIndex];
		
			if(asUsers.length > nIndex+1)
			{
				_users = new TreeSet();					
				for(int k=nIndex+1; k<asUsers.length; k++)
				{
					String sUser = asUsers[k];
					_users.add(sUser);
				}
			}		
		}
		if(sPublic != null)
			_bPublic = sPublic.equalsIgnoreCase("true");					
		_bMaskType = _id.startsWith("mask::");
	}

	public String getM1Type()
	{
		return "Command";
	}
	
	public String getDescription()
	{
		return null;
	}
	
	public String getCommandName()
	{
		// Both prefixes are six characters long; for example "mask::Foo" gives "Foo", and a name
		// with neither prefix is returned unchanged.
		return _bMaskType ? _id.substring(6) : (_id.startsWith("vplm::") ? _id.substring(6) : _id);
	}
	
	public boolean isPublic()
	{
		return _bPublic;
	}
	
	public boolean isAMask()
	{
		return _bMaskType;
	}
	
	public boolean hasAccess(String sUser)
	{
		if(_users == null)
			return false;		
		return _users.contains(sUser);		
	}
}
