package com.lanvebex.vplmlicensing;

import java.util.Vector;

/*
 * \class UnauthorizedUserAliasException
 * Exception thrown on an attempt to bind an alias to either an already used user id or alias.
 */
public class UnauthorizedUserAliasException extends IllegalAccessException
{

  private static final String ERR_The                                   = "The '";
  private static final String ERR_userid_conflicts_with_alias           = "' user id conflicts with the alias of another user";
  private static final String ERR_useralias_conflicts_with_id_or_alias  = "' user alias conflicts with another user id/alias";

  /** Replacement value for <b>NULL</b> strings */
  private static final String EMPTY_VALUE = "";

  private String _userId;
  private String _userAlias;

  /**
   * Keeps insertion order; duplicates are not filtered out.
   */
  private Vector _delinquants = new Vector();

  private String NotNullString(String value) { return (value == null) ? EMPTY_VALUE : value; }
  /**
   * Constructor.
   */
  public UnauthorizedUserAliasException(String userId, String userAlias)
  {
    super();
    // Nulls become empty strings so getMessage can call length() and never prints "null".
    _userId     = NotNullString(userId);
    _userAlias  = NotNullString(userAlias);
  }
  /**
   * Add a delinquant user.<br>
   * \brief An UNAUTHORIZED EXCEPTION is thrown when an attempt to bind an alias to a user has been detected.
   * <ul>
   *   <li><em>either a user previously present has the same alias</em></li>
   *   <li><em>either a user previously present has an id previously used as an alias</em></li>
   * </ul>
   * We need to add those delinquants to the exception in order to produce a comprehensive diagnostic.
   * @param sUserName user name (login id)
   */
  public void addConflictingUser(String sUserName)
  {
    _delinquants.add(sUserName);
  }
  /**
   * retrieve number of delinquants
   * @return number of conflicting users
   */
  public int getConflictingUserNumber()
  {
    return _delinquants.size();
  }
  /**
   * retrieve delinquant by index
   * @return name of the conflicting user, or null if the index is out of range
   */
  public String getConflictingUser(int nIndex)
  {
    // An out-of-range index yields null rather than throwing.
    return (nIndex >= 0 && nIndex < _delinquants.size()) ? (String) _delinquants.get(nIndex) : null;
  }

  @Override
  public String getMessage()
  {
    StringBuffer sb = new StringBuffer(ERR_The);

    // An empty alias (including a null one) means the id is in conflict, e.g. id "u1" gives "The
    // 'u1' user id conflicts with the alias of another user".
    if (_userAlias.length() == 0)
      sb.append(_userId).append(ERR_userid_conflicts_with_alias);
    else
      sb.append(_userAlias).append(ERR_useralias_conflicts_with_id_or_alias);

    return sb.toString();
  }

  public StringBuffer getMessageWithConflictingUsers(StringBuffer message)
  {
    // Appends to the caller's buffer in place and returns it; a null buffer gets a fresh one.
    // Users a and b give " {a,b}", no users give " {}".
    StringBuffer sb = (null==message)?new StringBuffer():message;
    sb.append(" {");
    for (int i=0; i<getConflictingUserNumber(); i++)
    {
      String sUserId = getConflictingUser(i);
      // The comma goes only between entries, never before the first.
      if (i>0) sb.append(",");
      sb.append(sUserId);
    }
    sb.append("}");

    return sb;
  }

}
