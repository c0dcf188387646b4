package oracle.sysman.oip.oipc.oipcc;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.oii.oiic.OiicSystemPropertyOps;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;
import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipcp.OipcpIPrereqListener;
import oracle.sysman.oip.oipc.oipcp.OipcpIPrereqResultsSummary;
import oracle.sysman.oip.oipc.oipcp.OipcpPrereqChecker;
import oracle.sysman.oip.oipc.oipcp.OipcpPrereqCheckerFactory;
import oracle.sysman.oip.oipc.oipcp.OipcpPrerequisiteCheck;
import oracle.sysman.oip.oipc.oipcu.OipcuPrereqProps;

/**
 * The prerequisite checker program, run for a caller (named) with the checker's command line:
 * -prereqConfigLoc &lt;folder or file&gt; -entryPoint &lt;name&gt; [-silent] [-detailedExitCodes]
 * [-debug] [-logLevel &lt;level&gt;]. Its configuration is prerequisite.properties in the folder
 * given (or the file given): "entrypoint.&lt;name&gt;" lists the checks of an entry point, comma
 * separated, in the order they run; "check.&lt;check&gt;.rule" names the rule of a check
 * (class.method) and "check.&lt;check&gt;.reference" its reference file, relative to the folder
 * of the configuration. The checks run on this host (see OipcpPrereqChecker) and their results go
 * to the console. The exit code is 1 when a check failed, else 0; with -detailedExitCodes, 2 when
 * none failed but some could not be executed.
 */
public class OipccPrereqApp
{
    private static final String RES = "oracle.sysman.oip.oipc.oipcc.resources.OipccRuntimeRes";
    private static final String CONFIG_FILE = "prerequisite.properties";
    private static final Logger _oipLogger = Logger.getLogger("oracle.sysman.oip");

    private String caller;
    /**
     * Starts at 1, so a run that never reaches prereqsCompleted reports failure.
     */
    private int exitCode = 1;
    private OipcpPrereqChecker checker;
    private String entryPoint;
    private List<String> checks;
    private boolean detailedExitCodes;
    private File scratchDir;

    public OipccPrereqApp(String caller)
    {
        this.caller = caller;
    }

    /**
     * Reads the command line and the configuration of the entry point.
     */
    public void initialize(String[] args) throws NextGenInstallerException
    {
        Inputs inputs = InputHandler.getInputs();
        inputs.parseCommandLineArgs(args, false);
        String configLoc = inputs.getStringValue("oracle.installer.prereqConfigLoc");
        entryPoint = inputs.getStringValue("oracle.installer.entryPoint");
        detailedExitCodes = Boolean.parseBoolean(inputs.getStringValue("oracle.installer.detailedExitCodes"));
        // Checked before the log level, so a missing required option is reported first.
        if (configLoc == null || entryPoint == null)
        {
            throw new NextGenInstallerException(getString("S_PREREQ_USAGE"));
        }
        // -debug overrides -logLevel with FINEST.
        String logLevel = Boolean.parseBoolean(inputs.getStringValue("oracle.installer.debug")) ? "FINEST"
            : inputs.getStringValue("oracle.installer.logLevel");
        try
        {
            if (logLevel != null)
            {
                // Upper-casing lets "info" pass Level.parse. The level is set on
                // "oracle.sysman.oip", which its child loggers follow.
                _oipLogger.setLevel(Level.parse(logLevel.toUpperCase()));
            }
        }
        catch (IllegalArgumentException e)
        {
            // An unknown level name stops initialization.
            throw new NextGenInstallerException(getString("S_PREREQ_LOG_LEVEL", logLevel));
        }

        // Made absolute so that getParent is not null when the file is given by a bare name.
        File configFile = new File(configLoc).getAbsoluteFile();
        if (configFile.isDirectory())
        {
            // A folder stands for the prerequisite.properties file inside it.
            configFile = new File(configFile, CONFIG_FILE);
        }
        checker = OipcpPrereqCheckerFactory.getPrereqChecker(new OipcuPrereqProps(configFile.getPath(),
                                                                                  configFile.getParent(), null));
        checker.initialize();
        checks = checker.getChecks(entryPoint);
        // Set only after the checks are read, so code that later reads PREREQ_CONFIG_LOC finds the
        // configuration folder.
        System.setProperty(OiicSystemPropertyOps.PREREQ_CONFIG_LOC, configFile.getParent());
    }

    /**
     * Runs the checks of the entry point, writing each result, and sets the exit code. Files the
     * checks generate go to a scratch folder that is removed afterwards, unless the scratch path
     * is set already.
     */
    public void executePrereqs()
    {
        try
        {
            // A scratch path set by the caller is left as it is, and its folder is kept.
            if (System.getProperty(OiicSystemPropertyOps.SCRATCH_PATH) == null)
            {
                scratchDir = Files.createTempDirectory("prereq").toFile();
                System.setProperty(OiicSystemPropertyOps.SCRATCH_PATH, scratchDir.getPath());
            }
        }
        catch (IOException e)
        {
            // the checks use the temporary folder
        }
        // Registered before executeChecks so that every event is seen.
        checker.addPrereqListener(new OipcpIPrereqListener()
        {
            public void prereqsStarted(String entryPoint, int count)
            {
                OiiolTextLogger.writeMessageToConsole(getString("S_PREREQ_START", entryPoint, caller));
            }

            public void checkExecuted(OipcpPrerequisiteCheck check)
            {
                OiiolTextLogger.writeMessageToConsole(getString("S_PREREQ_CHECK", check.getTitle(), check.getStatusText()));
                for (String line : check.getDetailLines())
                {
                    OiiolTextLogger.writeMessageToConsole(line);
                }
            }

            public void prereqsCompleted(OipcpIPrereqResultsSummary summary)
            {
                // Checks still waiting to be verified count as not executed.
                int notExecuted = summary.getChecksToVerify().size();
                OiiolTextLogger.writeMessageToConsole(getString("S_PREREQ_SUMMARY", summary.getPassedCount(),
                                                                summary.getFailedCount(), notExecuted));
                // 5 passed, 0 failed and 1 not executed give 2 with -detailedExitCodes and 0
                // without. Any failure gives 1.
                exitCode = (summary.getFailedCount() > 0) ? 1 : ((detailedExitCodes && notExecuted > 0) ? 2 : 0);
            }
        });
        checker.executeChecks(entryPoint, checks);
        // Only a folder made here is removed. The property is cleared so that nothing later uses
        // the deleted path.
        if (scratchDir != null)
        {
            for (File file : scratchDir.listFiles())
            {
                file.delete();
            }
            scratchDir.delete();
            System.clearProperty(OiicSystemPropertyOps.SCRATCH_PATH);
        }
    }

    /**
     * Stays 1 until prereqsCompleted has run.
     */
    public int getExitCode()
    {
        return exitCode;
    }

    private static String getString(String key, Object... args)
    {
        return OiixResourceBundle.getString(RES, key, args);
    }
}
