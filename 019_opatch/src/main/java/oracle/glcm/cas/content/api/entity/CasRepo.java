package oracle.glcm.cas.content.api.entity;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.glcm.cas.content.api.CASOperationException;
import oracle.glcm.cas.content.api.out.BlackListFile;
import oracle.glcm.cas.content.api.out.PreservedStateInfo;
import oracle.glcm.cas.content.api.param.BranchCreationDetails;
import oracle.glcm.cas.content.api.param.PatchBranchCreationDetails;

/**
 * The content store repository of a home: its branches, views, mementos and checkpoints.
 */
public interface CasRepo {
    void destroy() throws CASOperationException;

    void cleanup() throws CASOperationException;

    Memento getLatestMemento() throws CASOperationException;

    void createBranch(BranchCreationDetails details) throws CASOperationException;

    void createPatchBranch(PatchBranchCreationDetails details) throws CASOperationException;

    List<Branch> listBranches() throws CASOperationException;

    /**
     * Use getPatchBranch for a patch branch; that method returns null when the branch is not
     * there.
     */
    Branch getBranch(String branchId) throws CASOperationException;

    /**
     * Returns the patch branch, or null if there is none.
     */
    PatchBranch getPatchBranch(String branchId) throws CASOperationException;

    /**
     * The branch as a directory of files, for syncing or restoring to a tag.
     */
    View getView(String branchId) throws CASOperationException;

    /**
     * Returns the state preserved at the last checkpoint, or null if none was taken.
     */
    PreservedStateInfo getPreservedState() throws CASOperationException;

    /**
     * Takes a checkpoint. The active flag is what PreservedStateInfo.isActive later reports.
     */
    void preserveCurrentState(boolean active) throws CASOperationException;

    /**
     * Returns the home to the state taken at the last checkpoint.
     */
    void restoreToPreservedState() throws CASOperationException;

    /**
     * The home files changed since the given time (milliseconds since the epoch).
     */
    Collection<Path> getModifiedFilesByTimestamp(Long since) throws CASOperationException;

    /**
     * Records the current files of the home in master, except the ignored ones.
     */
    void syncPrimordialHome(Map<Path, String> ignore) throws CASOperationException;

    /**
     * The home files that the repository does not track.
     */
    List<BlackListFile> getBlackListFiles() throws CASOperationException;
}
