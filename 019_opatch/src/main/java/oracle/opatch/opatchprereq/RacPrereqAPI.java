package oracle.opatch.opatchprereq;

/**
 * The cluster prerequisite checks, loaded from the external library by OPatchExternalFactory.
 */
public interface RacPrereqAPI
{
    /**
     * Each check takes the home path and reports its outcome as a PrereqResult.
     */
    public PrereqResult checkForCRSHomeIfRAC(String oracleHomePath);

    public PrereqResult checkRACNodeList(String oracleHomePath);

    public PrereqResult checkRemoteCommandInvocable(String oracleHomePath);

    public PrereqResult checkRemoteCopyAndRemove(String oracleHomePath);
}
