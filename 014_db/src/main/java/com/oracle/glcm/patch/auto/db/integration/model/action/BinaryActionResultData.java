package com.oracle.glcm.patch.auto.db.integration.model.action;

import com.oracle.glcm.patch.auto.action.PatchActionResultData;

import java.util.List;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * What the binary patching action hands on from one goal to the next for a target: the patches the
 * analysis found, the patches applied (or rolled back) successfully and, for out-of-place
 * patching, the patch inventory of the home.
 */
public class BinaryActionResultData implements PatchActionResultData {

    private static final long serialVersionUID = 1L;

    /**
     * Plain holder: each list is null until set. Each list is stored as given, without a copy, so
     * changes made through either reference show in both.
     */
    private List<OPatchPatchInfo> patchInfoList;
    private List<String> successfulPatchList;
    private List<OPatchPatchInfo> patchesInventory;

    public List<OPatchPatchInfo> getPatchInfoList() {
        return patchInfoList;
    }

    public void setPatchInfoList(List<OPatchPatchInfo> patchInfoList) {
        this.patchInfoList = patchInfoList;
    }

    public List<String> getSuccessfulPatchList() {
        return successfulPatchList;
    }

    public void setSuccessfulPatchList(List<String> successfulPatchList) {
        this.successfulPatchList = successfulPatchList;
    }

    public List<OPatchPatchInfo> getPatchesInventory() {
        return patchesInventory;
    }

    public void setPatchesInventory(List<OPatchPatchInfo> patchesInventory) {
        this.patchesInventory = patchesInventory;
    }
}
