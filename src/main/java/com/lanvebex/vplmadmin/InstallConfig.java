package com.lanvebex.vplmadmin;

/**
 * The interface to define the set of methods that are required to manage the specificities
 * of the <b>VPLM Administration</b> utilities due to the installation variants specificities.
 */
public interface InstallConfig {
    /**
     * Retrieves the installation mode (or variant).
     * @return The identifier of the installation mode/variant
     */
    public String getMode();
    /**
     * Retrieves the "where clause" used to select the roles to display in the permissions management
     * windows.
     * <br><b>Example of implementation:</b>
     * <blockquote><pre>
     * // Implementation that prevents from managing
     * // the roles that are not prefixed with "VPLM"
     * public String getRoleListWhereClause() {
     *     return "(name match 'VPLM*')";
     * }
     * </pre></blockquote>
     */
    public String getRoleListWhereClause();
    /**
     * Retrieves the "where clause" used to select the projects and organizations to display in the
     * permissions management windows.
     */
    public String getProjectListWhereClause();
}
