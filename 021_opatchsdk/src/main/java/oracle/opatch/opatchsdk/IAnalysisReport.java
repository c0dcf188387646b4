package oracle.opatch.opatchsdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A readable interface about the analysis report generated after analyze
 * operation.
 * 
 * <b>
 * The following conditions will be found according to the patches applied on
 * OracleHome.
 * <ul>
 * <li>patch A is initial-installed at OH</li>
 * <li>patch A is empty upgrade at OH</li>
 * <li>patch A is incremental upgrade at OH</li>
 * <li>patch A is empty downgrade at OH</li>
 * <li>patch A is incremental downgrade at OH</li>
 * </ul>
 * 
 * No validation check at this level for conditions. Valid report is the one 
 * which meets below criteria.
 * <ol>
 * <li>successful analysis report</li>
 * <li>Multiple sub patches form into one complicated upgrade/downgrade cycle</li>
 * <li>successful pre-check of estimated nApplyPatches form into one complicated upgrade/downgrade cycle</li>
 * </ol>
 * 
 * The sequence as follows.
 * 
 * InitialInstall => EmptyUpgrade => IncrementalUpgrade => IncrementalDowngrade => EmptyDowngrade
 * 
 * As a concept, the overall sequence should be queue + stack(the upgrade and
 * downgrade phase should be reversed).
 * 
 * If failures or skips are found, then they also should check their related
 * patches and patch's files whether these failed/skip patches are subset of
 * these patches's files in nApply, or not.
 */

public interface IAnalysisReport
{
     /**
     * returns the patches which are to be applied to OracleHome.
     * 
     * @return List<OPatchPatch>
     */
    public List<OPatchPatch> getNApplyPatches();

    /**
     * returns the patches which are to be rollback from OracleHome.
     * 
     * @return List<OPatchPatch>
     */
    public List<OPatchPatch> getNRollbackPatches();

    /**
     * returns the patches which were skipped at pre-requisites.
     * 
     * @return Map<OPatchPatch, Map<OPatchPatchPrereq, status>>
     */
    public Map<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>> getSkipPatches();

    /**
     * returns the patches which were failed at pre-requisites. failed patches may contain the same number of patches in nApply.
     * 
     * @return Map<OPatchPatch, Map<OPatchPatchPrereq, status>>
     */
    public Map<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>> getFailedPatches();

    /**
     * returns the complete prereq result, it consists of ERROR, WARNING and
     * INFO.
     * 
     * @return Map<OPatchPrereq, status>
     */
    public HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> getPrereqResults();

    /**
     * returns the options which are used for nApplyPatches. it is corresponding
     * to the nApplyPatches in analysis report.
     * 
     * @return OPatchNApplyOptions
     * @throws OPatchException
     */
    public OPatchNApplyOptions getOptions() throws OPatchException;

    /**
     * returns the options which are used for nRollbackPatches. it is corresponding
     * to the nRollbackPatches in analysis report.
     * 
     * @return OPatchNRollbackOptions
     * @throws OPatchException
     */
    public OPatchNRollbackOptions getNRollbackOptions() throws OPatchException;

    /**
     * 
     * @return Map<String,Set>
     */
    public Map<String, Set> getNApplyDeltaFiles();

    /**
     * 
     * @return Map<String,Set>
     */
    public Map<String, Set> getNRollbackDeltaFiles();

    /**
     * Removes the failed and skip patches from patches to be applied,
     * corresponding object will be removed from oracle.opatch.OPatch object.
     */
    public void removeFailedAndSkipedPatchesFromNApplyPatches();

    /**
     * Removes the failed and skip patches from patches to be rolledback,
     * corresponding object will be removed from oracle.opatch.OPatch object.
     */
    public void removeFailedAndSkipedPatchesFromNRollbackPatches();
    
    // below methods are used to handle comp patches in nrollback.
    
    /**
     * add SubPatches for nRollbackPatches.
     * 
     * @param ctx
     *            - on activeOH
     */
    public void addCompositeSubPatchesForNRollbackPatches(OPatchContext ctx);
}
