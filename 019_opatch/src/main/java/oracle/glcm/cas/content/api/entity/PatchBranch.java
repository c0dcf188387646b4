package oracle.glcm.cas.content.api.entity;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.glcm.cas.content.api.CASOperationException;

/**
 * A branch patches are applied in (a shadow home), merged back into master when done.
 */
public interface PatchBranch extends Branch {
    void beginPatchSession(String patchKey) throws CASOperationException;

    /**
     * The patch key should be the one the session was begun with.
     */
    void endPatchSession(String patchKey, Map<Path, String> remove, boolean endSession) throws CASOperationException;

    /**
     * Replaces the hard links of the branch by real copies, except the ignored files.
     */
    void copyHardLink(String patternFile, Map<Path, String> ignore) throws CASOperationException;

    void cleanupFiles() throws CASOperationException;

    void updateMementoAndRestoreHardLinkInHome(Collection<Path> modifiedFiles, Map<Path, String> ignore)
        throws CASOperationException;

    /**
     * Merges the branch back into master, leaving out the ignored files.
     */
    void mergeToMaster(String patchKey, Map<Path, String> ignore) throws CASOperationException;

    void rescanBuildMemento(String patchKey) throws CASOperationException;

    /**
     * Records the patch keys against a memento name; getPatchInfos reads them back for that name.
     */
    void savePatchInfos(String memento, List<String> patchKeys) throws CASOperationException;

    List<String> getPatchInfos(String memento) throws CASOperationException;

    void destroy(boolean keepBranchRecord) throws CASOperationException;
}
