package oracle.opatch.patchsdk;

import oracle.opatch.patchsdk.patchmodel.PatchBundle;

/**
 * A bundle patch applied by OPatch (GI_BUNDLE or EXA_BUNDLE); its sub patches are composite or
 * single patches.
 */
public class OPatchBundlePatch extends PatchBundle {
    private String bundlePatchType;

    /**
     * Only the location is set here; the type stays null until setBundlePatchType is called.
     */
    protected OPatchBundlePatch(String patchLocation) {
        setPatchLocation(patchLocation);
    }

    protected void setBundlePatchType(String bundlePatchType) {
        this.bundlePatchType = bundlePatchType;
    }
}
