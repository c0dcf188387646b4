package oracle.sysman.oip.oipc.oipcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.oii.oiic.OiicSessionInterfaceManager;
import oracle.sysman.oii.oiif.oiifr.OiifrProgressActionListener;
import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipcr.OipcrIResult;
import oracle.sysman.oip.oipc.oipcr.OipcrRulesEngine;
import oracle.sysman.oip.oipc.oipcz.OipczOSChecks;
import oracle.sysman.oip.oipc.oipcu.OipcuPrereqProps;

/**
 * Runs the prerequisite checks of an entry point on this host and tells its listeners about each
 * check. The configuration (prerequisite.properties, named by the OipcuPrereqProps) says:
 * "entrypoint.&lt;name&gt;" lists the checks of an entry point, comma separated, in the order they
 * run; "check.&lt;check&gt;.rule" names the rule of a check (class.method) and
 * "check.&lt;check&gt;.reference" its reference file, relative to the configuration folder. The
 * rules run through OipcrRulesEngine.
 */
public class OipcpPrereqChecker
{
    // The messages are those of the prerequisite program (OipccPrereqApp), which runs its checks here.
    private static final String RES = "oracle.sysman.oip.oipc.oipcc.resources.OipccRuntimeRes";

    private OipcuPrereqProps props;
    private Properties config = new Properties();
    private List<OipcpIPrereqListener> listeners = new ArrayList<OipcpIPrereqListener>();
    /**
     * Replaced at the start of each run, so a summary obtained earlier keeps the checks of its own
     * run.
     */
    private Summary summary = new Summary();

    /**
     * Built through OipcpPrereqCheckerFactory. initialize must run before getChecks or a run;
     * otherwise the configuration is empty and every entry point is unknown.
     */
    OipcpPrereqChecker(OipcuPrereqProps props)
    {
        this.props = props;
    }

    /**
     * Reads the configuration.
     */
    public void initialize() throws NextGenInstallerException
    {
        File configFile = new File(props.getConfigFile());
        try (InputStream in = new FileInputStream(configFile))
        {
            // Properties.load reads ISO 8859-1 with escapes. A second initialize adds to the keys
            // already loaded and overwrites those it repeats.
            config.load(in);
        }
        catch (IOException e)
        {
            throw new NextGenInstallerException(getString("S_PREREQ_CONFIG_UNREADABLE", configFile, e.getMessage()), e);
        }
    }

    /**
     * The checks of the entry point, in the order they run.
     *
     * @throws NextGenInstallerException when the entry point is not configured, or one of its
     * checks names no rule
     */
    public List<String> getChecks(String entryPoint) throws NextGenInstallerException
    {
        File configFile = new File(props.getConfigFile());
        String list = config.getProperty("entrypoint." + entryPoint);
        if (list == null)
        {
            throw new NextGenInstallerException(getString("S_PREREQ_UNKNOWN_ENTRY_POINT", entryPoint, configFile));
        }
        List<String> checks = new ArrayList<String>();
        // Names are trimmed and blank entries skipped, so "a, ,b," gives [a, b]. A repeated name
        // runs again.
        for (String check : list.split(","))
        {
            if (check.trim().length() > 0)
            {
                // Checked up front so that a missing rule fails before any check runs, not partway
                // through a run.
                if (config.getProperty("check." + check.trim() + ".rule") == null)
                {
                    throw new NextGenInstallerException(getString("S_PREREQ_NO_RULE", check.trim(), configFile));
                }
                checks.add(check.trim());
            }
        }
        return checks;
    }

    public void addPrereqListener(OipcpIPrereqListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Who is told how the session progresses (see OiicSessionInterfaceManager); null when no one.
     */
    public OiifrProgressActionListener getProgressUIListener()
    {
        return OiicSessionInterfaceManager.getInterfaceManager().getProgressListener();
    }

    /**
     * Runs the checks of the entry point.
     *
     * @throws NextGenInstallerException as getChecks
     */
    public void executePrereqs(String entryPoint) throws NextGenInstallerException
    {
        executeChecks(entryPoint, getChecks(entryPoint));
    }

    /**
     * Runs the given checks of the entry point, in order, and tells the listeners.
     */
    public void executeChecks(String entryPoint, List<String> checks)
    {
        summary = new Summary();
        OipczOSChecks.reset();
        // A new engine per run: the host and each reference document are loaded at most once in a
        // run, and afresh in the next.
        OipcrRulesEngine engine = new OipcrRulesEngine();
        for (OipcpIPrereqListener listener : listeners)
        {
            // Listeners are told in the order they were added.
            listener.prereqsStarted(entryPoint, checks.size());
        }
        for (String name : checks)
        {
            // Every name must have a rule key in the configuration, as getChecks ensures; the rule
            // is read and trimmed below.
            String reference = config.getProperty("check." + name + ".reference");
            // A relative reference is resolved against the configuration folder: "ref/host.xml"
            // with folder "/stage" gives "/stage/ref/host.xml".
            if (reference != null && !new File(reference.trim()).isAbsolute())
            {
                reference = new File(props.getConfigLoc(), reference.trim()).getPath();
            }
            OipcrIResult result = engine.executeRule(config.getProperty("check." + name + ".rule").trim(), reference);
            OipcpPrerequisiteCheck check = new OipcpPrerequisiteCheck(name, result);
            // Added before the listeners hear of it, so the summary already holds the check while
            // they are told.
            summary.checks.add(check);
            for (OipcpIPrereqListener listener : listeners)
            {
                listener.checkExecuted(check);
            }
        }
        // An exception from a listener is not caught: it ends the run, and the listeners after it
        // hear nothing more.
        for (OipcpIPrereqListener listener : listeners)
        {
            listener.prereqsCompleted(summary);
        }
    }

    /**
     * The outcome of the last run; empty before any.
     */
    public OipcpIPrereqResultsSummary getResultsSummary()
    {
        return summary;
    }

    static String getString(String key, Object... args)
    {
        return OiixResourceBundle.getString(RES, key, args);
    }

    /**
     * The checks of a run, sorted by status when asked.
     */
    private static class Summary implements OipcpIPrereqResultsSummary
    {
        private List<OipcpPrerequisiteCheck> checks = new ArrayList<OipcpPrerequisiteCheck>();

        public int getPassedCount()
        {
            return getChecks(OipcrIResult.PASSED).size();
        }

        public int getFailedCount()
        {
            return getFailedChecks().size();
        }

        public List<OipcpPrerequisiteCheck> getFailedChecks()
        {
            return getChecks(OipcrIResult.FAILED);
        }

        public List<OipcpPrerequisiteCheck> getChecksToVerify()
        {
            return getChecks(OipcrIResult.NOT_EXECUTED);
        }

        /**
         * Scans all checks on each call and returns a new list in run order. A status other than
         * the three constants is in no list.
         */
        private List<OipcpPrerequisiteCheck> getChecks(int status)
        {
            List<OipcpPrerequisiteCheck> found = new ArrayList<OipcpPrerequisiteCheck>();
            for (OipcpPrerequisiteCheck check : checks)
            {
                if (check.getResult().getStatus() == status)
                {
                    found.add(check);
                }
            }
            return found;
        }
    }
}
