package oracle.opatchauto.core.binary.action;

import java.util.List;

import oracle.opatch.opatchsdk.OPatchPatch;

/**
 * The patches of a session: the patch objects to analyze, and the patch locations and patch IDs
 * they were given as.
 */
public class PatchBag {

    /**
     * The lists are kept as given, not copied. In a session, IDs with no installed active patch
     * appear only in patchIDList.
     */
    private final List<OPatchPatch> patchObjList;
    private final List<String> patchLocationList;
    private final List<String> patchIDList;

    public PatchBag(List<OPatchPatch> patchObjList, List<String> patchLocationList, List<String> patchIDList) {
        this.patchObjList = patchObjList;
        this.patchLocationList = patchLocationList;
        this.patchIDList = patchIDList;
    }

    public List<OPatchPatch> getPatchObjList() {
        return patchObjList;
    }

    public List<String> getPatchLocationList() {
        return patchLocationList;
    }

    public List<String> getPatchIDList() {
        return patchIDList;
    }
}
