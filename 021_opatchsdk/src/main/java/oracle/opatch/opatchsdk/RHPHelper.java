package oracle.opatch.opatchsdk;

/**
 * Implementations are obtained through RHPHelperFactory.getInstance.
 */
public interface RHPHelper {

    /**
     * Determine if the patch specified by the location {@code patchDirectory} is for Rolling Database Patch (RHP).
     * @param patchDirectory, directory where the property files and cv2 archive static resources are kept for a
     * specific patch and the subpatches.
     * @throws OPatchException, thrown if the patches at the location cannot be read.
     * @return boolean, value is true when the patch is RHP patch for patch apply, else false.
     */
    public boolean isRHPPatchForPatchApply(String patchDirectory) throws OPatchException;
    
    /**
     * Determine if the patch {@code patchId} installed in {@code oracleHome} is for Rolling Database Patch (RHP).
     * @param oracleHome, the Oracle Home the patch is installed in.
     * @param patchId, the id of the patch to be rolled back.
     * @return boolean, value is true when the patch is RHP patch for patch rollback, else false.
     * @throws Exception
     */
    public boolean isRHPPatchForPatchRollback(String oracleHome,String patchId) throws Exception;
    
}
