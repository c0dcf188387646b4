/*
 * Extends the bundle model with the parsed bundle.xml and the tool that applies the patch; both
 * are plain fields that stay null until set.
 */
package dbmodel.patchmodel;

import dbmodel.bundle_xml.SystemPatchBundleXML;

/**
 * An engineered system patch: a bundle whose bundle.xml (system_patch_bundle_xml) lists its sub patches.
 */
public class EngineeredSystemPatch extends PatchBundle {
    /**
     * The parsed form of the bundle.xml, of the type that BundleXmlHelper.readBundle returns; the
     * text itself is kept in the inherited bundleXml.
     */
    private SystemPatchBundleXML systemPatchBundleXML;
    private PatchingTool patchTool;

    public SystemPatchBundleXML getSystemPatchBundleXML() {
        return systemPatchBundleXML;
    }

    public void setSystemPatchBundleXML(SystemPatchBundleXML systemPatchBundleXML) {
        this.systemPatchBundleXML = systemPatchBundleXML;
    }

    public PatchingTool getPatchTool() {
        return patchTool;
    }

    public void setPatchTool(PatchingTool patchTool) {
        this.patchTool = patchTool;
    }
}
