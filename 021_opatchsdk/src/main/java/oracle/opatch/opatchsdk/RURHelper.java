package oracle.opatch.opatchsdk;

/**
 * OPatchReleaseUpdateRevisionHelper API methods.
 */
public interface RURHelper
{
    /**
     * API to identify the RUR Version of a patch ZIP/directory.
     *
     * @param patchDirectory The patch ZIP/directory (full path).
     * @return The RUR  version of the patch ZIP/directory provided.
     * @throws OPatchException Exception if any validation errors occur.
     */
    public String getRURVersionForPatchApply(String patchDirectory) throws
            OPatchException;

    /**
     * API to identify the RUR Version of a patch in ORACLE_HOME.
     *
     * @param oracleHome The Oracle Home location (full path).
     * @param patchID The ID of the patch to retrieve the RUR version for.
     * @return The RUR version of the patch inside the Oracle Home.
     * @throws Exception Exception if any validation errors occur.
     */
    public String getRURVersionForPatchRollback(String oracleHome, String patchID) throws
            Exception;
}
