/*
 * Collects the per-patch config results for one run; getPatchResultList returns the live list, so
 * changes made through it are seen when InstanceInventory iterates it.
 */
package com.oracle.glcm.patch.auto.tracking;

import java.util.ArrayList;
import java.util.List;

public class ConfigPatchActionResultData {
    private final List<ConfigPatchResult> patchResultList = new ArrayList<ConfigPatchResult>();

    public List<ConfigPatchResult> getPatchResultList() {
        return patchResultList;
    }

    public void addPatchResult(ConfigPatchResult configPatchResult) {
        patchResultList.add(configPatchResult);
    }

    public void removePatchResult(ConfigPatchResult configPatchResult) {
        patchResultList.remove(configPatchResult);
    }
}
