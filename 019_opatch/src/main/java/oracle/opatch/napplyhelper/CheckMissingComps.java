package oracle.opatch.napplyhelper;

import java.util.ArrayList;
import java.util.Vector;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;

/**
 * Drops the patches whose components are not installed in the Oracle home. A patch none of whose
 * components is installed is not needed; a patch missing a required component stops napply
 * unless missing components are ignored.
 */
public class CheckMissingComps
{
    public CheckMissingComps(NApplyData data)
    {
    }

    /**
     * Returns true when no patch is left to apply, which ends the session.
     */
    public boolean doMcCheck(String oracleHomePath, NApplyData data)
    {
        ArrayList<OneOffEntry> keep = new ArrayList<OneOffEntry>();
        StringBuffer notNeeded = new StringBuffer();
        StringBuffer missing = new StringBuffer();
        for (OneOffEntry patch : data.getPatchesToApply())
        {
            PatchObject po = patch.getPatchObject();
            // A patch without a patch object cannot be checked and is kept.
            if (po == null)
            {
                keep.add(patch);
                continue;
            }
            // Checked before missing components, so a patch none of whose components is installed
            // is reported as not needed rather than missing.
            if (PrereqAPI.isAllComponentsNotRequiredToProcess(oracleHomePath, po))
            {
                notNeeded.append(" ").append(patch.getID());
                continue;
            }
            Vector missingComps = new Vector();
            if (PrereqAPI.isRequiredComponentMissing(oracleHomePath, po, missingComps))
            {
                missing.append(" ").append(patch.getID());
                continue;
            }
            keep.add(patch);
        }

        if (missing.length() > 0)
        {
            String msg = "The following patch(es) require component(s) missing from the Oracle Home:" + missing;
            // Without the ignore option one missing component stops napply; with it those patches
            // are only skipped.
            if (!OPatchEnv.isIgnoreMissingComponent())
                throw new RuntimeException(msg);
            OLogger.println(msg + "\nThey are skipped.");
        }
        if (notNeeded.length() > 0)
            OLogger.println("OPatch found that the following patch(es) are not required, none of their components is installed in the Oracle Home:\n [" + notNeeded + " ]\n");

        // The list is replaced even when it becomes empty, so later steps see only the kept
        // patches.
        data.setPatchesToApply(keep.toArray(new OneOffEntry[keep.size()]));
        if (keep.isEmpty())
        {
            OLogger.println("There are no patches to apply.");
            return true;
        }
        return false;
    }
}
