package oracle.sysman.oip.oipc.oipcl;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.oip.oipc.oipcp.OipcpIPrereqListener;
import oracle.sysman.oip.oipc.oipcp.OipcpIPrereqResultsSummary;
import oracle.sysman.oip.oipc.oipcp.OipcpPrerequisiteCheck;
import oracle.sysman.oip.oipc.oipcr.OipcrIResult;

/**
 * Logs a run of prerequisite checks through java.util.logging (logger
 * oracle.sysman.oip.oipc.oipcl, under oracle.sysman.oip): each check with its status at INFO, or
 * WARNING when it failed, and the lines explaining its result at FINE.
 */
public class OipclPrereqLogger implements OipcpIPrereqListener
{
    private static OipclPrereqLogger prereqLogger;

    /**
     * A named logger, so its level and handlers come from the java.util.logging configuration.
     */
    private final Logger logger = Logger.getLogger("oracle.sysman.oip.oipc.oipcl");

    private OipclPrereqLogger()
    {
    }

    /**
     * Makes the logger of the process, once.
     */
    public static synchronized void initialize()
    {
        // Later calls keep the first instance.
        if (prereqLogger == null)
        {
            prereqLogger = new OipclPrereqLogger();
        }
    }

    /**
     * The logger made by initialize; null before.
     */
    public static synchronized OipclPrereqLogger getLogger()
    {
        // Callers must check for null, as initialize may not have run.
        return prereqLogger;
    }

    public void prereqsStarted(String entryPoint, int count)
    {
        logger.info("Running " + count + " prerequisite checks of entry point " + entryPoint);
    }

    public void checkExecuted(OipcpPrerequisiteCheck check)
    {
        // A check without a result is logged at INFO, as if it passed.
        boolean failed = check.getResult() != null && check.getResult().getStatus() == OipcrIResult.FAILED;
        logger.log(failed ? Level.WARNING : Level.INFO, "Check " + check.getTitle() + ": " + check.getStatusText());
        for (String line : check.getDetailLines())
        {
            // Detail lines appear only when the logger's level allows FINE; the default
            // configuration stops at INFO.
            logger.fine(line);
        }
    }

    public void prereqsCompleted(OipcpIPrereqResultsSummary summary)
    {
        logger.info("Prerequisite checks done: " + summary.getPassedCount() + " passed, " + summary.getFailedCount()
            + " failed, " + summary.getChecksToVerify().size() + " to verify");
    }
}
