package com.lanvebex.vplmadmin;

/**
 * Abstract class aimed to provide a reusable module that implements the feature of filtering the
 * objects handled in the <b>VPLM Administration</b>.
 * <br>This abstract class provides the fields and methods that are the foundation of the implementation of
 * the InstallConfig interface. Any variant implemented in a child class of this abstract class gets its
 * browse expressions concatenated to the default black list expression.
 *
 * @see InstallConfig
 */
public abstract class InstallConfigBase {
     /**
      * Value meaning "no clause"; getWhereClause returns the default black list expression alone
      * when it receives it.
      */
     protected final static String _ANY              = "";

     private final static String _AND           = "&&";
     private final static String _BEGIN_EXP     = "(";
     private final static String _END_EXP       = ")";
     private final static String _NOT_HIDDEN    = "(!hidden)";

     /**
      * Subclasses assign these fields in their constructors, and the getters read them on every
      * call.
      */
     protected String _MODE         = _ANY;
     protected String _ROLE_WHERE_CL      = _ANY;
     protected String _PROJ_WHERE_CL  = _ANY;


    /**
     * get black list browsing expression.
     * @return black list expression, defaulted to {@link #_NOT_HIDDEN _NOT_HIDDEN}
     */
    protected String getDefaultWhereClause() { return _NOT_HIDDEN; }

    /**
     * Retrieves the browsing expression that is the concatenation of the default
     * <em>black list expression</em> and the <em>user defined browsing expression</em>.
     * @param additionalClause user defined browsing expression
     * @return browsing expression, or the default black list expression alone if no user expression is given
     */
    protected String getWhereClause(String additionalClause) {
        // Null or empty input yields the default alone. Otherwise both parts are wrapped, e.g. "x"
        // gives "((!hidden)&&(x))", so an || inside the user clause cannot escape the && with the
        // black list.
        if (additionalClause != null && additionalClause.length()>0)
            return new StringBuffer(_BEGIN_EXP)
                .append(getDefaultWhereClause())
                .append(_AND)
                .append(_BEGIN_EXP)
                .append(additionalClause)
                .append(_END_EXP)
                .append(_END_EXP)
                .toString();
        else return getDefaultWhereClause();
    }
    /**
     * Retrieve mode
     * @return installation mode
     * @see InstallConfig#getMode()
     */
    public String getMode() { return _MODE; }
    /**
     * Retrieve role list filtering clause,<br>
     * The clause related to the configuration mode is concatenated to the default clause.
     * @return browsing expression for role list
     * @see InstallConfig#getRoleListWhereClause
     */
    public String getRoleListWhereClause() { return getWhereClause(_ROLE_WHERE_CL); }
    /**
     * Retrieve project list filtering clause,<br>
     * The clause related to the configuration mode is concatenated to the default clause.
     * @return browsing expression for project list
     * @see InstallConfig#getProjectListWhereClause
     */
    public String getProjectListWhereClause() { return getWhereClause(_PROJ_WHERE_CL); }
}
