/*
 * Holds a composite patch's location, ID and sub patches, where its composite.xml lives, and that
 * file's text once it is set. The constructors that take a location derive the XML path through
 * PatchObject.getCompositeFilePath. The no-argument one leaves the path null until
 * setCompositeXmlLoc is called.
 */
package oracle.opatch.patchsdk;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.PatchObject;
import oracle.opatch.patchsdk.patchmodel.GenericPatch;

/**
 * A composite patch applied by OPatch: its constituents are single patches (OPatchSingletonPatch)
 * listed in its etc/config/composite.xml.
 */
public class OPatchCompositePatch extends GenericPatch {
    /**
     * Starts empty, but the three-argument constructor replaces it with the caller's own list,
     * which getSubPatches then hands out.
     */
    private List subPatches = new ArrayList();
    private String compositeXmlLoc;
    private String compositeXml;

    protected OPatchCompositePatch() {
    }

    protected OPatchCompositePatch(String patchLocation) {
        setPatchLocation(patchLocation);
        compositeXmlLoc = PatchObject.getCompositeFilePath(patchLocation);
    }

    /**
     * this(patchLocation) runs first, so the composite.xml path is set before the ID and sub
     * patches.
     */
    protected OPatchCompositePatch(String patchID, String patchLocation, List subPatches) {
        this(patchLocation);
        setPatchID(patchID);
        this.subPatches = subPatches;
    }

    public List getSubPatches() {
        return subPatches;
    }

    public String getCompositeXmlLoc() {
        return compositeXmlLoc;
    }

    protected void setCompositeXmlLoc(String compositeXmlLoc) {
        this.compositeXmlLoc = compositeXmlLoc;
    }

    /**
     * The text of the composite.xml.
     */
    protected void setCompositeXml(String compositeXml) {
        this.compositeXml = compositeXml;
    }
}
