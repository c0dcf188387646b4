package oracle.sysman.oii.oiic;

import java.util.ResourceBundle;

import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * The version of this installer (INSTALLER_VERSION of its "OUIVersion" bundle), written into the
 * inventories it saves and compared with the versions recorded there.
 */
public class OiicInstVersion
{
    /**
     * Read once, when the class is initialised. A missing "OUIVersion" bundle or key makes
     * initialisation fail, and every later use of this class then fails as well.
     */
    private static final OiiiVersion VERSION = new OiiiVersion(
        ResourceBundle.getBundle("OUIVersion").getString("INSTALLER_VERSION"));

    public static OiiiVersion getInstallerVersion()
    {
        return VERSION;
    }

    /**
     * The oldest installer able to remove what this one installs: this one.
     */
    public static OiiiVersion getInstallerVersionForDeInstall()
    {
        // All three versions are the same object, so removing and stage compatibility both require
        // exactly this version.
        return VERSION;
    }

    /**
     * The oldest version a stage may be built for to be installed by this installer.
     */
    public static OiiiVersion getCompatibleInstallerVersion()
    {
        return VERSION;
    }
}
