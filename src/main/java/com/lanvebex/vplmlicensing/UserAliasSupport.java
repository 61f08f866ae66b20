/*
 * Detects clashes between a person's login name or alias (the "Distinguished Name" attribute) and
 * those of other Person objects through database queries. checkPersonAlias builds a where clause
 * with the private string helpers, queries Person objects and throws
 * UnauthorizedUserAliasException carrying each match's name. It does nothing when the flag read
 * from the environment says alias support is off. getPersonAlias reads one person's alias.
 */
package com.lanvebex.vplmlicensing;

import com.lanvebex.vplmsecurity.model.ObjectNotFoundException;
import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.TCLDump;
import com.matrixone.jsystem.util.Sys;

import matrix.db.Context;
import matrix.util.MatrixException;

public class UserAliasSupport {

  // Alias support is active unless the UserAliasSupport environment variable is set to "NO"
  private final static String  _gsIsUserAliasSupported = Sys.getEnvEx("UserAliasSupport");
  /**
   * Computed once at class load; the "NO" match ignores case.
   */
  private final static boolean _bIsUserAliasSupported = ( null==_gsIsUserAliasSupported || !_gsIsUserAliasSupported.equalsIgnoreCase("NO") );

  private final static String   _gsEXPR_NAME        = "name";
  private final static String   _gsEXPR_ALIAS       = "attribute[Distinguished Name]";
  private final static String   _gsEXPR_EQ          = "==";
  private final static String   _gsEXPR_NOT         = "!";
  private final static String   _gsEXPR_AND         = " && ";
  private final static String   _gsEXPR_OR          = " || ";
  private final static String   _gsQUOTE            = "'";
  private final static String   _gsBEGIN            = "(";
  private final static String   _gsEND              = ")";

  public static boolean isActive() { return _bIsUserAliasSupported; }

  public static String getAlias(String sUserId, String sUserAlias)
  {
    // For ("u1", "") or ("u1", null) this returns "u1".
    return (sUserAlias == null || sUserAlias.length() == 0) ? sUserId : sUserAlias;
  }

  public static String getPersonAlias(Context ctx, String sUserName) throws MatrixException, ObjectNotFoundException
  {
      String[] select = new String[1];
      select[0] = _gsEXPR_ALIAS;

      String[] s = MQL.busQuery(ctx, "Person", sUserName, null, select, true/*get the dump object*/);
  
      TCLDump dump = new TCLDump();
      // An empty result leaves the dump empty, so the size check below throws
      // ObjectNotFoundException.
      if (s.length > 0) dump.set(s[0]);

      if (dump.size() <= 3) throw new ObjectNotFoundException("Person",sUserName);

      // The fourth dump entry holds the selected alias value.
      return (dump.get(3)).getValue();
  }

  private final static void expression(StringBuffer sb, String sAttr, String sVal)
  {
    sb.append(sAttr);
    sb.append(_gsEXPR_EQ);
    // A null value gives an empty literal ''.
    sb.append(_gsQUOTE);
    // a quote or backslash of the value is escaped so that it stays inside the quoted literal
    if (sVal != null) sb.append(sVal.replace("\\", "\\\\").replace(_gsQUOTE, "\\" + _gsQUOTE));
    sb.append(_gsQUOTE);
  }
  private final static void expressionNameAndAlias(StringBuffer sb, String sName, String sAlias)
  {
    sb.append(_gsBEGIN);
    expression(sb, _gsEXPR_NAME, sName);
    sb.append(_gsEXPR_AND);
    expression(sb, _gsEXPR_ALIAS, sAlias);
    sb.append(_gsEND);
  }

  public static void checkPersonAlias(Context ctx, String sUserName, String sUserAlias, String sWDName, String sWDAlias) throws UnauthorizedUserAliasException, MatrixException
  {
    if (!isActive()) return;

    String sWhere_UserName  = sWDName;
    String sWhere_Alias     = sWDAlias;

    // With no sWDName, the exclusion uses sUserName and sUserAlias, and sWDAlias is ignored.
    if ( sWhere_UserName == null || sWhere_UserName.length() == 0 )
    {
      sWhere_UserName       = sUserName;
      sWhere_Alias          = sUserAlias;
    }

    String sAlias = UserAliasSupport.getAlias(sUserName, sUserAlias);

    String[] result = null;
    try {
      StringBuffer sbWhereCondition = new StringBuffer();

      sbWhereCondition.append(_gsBEGIN);
      expressionNameAndAlias(sbWhereCondition, sAlias, null);
      sbWhereCondition.append(_gsEXPR_OR);
      expression(sbWhereCondition, _gsEXPR_ALIAS, sAlias);
      sbWhereCondition.append(_gsEND);

      // For alias "A1" and exclusion ("u1", "A1") the clause is ((name=='A1' &&
      // attribute[Distinguished Name]=='') || attribute[Distinguished Name]=='A1') && !(name=='u1'
      // && attribute[Distinguished Name]=='A1'). It matches anyone using A1 as a login with no
      // alias, or as an alias, except the person identified by the exclusion pair.
      sbWhereCondition.append(_gsEXPR_AND);

      sbWhereCondition.append(_gsEXPR_NOT);
      expressionNameAndAlias(sbWhereCondition, sWhere_UserName, sWhere_Alias);

      String[] select = new String[1];
      select[0] = _gsEXPR_NAME;

      result = MQL.busQuery(ctx, "Person", null, sbWhereCondition.toString(), select, true/*get the dump object*/);
    }
    catch (MatrixException mx)
    {
      // Only the message is kept; the original stack trace is dropped.
      throw new MatrixException("Could not check user alias; "+mx.getMessage());
    }

    if (null != result && result.length > 0)
    {
      UnauthorizedUserAliasException cl = new UnauthorizedUserAliasException(sUserName, sUserAlias);

      TCLDump dump = new TCLDump();
      for (int i = 0; i < result.length; i++)
      {
        dump.set(result[i]);
        // Results whose dump lacks a fourth entry are skipped, yet the exception is still thrown.
        if (dump.size() > 3) cl.addConflictingUser((dump.get(3)).getValue());
      }
      throw cl;
    }
  }
}
