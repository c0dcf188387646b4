package oracle.opatch;

import java.util.ResourceBundle;

/**
 * Version of the installer (OUI) whose libraries are loaded, read from the INSTALLER_VERSION
 * entry of its "OUIVersion" bundle.
 */
public class OUIVersion
{
    private OUIVersion()
    {
    }

    /** The installer version, or null when its bundle is not on the class path. */
    public static String getOUIVersion()
    {
        try
        {
            // Trimmed so stray spaces in the bundle value do not break parsing. Any failure, such
            // as a missing bundle or key, yields null, which callers treat as unknown.
            return ResourceBundle.getBundle("OUIVersion").getString("INSTALLER_VERSION").trim();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * True when the installer version is the given one or later, comparing the dotted numbers
     * part by part; false when the version is unknown.
     */
    public static boolean isOUIGoodForErrEnvVar(String minVersion)
    {
        String current = getOUIVersion();
        if (current == null)
            return false;
        String[] a = current.split("\\.");
        String[] b = minVersion.split("\\.");
        try
        {
            for (int i = 0; i < Math.max(a.length, b.length); i++)
            {
                int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
                int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
                if (x != y)
                    return x > y;
            }
        }
        catch (NumberFormatException e)
        {
            // A part that is not a number, in either version, counts as not good enough.
            return false;
        }
        // Every part is equal, and an equal version is good enough.
        return true;
    }
}
