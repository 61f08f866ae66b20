package com.lanvebex.vplmadmin;

import com.lanvebex.vplmsecurity.util.MQL;
import com.lanvebex.vplmsecurity.util.PLMUtil;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Class to expose installation mode and produce corresponding InstallConfig.
 */
public class InstallConfigManager
{

    private final static String _VPM_MODE = "VPM";
    private final static String _SMB_MODE = "SMB";

    private final static String _INSTALL_CONFIG_PROPERTY = "Installation Mode ENOVIA VPM Multi-discipline Collaboration Platform";

    /**
     * Static: the first config resolved is shared by all instances and is not read again.
     */
    protected static InstallConfig _config = null;

    public final InstallConfig getInstallConfig(Context ctx) throws Exception
    {
        return getInstallConfig(ctx, _VPM_MODE);
    }
    /**
     * Direct getter by the config object of the information if we're in SMB mode.
     * Test is in class InstallConfigManager because InstallConfig is an interface.
     * @return true if we're in SMB mode
     * @throws IllegalAccessException if we have not previously called the getter returning the InstallConfig proper.
     */
    public final boolean isSMBOnly() throws IllegalAccessException
    {
      // Valid only after getInstallConfig has run once.
      if (null == _config)
        throw new IllegalAccessException("InstallationConfig was not previously initialized");
      else
      {
        return (_SMB_MODE.equalsIgnoreCase(_config.getMode()));
      }
    }

    protected InstallConfig getInstallConfig(Context ctx, String defaultMode) throws Exception
    {
        if (null == _config)
        {
            String sMode = defaultMode;
            try
            {
                sMode = getInstallConfigName(ctx);
                // Newlines from the dump output are removed. A missing or blank value falls back
                // to defaultMode.
                if (null != sMode)
                    sMode = PLMUtil.replaceAll(sMode, "\n", "");
                if (sMode == null || sMode.length()<=0)
                {
                    sMode = defaultMode;
                    System.out.println("WARNING: Installation Mode is not set in System Information properties - Take default: "+sMode);
                }
                else System.out.println("INFO: Installation Mode is: "+sMode);
            }
            catch (MatrixException ex)
            {
                // An MQL failure falls back to the default mode instead of failing.
                sMode = defaultMode;
                System.out.println("ERROR: Cannot retrieve System Information properties - Take default: "+sMode);
                ex.printStackTrace();
            }
            // Example: mode "smb" loads class InstallConfigSMB from this package.
            sMode = sMode.toUpperCase();
            try
            {
                // The implementation class is resolved by name: InstallConfig<MODE> in this package
                String sClass = InstallConfigManager.class.getName();
                String sPkg = sClass.substring(0, sClass.lastIndexOf("."));
                Class clazz = Class.forName(sPkg+".InstallConfig"+sMode);
                // A missing class or failed instantiation is rethrown and leaves _config null, so
                // the next call tries again.
                _config = (InstallConfig) clazz.newInstance();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
        }

        return _config;
    }

    protected String getInstallConfigName(Context ctx) throws Exception
    {
        // Reads the installation-mode property stored on the system information program.
        String sInstallConfig = MQL.exec(ctx, "print program $1 select $2 dump", false, "eServiceSystemInformation.tcl", "property[" + _INSTALL_CONFIG_PROPERTY + "].value");

        return sInstallConfig;
    }
}
