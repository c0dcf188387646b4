package oracle.sysman.oip.oipc.oipcp;

import java.util.List;

/**
 * The outcome of a run of prerequisite checks. A check that could not be executed is not failed:
 * it is one to verify by hand.
 */
public interface OipcpIPrereqResultsSummary
{
    /**
     * Checks that were not executed count in neither this nor the failed count.
     */
    int getPassedCount();

    int getFailedCount();

    List<OipcpPrerequisiteCheck> getFailedChecks();

    /**
     * The checks whose rule was not executed, in the order they ran.
     */
    List<OipcpPrerequisiteCheck> getChecksToVerify();
}
