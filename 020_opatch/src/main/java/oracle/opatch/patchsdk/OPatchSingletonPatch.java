/*
 * Models one patch applied by OPatch as a GenericPatch, so it can be a sub patch of a bundle. Code
 * of this package or its subclasses fills it in through the protected constructors and setters.
 */
package oracle.opatch.patchsdk;

import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.patchsdk.patchmodel.GenericPatch;

/**
 * A single patch applied by OPatch, with its automation files, if any.
 */
public class OPatchSingletonPatch extends GenericPatch {
    private OPatchPatch patchObject;
    private String applyAutomationXMLLoc;
    private String rollbackAutomationXMLLoc;

    protected OPatchSingletonPatch(String patchLocation) {
        setPatchLocation(patchLocation);
    }

    /**
     * Leaves the patch location unset, unlike the other constructor, which sets only the location.
     */
    protected OPatchSingletonPatch(OPatchPatch patchObject) {
        this.patchObject = patchObject;
    }

    protected void setPatchObject(OPatchPatch patchObject) {
        this.patchObject = patchObject;
    }

    protected void setApplyAutomationXMLLoc(String applyAutomationXMLLoc) {
        this.applyAutomationXMLLoc = applyAutomationXMLLoc;
    }

    protected void setRollbackAutomationXMLLoc(String rollbackAutomationXMLLoc) {
        this.rollbackAutomationXMLLoc = rollbackAutomationXMLLoc;
    }
}
