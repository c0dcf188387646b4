package oracle.sysman.oii.oiix;

import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * The installer options in force for the process, such as oracle.installer.silent.
 */
public class OiixInstallUtil
{
    /**
     * Options switched on by setOption. The set is read and changed only under the class lock.
     */
    private static final Set<String> options = new HashSet<String>();

    public static synchronized void setOption(String option)
    {
        options.add(option);
    }

    public static synchronized void unsetOption(String option)
    {
        // Removing the option from the set is not enough, because isOptionSet also reads the
        // command-line inputs.
        options.remove(option);
        // A value given on the command line is overwritten with "false", so a "-X" given there
        // stops counting as set.
        if (InputHandler.getInputs().getStringValue(option) != null)
        {
            InputHandler.getInputs().setOption(option, "false");
        }
    }

    /**
     * True when the option was set here, or given as true on the command line (the flag -X of
     * option oracle.installer.X).
     */
    public static synchronized boolean isOptionSet(String option)
    {
        // A command-line value other than "true" (case ignored), or no value at all, counts as not
        // set.
        return options.contains(option) || Boolean.parseBoolean(InputHandler.getInputs().getStringValue(option));
    }

    /**
     * True when prerequisite checks are to run: a prerequisite configuration is given (system
     * property oracle.installer.prereqConfigLoc) and option oracle.installer.skipPrereqs is not set.
     */
    public static boolean isPreReqRequired()
    {
        return System.getProperty("oracle.installer.prereqConfigLoc") != null
            && !isOptionSet("oracle.installer.skipPrereqs");
    }

    /**
     * True when failed prerequisite checks do not stop the installation (option
     * oracle.installer.ignorePrereq).
     */
    public static boolean ignorePrereqResults()
    {
        return isOptionSet("oracle.installer.ignorePrereq");
    }

    /**
     * The folder prerequisite results go to: system property oracle.installer.prereqResultsDir,
     * else the scratch folder.
     */
    public static String getPrereqResultsDir()
    {
        // Falls back to the scratch path, then to java.io.tmpdir when neither property is set.
        return System.getProperty("oracle.installer.prereqResultsDir",
            System.getProperty("oracle.installer.scratchPath", System.getProperty("java.io.tmpdir")));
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
