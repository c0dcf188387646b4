/*
 * Works out for napply how the patches being applied relate to the patches already installed. The
 * adapter, the raw output, and the sets and flags derived from it are all stored in NApplyData for
 * later steps. doInterCheck reruns getAllRes, so each call replaces the previous results.
 */
package oracle.opatch.napplyhelper;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.CheckConflictAdapter;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;

/**
 * Checks the patches being applied against the patches in the Oracle home and records which can
 * be applied, which are not needed, which must be merged and which installed ones are rolled back.
 */
public class CheckInterConflict
{
    public CheckInterConflict(NApplyData data)
    {
    }

    /**
     * Runs the check and stores its result in data; the result status is not acted on.
     */
    public void getAllRes(String oracleHomePath, NApplyData data)
    {
        OneOffEntry[] pis = data.getPatchesToApply();
        ConflictMatrixOutput output;
        CheckConflictAdapter adapter = new CheckConflictAdapter();
        if (OPatchEnv.isSnowBall())
        {
            // In snowball mode no installed patch is consulted: the patches to apply become the
            // can-go list and the result is set to PASSED, and nothing else is set on the output.
            output = new ConflictMatrixOutput();
            output.setListOfPatchesThatCanGoNow(pis);
            output.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        else
        {
            OneOffEntry[] pohs;
            try
            {
                pohs = PrereqAPI.getInstalledOneOff(oracleHomePath);
            }
            catch (Throwable t)
            {
                RuntimeException re = new RuntimeException(t.getMessage(), t);
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
            // When missing components are ignored, the adapter's variant that skips them is used.
            if (OPatchEnv.isIgnoreMissingComponent())
                output = adapter.checkConflictAgainstOHWithDetailSkipMissingComps(oracleHomePath, pis, pohs);
            else
                output = adapter.checkConflictAgainstOHWithDetail(oracleHomePath, pis, pohs);
        }
        // The adapter is stored along with the output because its superset flag is read below.
        data.setCheckConflictAdapter(adapter);
        data.setInterOutput(output);

        OneOffEntry[] canGo = output.getListOfPatchesThatCanGoNow();
        OneOffEntry[] rollback = output.getListOfPatchesThatNeedToBeRollback();
        OneOffEntry[] notNeed = output.getListOfPatchesNotNeeded();
        data.setCanGoPatches(new PrereqSet(canGo));
        data.setRollbackPatches(new PrereqSet(rollback));
        data.setNotNeedPatches(new PrereqSet(notNeed));
        // Each flag is true exactly when its list is non-empty; with one patch to roll back, the
        // rollback flag is true.
        data.setCanGoFlag(canGo.length > 0);
        data.setRollbackFlag(rollback.length > 0);
        data.setNotNeedFlag(notNeed.length > 0);
        data.setMergedFlag(output.getListOfPatchesToBeMerged().length > 0);
        OLogger.debug(new StringBuffer("CheckInterConflict: can go ").append(data.getCanGoPatches())
            .append(", roll back ").append(data.getRollbackPatches()).append(", not needed ").append(data.getNotNeedPatches()));

        // Apply stops only when -no_bug_superset is on, at least one installed patch would be
        // rolled back, and the adapter reports a superset; by then data already holds the results.
        if (OPatchEnv.isNoBugSuperset() && rollback.length > 0 && adapter.hasSupersetFlag())
        {
            StringBuffer ids = new StringBuffer();
            for (OneOffEntry oneOff : rollback)
                ids.append(" ").append(oneOff.getID());
            throw new RuntimeException("The patches being applied are bug supersets of the patch(es)" + ids
                + " in the Oracle Home " + oracleHomePath + ", and -no_bug_superset is given.");
        }
    }

    /**
     * Checks again with the user's conflict options; true when nothing conflicts any more.
     */
    public boolean doInterCheck(String oracleHomePath, NApplyData data)
    {
        getAllRes(oracleHomePath, data);
        // getAllRes may throw before this check; only PASSED is reported as success, and any other
        // status returns false without reporting.
        if (data.getInterOutput().getResult() == PrereqResult.ExecuteStatus.PASSED)
        {
            ConflictReporter.processSucceedUI(data, true);
            return true;
        }
        return false;
    }
}
