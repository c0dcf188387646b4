package oracle.sysman.oii.oiix;

import java.util.HashSet;
import java.util.Set;

/**
 * The installer options in force for the process, such as oracle.installer.silent.
 */
public class OiixInstallUtil
{
    private static final Set<String> options = new HashSet<String>();

    public static synchronized void setOption(String option)
    {
        options.add(option);
    }

    public static synchronized boolean isOptionSet(String option)
    {
        return options.contains(option);
    }

    public static boolean isSilent()
    {
        return isOptionSet("oracle.installer.silent");
    }

    /**
     * True when the installer runs inside another program through its API rather than as a
     * command (option oracle.installer.api).
     */
    public static boolean isAPIMode()
    {
        return isOptionSet("oracle.installer.api");
    }
}
