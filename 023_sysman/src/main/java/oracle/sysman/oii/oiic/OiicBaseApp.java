package oracle.sysman.oii.oiic;

import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * What every installer program shares: its version.
 */
public class OiicBaseApp
{
    public static OiiiVersion getInstallerVersion()
    {
        // The same object as OiicInstVersion's version, which is read once.
        return OiicInstVersion.getInstallerVersion();
    }
}
