/*
 * Pairs a patch with the results of its config actions, which InstanceInventory matches by action
 * id against the patch's declared actions.
 */
package com.oracle.glcm.patch.auto.tracking;

import java.util.ArrayList;
import java.util.List;

import oracle.glcm.opatch.common.api.Patch;

/**
 * Stores a patch and its associated results for config action updates.
 */
public class ConfigPatchResult {
    private final String patchId;
    private Patch patch;
    private final List<ConfigActionResult> actionResultList = new ArrayList<ConfigActionResult>();

    public ConfigPatchResult(Patch patch) {
        this.patch = patch;
        // The id is read once here, so passing a null patch throws NullPointerException at
        // construction.
        this.patchId = patch.getPatchId();
    }

    public String getPatchId() {
        return patchId;
    }

    public Patch getPatch() {
        return patch;
    }

    public List<ConfigActionResult> getActionResultList() {
        return actionResultList;
    }

    public void addActionResult(ConfigActionResult configActionResult) {
        actionResultList.add(configActionResult);
    }

    public void removeActionResult(ConfigActionResult configActionResult) {
        actionResultList.remove(configActionResult);
    }

    /**
     * A linear search that returns the first result whose action id equals the given id, or null
     * if there is none; a stored result with a null action id throws NullPointerException during
     * the comparison.
     */
    public ConfigActionResult getConfigActionResult(String id) {
        for(ConfigActionResult configActionResult : actionResultList) {
            if (configActionResult.getActionId().equals(id)) {
                return configActionResult;
            }
        }
        return null;
    }
}
