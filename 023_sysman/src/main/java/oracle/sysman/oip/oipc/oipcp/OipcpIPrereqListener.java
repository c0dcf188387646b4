package oracle.sysman.oip.oipc.oipcp;

/**
 * Is told how a run of prerequisite checks goes: when it starts, after each check, and when it
 * is done.
 */
public interface OipcpIPrereqListener
{
    /**
     * Before the first check of the entry point runs; count is the number of its checks.
     */
    void prereqsStarted(String entryPoint, int count);

    /**
     * After a check ran, with its result.
     */
    void checkExecuted(OipcpPrerequisiteCheck check);

    /**
     * After the last check ran.
     */
    void prereqsCompleted(OipcpIPrereqResultsSummary summary);
}
