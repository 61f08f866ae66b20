package com.lanvebex.vplmadmin;

/**
 * Configuration Class for the Small Business configuration.<br>
 * It applies to the {@link InstallConfigBase#getMode() SMB} identifier and exhibits the
 * {@link InstallConfigBase#getRoleListWhereClause() role list} where clause
 * <code>name match 'VPLM*'||property[config_SMB].value</code>.
 */
public class InstallConfigSMB extends InstallConfigBase implements InstallConfig {
    public InstallConfigSMB() {
        _MODE = "SMB";
        // The || stays inside the parentheses added by getWhereClause, so hidden roles remain
        // excluded; the project clause keeps the default.
        _ROLE_WHERE_CL = "name match 'VPLM*'||property[config_SMB].value";

    }
}
