package com.lanvebex.vplmadmin;

/**
 * Configuration Class for the default configuration.<br>
 * It applies to the {@link InstallConfigBase#getMode() VPM} identifier and
 * keeps the default behavior where only the default black list expression filters objects.
 * The usual use case is to retrieve the full list of roles and projects.
 *
 */
public class InstallConfigVPM extends InstallConfigBase implements InstallConfig {
    /**
     * Both clauses stay empty, so roles and projects are filtered only by the black list
     * expression.
     */
    public InstallConfigVPM() {
        _MODE = "VPM";
    }
}
