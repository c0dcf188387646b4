package oracle.sysman.oii.oiic;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.logging.OUILogManagerFactory;

import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;
import oracle.sysman.oii.oiix.OiixInstallUtil;

/**
 * The installer program of the inventory sessions. It takes options (-silent, -invPtrLoc file)
 * and session variables (NAME=VALUE, a list as {a,b}); with -deinstall it removes homes:
 * <pre>OiicInstaller -deinstall -silent ORACLE_HOME=&lt;home&gt; "REMOVE_HOMES={&lt;home&gt;}"</pre>
 * else it installs (OiicNextGenSilentInstall):
 * <pre>OiicInstaller -silent ORACLE_HOME=&lt;home&gt; FROM_LOCATION=&lt;ship home&gt; INSTALL_TYPE=&lt;type&gt;</pre>
 * The process ends with the session's exit code, -1 when it fails.
 */
public class OiicInstaller extends OiicBaseApp
{
    public static void main(String[] args)
    {
        Inputs inputs = InputHandler.getInputs();
        // On a parse failure every error is printed, then the usage, and the exit code is 1, which
        // differs from the -1 of a failed session.
        if (!inputs.parseCommandLineArgs(args, false))
        {
            for (String msg : inputs.getErrorMessages())
            {
                System.err.println(msg);
            }
            System.err.println("Usage: OiicInstaller -deinstall [-silent] [-invPtrLoc <file>] ORACLE_HOME=<home> "
                               + "\"REMOVE_HOMES={<home>}\"");
            System.err.println("       OiicInstaller [-silent] [-invPtrLoc <file>] ORACLE_HOME=<home> "
                               + "FROM_LOCATION=<ship home> INSTALL_TYPE=<type> [ORACLE_HOME_NAME=<name>]");
            System.exit(1);
        }
        // Only these four options are passed on, each only when its value reads as true.
        // Boolean.parseBoolean gives false for null, so an absent option is never set.
        for (String option : new String[] { "silent", "api", "allDepHomes", "nowelcome" })
        {
            if (Boolean.parseBoolean(inputs.getStringValue("oracle.installer." + option)))
            {
                OiixInstallUtil.setOption("oracle.installer." + option);
            }
        }
        // Any value of deinstall, even "false", selects removal; only its absence selects install.
        boolean install = inputs.getStringValue("oracle.installer.deinstall") == null;
        try
        {
            // The log is named after the operation, so this must run after install is decided.
            OUILogManagerFactory.getInstance().setupLogging(install ? "installActions" : "deinstallActions");
        }
        catch (Exception e)
        {
            // the removal runs without a log file
        }
        if (install)
        {
            // System.exit does not return, so the removal below runs only with -deinstall.
            System.exit(OiicNextGenSilentInstall.install());
        }
        try
        {
            OiicDeinstallSession session = new OiicDeinstallSession();
            session.initialize();
            session.doOperation(false);
        }
        catch (OiifbEndIterateException e)
        {
            OiiolTextLogger.writeMessageToConsole(e.getMessage());
            OiicExitCode.setExitCode(-1);
        }
        System.exit(OiicExitCode.getExitCode());
    }
}
