package oracle.opatch.patchsdk.patchmodel;

import java.util.List;

import oracle.opatch.patchsdk.bundle_xml.Scripts;

/**
 * An engineered system patch: a bundle.xml (system_patch_bundle_xml) whose fvalue guards the
 * patch's metadata files, with its automation files, messages and scripts.
 */
public class EngineeredSystemPatch extends PatchBundle {
    private Scripts scripts;
    private String patchTool;

    /**
     * Takes a list of any patch kind: the generator starts from an empty list of PatchPackage.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setSubPatches(List subPatches) {
        // The raw list is stored unchecked, so getSubPatches can hand out entries that are no
        // GenericPatch even though its type says so.
        super.setSubPatches(subPatches);
    }

    /**
     * The scripts element of the bundle.xml, or null.
     */
    public void setScripts(Scripts scripts) {
        this.scripts = scripts;
    }

    public String getPatchTool() {
        return patchTool;
    }

    public void setPatchTool(String patchTool) {
        this.patchTool = patchTool;
    }
}
