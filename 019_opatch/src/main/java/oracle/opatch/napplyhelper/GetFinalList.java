package oracle.opatch.napplyhelper;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Builds the final list of patches to apply, in apply order (overlays after the patches they
 * overlay). Without a conflict check result every patch given is applied.
 */
public class GetFinalList
{
    public GetFinalList(NApplyData data)
    {
    }

    public void getFinal(String oracleHomePath, NApplyData data)
    {
        // Without a conflict check result every patch given is used; after the check only the
        // patches that can go now are used.
        OneOffEntry[] oneOffs = data.getInterOutput() == null ? data.getPatchesToApply()
            : data.getCanGoPatches().getAllElements();
        ArrayList<PatchObject> list = new ArrayList<PatchObject>();
        for (OneOffEntry oneOff : oneOffs)
        {
            PatchObject po = oneOff.getPatchObject();
            // Entries without a patch object are skipped, and a patch object shared by several
            // entries is added once (contains uses equals).
            if (po != null && !list.contains(po))
                list.add(po);
        }
        PatchObject[] pos = list.toArray(new PatchObject[list.size()]);
        // The sort must run before the entries and the final list are built, so both keep apply
        // order.
        pos = OPatchSessionHelper.sortOnOverlay(pos, true);

        OneOffEntry[] apOneOffs = new OneOffEntry[pos.length];
        StringBuffer finalList = new StringBuffer();
        for (int i = 0; i < pos.length; i++)
        {
            // apOneOffs[i] always belongs to pos[i]; later steps can rely on the two arrays being
            // parallel.
            apOneOffs[i] = pos[i].toOneOffEntry(oracleHomePath);
            // Each id gets a leading space, e.g. " 101 102".
            finalList.append(" ").append(pos[i].getPatchID());
        }
        data.setApPatchObjects(pos);
        data.setApOneOffs(apOneOffs);
        data.setFinalList(finalList.toString());
        OLogger.debug(new StringBuffer("GetFinalList: patches to apply:").append(finalList));

        // An SDK report run keeps its patches for the apply run that follows.
        if (OPatchEnv.isReport() && OPatchEnv.isOPatchSDKMode())
            NApplyData.setPrereqPatchObject(new ArrayList<PatchObject>(Arrays.asList(pos)));
    }
}
