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
    public static boolean query (Context ctx, String globPattern, boolean bMask,
        Vector container ) throws IllegalArgumentException, MatrixException
    {
        if ( container == null )
            throw new IllegalArgumentException("PLMSecurityCommand.query(): command list parameter is null");

        String sPattern = globPattern;
        if ( sPattern == null || sPattern.length() == 0)
            sPattern = "*";
       
        StringBuilder sb = new StringBuilder ( bMask ? "mask" : "vplm");
        sb.append("::" + sPattern);

        String[] result = MQL.execListWithParams(ctx, "list command $1 select name global user dump $2", sb.toString(),  gsSEP);

        // in case we do query more than one time, we need to reset data
        container.clear();

        String sName;
        String arrayDump[];
        String arrayResult [] = result;
        for(int i=0; i<arrayResult.length; i++)
        {
            String sLine = arrayResult[i];
            if  ( sLine.endsWith("\n") )            
                sLine = sLine.substring(0, sLine.length() - 1);
            arrayDump = PLMUtil.split(sLine, gsSEP);
            if( arrayDump != null && arrayDump.length >=3)
            {
                sName = arrayDump[0];
                if ( sName.length()>0)
                    container.add( new PLMSecurityCommand(sName, arrayDump) );
            }
        }
        return container.size()>0;
    }

    private PLMSecurityCommand ( String sID, String[] arrayDump)
    {
        super( null, sID );
        initFromResult ( arrayDump, 1 );
    }

    public PLMSecurityCommand(Context ctx, String sCommandName) throws MatrixException
    {
        this (ctx, sCommandName, null );
    }

    public PLMSecurityCommand(Context ctx, String sCommandName, String sUser) throws MatrixException
    {
        super( null, sCommandName);

        if( sUser == null ) sUser = "user";
        String result = MQL.exec(ctx,"print command $1 select global $2 dump $3", false, sCommandName, sUser, gsSEP);
        if  ( result.endsWith("\n") )
            result = result.substring(0, result.length() - 1);
        initFromResult ( PLMUtil.split(result,gsSEP), 0 );
    }

    private void initFromResult (String []arrayDump, int iStart)
    {
        String sPublic = null;
        if (arrayDump != null)
        {
            if( arrayDump.length > iStart)
                sPublic = arrayDump[iStart];

            if( arrayDump.length > iStart+1 )
            {
                _users = new TreeSet();
                for (int i = iStart + 1; i<arrayDump.length; i++)
                {
                    String sUser = arrayDump[i];
                    _users.add( sUser );
                }
            }
        }
        if ( sPublic != null)
            _bPublic = sPublic.equalsIgnoreCase("true");

        _bMaskType = _id.startsWith("mask::");
    }

    @Override
    public String getM1Type() {return "Command";}
    public String getDescription() {return null;}
    public String getCommandName() { return  _bMaskType ? _id.substring(6) : (_id.startsWith("vplm::") ? _id.substring(6) : _id); }
    public boolean isPublic() { return _bPublic; }
    public boolean isAMask() { return _bMaskType; }
    public boolean hasAccess( String sUser )
    {
        if ( _users == null )
            return false;
        return _users.contains( sUser);
    }

    private TreeSet _users;
    private boolean _bPublic = false;
    private boolean _bMaskType = false;
    private static final String gsSEP = "|";
}
