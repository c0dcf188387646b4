/*
 * Abstract base for one patch to be applied to a home. It holds the patch id, location, unit ids,
 * variants and a log stream, which callers fill through the setters. Subclasses decide whether the
 * patch is already present, install it and describe it.
 */
package oracle.opatch.opatchcommon.opatchpatch;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchsdk.patchrepresentation.PatchVariant;

public abstract class OPatchPatch {
    protected String unsuccessPatchInfo = "";
    /**
     * A HashSet, so adding the same unit id twice keeps a single entry.
     */
    protected Set<String> patchUnitIds = new HashSet<String>();
    protected String patchId;
    private String patchLoc;
    protected OutputStream fos;
    protected List<PatchVariant> patchVariants;

    public abstract boolean isPatchInHome(Set<String> patchUnitIds);

    public abstract void install() throws Exception, Throwable, Error;

    public abstract String getPatchInfo();

    public String getUnsuccessPatchInfo() {
        return this.unsuccessPatchInfo;
    }

    /**
     * Appends the silent flag only when OPatch runs silent, so "apply" becomes "apply -silent".
     * Visible only within this package.
     */
    String generateArgs(String args) {
        if(OPatchEnv.isSilent()) {
            args += " -silent";
        }
        return args;
    }

    public void setLogFileStream(OutputStream fos) {
        this.fos = fos;
    }
	
    public void setPatchVariants(List<PatchVariant> patchVariants) {
        this.patchVariants = patchVariants;
    }
    public List<PatchVariant> getPatchVariants() {
        return this.patchVariants;
    }
    public String getPatchLoc() {
        return patchLoc;
    }
    public void setPatchLoc(String patchLoc) {
        this.patchLoc = patchLoc;
    }
    public void addPatchUnitId(String patchUnitId) {
        patchUnitIds.add(patchUnitId);
    }
    public void setPatchId(String patchId) {
        this.patchId = patchId;
    }
    public String getPatchId() {
        return patchId;
    }
}
