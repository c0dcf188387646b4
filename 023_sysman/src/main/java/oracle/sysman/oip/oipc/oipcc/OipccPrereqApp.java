package oracle.sysman.oip.oipc.oipcc;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.oii.oiic.OiicSystemPropertyOps;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;
import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipcr.OipcrIResult;
import oracle.sysman.oip.oipc.oipcr.OipcrResult;
import oracle.sysman.oip.oipc.oipcr.OipcrResultDetails;
import oracle.sysman.oip.oipc.oipcr.OipcrRulesEngine;
import oracle.sysman.oip.oipc.oipcz.OipczOSChecks;

/**
 * The prerequisite checker program, run for a caller (named) with the checker's command line:
 * -prereqConfigLoc &lt;folder or file&gt; -entryPoint &lt;name&gt; [-silent] [-detailedExitCodes]
 * [-debug] [-logLevel &lt;level&gt;]. Its configuration is prerequisite.properties in the folder
 * given (or the file given): "entrypoint.&lt;name&gt;" lists the checks of an entry point, comma
 * separated, in the order they run; "check.&lt;check&gt;.rule" names the rule of a check
 * (class.method) and "check.&lt;check&gt;.reference" its reference file, relative to the folder
 * of the configuration. The checks run on this host and their results go to the console. The
 * exit code is 1 when a check failed, else 0; with -detailedExitCodes, 2 when none failed but
 * some could not be executed.
 */
public class OipccPrereqApp
{
    private static final String RES = "oracle.sysman.oip.oipc.oipcc.resources.OipccRuntimeRes";
    private static final String CONFIG_FILE = "prerequisite.properties";
    private static final Logger _oipLogger = Logger.getLogger("oracle.sysman.oip");

    private String caller;
    private int exitCode = 1;
    private File configDir;
    private Properties config = new Properties();
    private String entryPoint;
    private List<String> checks = new ArrayList<String>();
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
        if (configLoc == null || entryPoint == null)
        {
            throw new NextGenInstallerException(getString("S_PREREQ_USAGE"));
        }
        String logLevel = Boolean.parseBoolean(inputs.getStringValue("oracle.installer.debug")) ? "FINEST"
            : inputs.getStringValue("oracle.installer.logLevel");
        try
        {
            if (logLevel != null)
            {
                _oipLogger.setLevel(Level.parse(logLevel.toUpperCase()));
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new NextGenInstallerException(getString("S_PREREQ_LOG_LEVEL", logLevel));
        }

        File configFile = new File(configLoc).getAbsoluteFile();
        if (configFile.isDirectory())
        {
            configFile = new File(configFile, CONFIG_FILE);
        }
        try (InputStream in = new FileInputStream(configFile))
        {
            config.load(in);
        }
        catch (IOException e)
        {
            throw new NextGenInstallerException(getString("S_PREREQ_CONFIG_UNREADABLE", configFile, e.getMessage()), e);
        }
        String list = config.getProperty("entrypoint." + entryPoint);
        if (list == null)
        {
            throw new NextGenInstallerException(getString("S_PREREQ_UNKNOWN_ENTRY_POINT", entryPoint, configFile));
        }
        for (String check : list.split(","))
        {
            if (check.trim().length() > 0)
            {
                if (config.getProperty("check." + check.trim() + ".rule") == null)
                {
                    throw new NextGenInstallerException(getString("S_PREREQ_NO_RULE", check.trim(), configFile));
                }
                checks.add(check.trim());
            }
        }
        configDir = configFile.getParentFile();
        System.setProperty(OiicSystemPropertyOps.PREREQ_CONFIG_LOC, configDir.getPath());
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
        OipczOSChecks.reset();
        OipcrRulesEngine engine = new OipcrRulesEngine();
        int[] counts = new int[3];
        OiiolTextLogger.writeMessageToConsole(getString("S_PREREQ_START", entryPoint, caller));
        for (String check : checks)
        {
            String reference = config.getProperty("check." + check + ".reference");
            if (reference != null && !new File(reference.trim()).isAbsolute())
            {
                reference = new File(configDir, reference.trim()).getPath();
            }
            OipcrIResult result = engine.executeRule(config.getProperty("check." + check + ".rule").trim(), reference);
            counts[result.getStatus()]++;
            OiiolTextLogger.writeMessageToConsole(getString("S_PREREQ_CHECK", check, getStatusText(result)));
            writeDetails(result);
        }
        OiiolTextLogger.writeMessageToConsole(getString("S_PREREQ_SUMMARY", counts[OipcrIResult.PASSED],
                                                        counts[OipcrIResult.FAILED], counts[OipcrIResult.NOT_EXECUTED]));
        exitCode = (counts[OipcrIResult.FAILED] > 0) ? 1
            : ((detailedExitCodes && counts[OipcrIResult.NOT_EXECUTED] > 0) ? 2 : 0);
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

    public int getExitCode()
    {
        return exitCode;
    }

    /**
     * One line per detail: the compared values with their result, or the messages; for a check
     * not executed, why.
     */
    private void writeDetails(OipcrIResult result)
    {
        if (result instanceof OipcrResult && ((OipcrResult) result).getCause() != null)
        {
            Exception cause = ((OipcrResult) result).getCause();
            OiiolTextLogger.writeMessageToConsole("   " + (cause.getMessage() != null ? cause.getMessage() : cause.toString()));
        }
        for (Object item : result.getDetails())
        {
            OipcrResultDetails details = (OipcrResultDetails) item;
            if (details.getDetails() != null)
            {
                for (Object message : details.getDetails())
                {
                    OiiolTextLogger.writeMessageToConsole("   " + message);
                }
            }
            else
            {
                OiiolTextLogger.writeMessageToConsole(getString("S_PREREQ_DETAIL", getStatusText(details.getResult()),
                                                                details.getActualValue(), details.getExpectedValue()));
            }
        }
    }

    private static String getStatusText(OipcrIResult result)
    {
        return getString("S_PREREQ_STATUS_" + ((result == null) ? OipcrIResult.NOT_EXECUTED : result.getStatus()));
    }

    private static String getString(String key, Object... args)
    {
        return OiixResourceBundle.getString(RES, key, args);
    }
}
