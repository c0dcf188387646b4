package oracle.sysman.oii.oiip.oiipg;

/**
 * How the help of the installer is read on this system.
 */
public class OiipgHelp
{
    /**
     * The encoding of the help files (system property oracle.installer.helpEncoding); null for
     * the default one.
     */
    public static String getHelpEncoding()
    {
        // Read on each call, so a value set at run time applies.
        return System.getProperty("oracle.installer.helpEncoding");
    }
}
