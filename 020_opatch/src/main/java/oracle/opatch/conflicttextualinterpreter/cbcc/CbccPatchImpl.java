/*
 * Adapts a Patch to the CbccPatch view: the constructor reads the patch's PatchObject once to
 * decide CBCC enablement and capture its file mapping, and the file queries all delegate to that
 * mapping. toString gathers the same state into a readable report.
 */
package oracle.opatch.conflicttextualinterpreter.cbcc;

import java.util.List;
import java.util.Set;

import oracle.opatch.PatchObject;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.Patch;
import oracle.opatch.opatchlogger.OLogger;

public class CbccPatchImpl implements CbccPatch {

    private IPatch patch;
    
    /**
     * Stays null unless the PatchObject is present and reports itself as a CBCC patch, so hasFile,
     * getChecksum, getBugs and hasSameFileSet need isCbccEnabled to be true first.
     */
    private FileMapping fileMapping = null;
    
    private boolean cbccEnabled = false;
    
    public CbccPatchImpl(Patch patch) {
        this.patch = patch;
        PatchObject patchObj = this.patch.getOneOffEntry().getPatchObject();
        if (patchObj != null && patchObj.isCbccPatch()) {
            cbccEnabled = true;
            fileMapping = patchObj.getFileMappingList();
        }
        OLogger.debug("CbccPatchImpl constructor - patch id: " + patch.getPatchId() + 
                          ", CBCC enabled ? " + cbccEnabled);
    }
    
    public boolean isCbccEnabled() {
        return cbccEnabled;
    }

    @Override
    public IPatch getPatch() {
        return patch;
    }

    @Override
    public String getPatchId() {
        // Reads the id from the one-off entry, not from Patch.getPatchId used in the constructor's
        // log line.
        return patch.getOneOffEntry().getPatchID();
    }

    @Override
    public FileMapping getFilesMap() {
        return fileMapping;
    }

    @Override
    public boolean hasFile(String filename) {
        return fileMapping.hasFile(filename);
    }

    @Override
    public String getChecksum(String filename) {
        return fileMapping.getChecksum(filename);
    }

    @Override
    public List<String> getBugs(String filename) {
        return fileMapping.getBugs(filename);
    }

    @Override
    public boolean hasSameFileSet(String bug, Set<String> fileSet) 
        throws CbccException {
        return fileMapping.hasSameFileSet(bug, fileSet);
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Patch ID: " + getPatchId() + "\n");
        buf.append("---\n");
        buf.append("is composite ? " + patch.getOneOffEntry().getPatchObject().getIsComposite()  + "\n");
        buf.append("is CBCC patch ? " + isCbccEnabled() + "\n");
        FileMapping fm = getFilesMap(); 
        buf.append("has file-map metadata ? " + ((null==fm)?"no":"yes") + "\n");
        if (null != fm) {
          // Appends the mapping's own listing only when metadata exists.
          buf.append(((FileMappingImpl)fm).print()); 
        }
        
        return buf.toString();
    }
}
