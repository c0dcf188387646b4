/*
 * Builds the session's merged patch for napply. Auto-rollback patches are merged first with false,
 * then the patches to apply with true. The component prerequisite check runs on the result, and
 * the merged object, the rollback objects and the list of everything merged are stored in
 * NApplyData.
 */
package oracle.opatch.napplyhelper;

import java.io.IOException;
import java.util.ArrayList;

import oracle.opatch.MergedPatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OPatchUtilHelper;

/**
 * Merges the patches to apply and the patches rolled back automatically into one merged patch,
 * which napply backs up, restores and relinks as a whole.
 */
public class CreateMergedPatch
{
    public CreateMergedPatch(NApplyData data)
    {
    }

    public void merge(String oracleHomePath, NApplyData data)
    {
        MergedPatchObject mpo = new MergedPatchObject(OPatchEnv.getNApplySessionName());
        ArrayList merged = new ArrayList();

        // The array stays empty unless auto rollback is needed, and in that case only the apply
        // patches are merged.
        PatchObject[] arb = new PatchObject[0];
        if (OPatchUtilHelper.isAutoRollbackNeeded())
            arb = OPatchUtilHelper.getAutoRollbackPatchObjects(oracleHomePath);
        for (PatchObject po : arb)
        {
            mpo.merge(oracleHomePath, po, false);
            merged.add(po);
        }
        for (PatchObject po : data.getApPatchObjects())
        {
            mpo.merge(oracleHomePath, po, true);
            merged.add(po);
        }

        try
        {
            IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
            // The check may return a different object, so mpo is replaced by its result.
            mpo = OPatchUtilHelper.componentPrereqCheck(readServices, mpo);
        }
        catch (IOException e)
        {
            // The IOException is rethrown unchecked with its message and stack trace kept.
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        // The count is the rollback patches plus the apply patches; 2 rolled back and 3 applied
        // give 5.
        OLogger.debug(new StringBuffer("CreateMergedPatch: merged ").append(merged.size()).append(" patch(es)"));
        data.setMpo(mpo);
        data.setArbPatchObjects(arb);
        data.setPatchesMerged(merged);
    }
}
