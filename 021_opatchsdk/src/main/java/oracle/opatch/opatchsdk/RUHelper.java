package oracle.opatch.opatchsdk;

/**
 * OPatchReleaseUpdateHelper API methods.
 */
public interface RUHelper
{
    /**
     * API to identify the RU Version of a patch ZIP/directory.
     *
     * @param patchDirectory The patch ZIP/directory (full path).
     * @return The RU version of the patch ZIP/directory provided.
     * @throws OPatchException Exception if any validation errors occur.
     */
    public String getRUVersionForPatchApply(String patchDirectory) throws
            OPatchException;

    /**
     * API to identify the RU Version of a patch in ORACLE_HOME.
     *
     * @param oracleHome The Oracle Home location (full path).
     * @param patchID The ID of the patch to retrieve the RU version for.
     * @return The RU version of the patch inside the Oracle Home.
     * @throws Exception Exception if any validation errors occur.
     */
    public String getRUVersionForPatchRollback(String oracleHome, String patchID) throws
            Exception;
}
