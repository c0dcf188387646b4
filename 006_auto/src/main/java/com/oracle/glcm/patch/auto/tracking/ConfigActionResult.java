/*
 * Records the outcome of one patch config action under an action id fixed at construction. The
 * status, reason code and description are set later. ConfigPatchResult finds a result by comparing
 * this id.
 */
package com.oracle.glcm.patch.auto.tracking;

import oracle.glcm.opatch.common.api.DomainConfigInventory;

public class ConfigActionResult {

    private final String actionId;

    /**
     * Stays null until setStatus is called; InstanceInventory passes whatever is here straight
     * into the inventory update.
     */
    private DomainConfigInventory.Status status;

    private String reasonCode;

    private String description;

    public ConfigActionResult(String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    public DomainConfigInventory.Status getStatus() {
        return status;
    }

    public void setStatus(DomainConfigInventory.Status status) {
        this.status = status;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
