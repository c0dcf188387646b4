package oracle.opatch.cas.client;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.opatch.cas.BranchInfo;
import oracle.opatch.cas.OPatchCASException;
import oracle.opatch.cas.TagUIInfo;

/**
 * Every operation that can fail reports the failure as an OPatchCASException, except the log level
 * setter and getWarnings.
 */
public interface CASClient {
    /**
     * Creates a new tag with name tagName
     * @param tagName
     * @throws OPatchCASException
     */
    public void tagBranch(String tagName)
            throws OPatchCASException;

    /**
     * Creates a shadow path associated to branchName at shadowHomePath
     * /shadowRepo/branchName 
     * 
     * @param branchName
     * @param branchKey
     * @param shadowHomePath
     * @throws OPatchCASException
     */
    public void createBranch(String branchName, String branchKey, String shadowHomePath)
            throws OPatchCASException;

    /**
     * Synchs the shadow path associated to branchName.
     *  
     * @param branchName
     * @param sysLane
     * @throws OPatchCASException
     */
    public void synchBranch(String branchName, String sysLane)
            throws OPatchCASException;
    
    /**
     * Destroy the shadow associated with branchName.
     * 
     * @param branchName
     * @throws OPatchCASException
     */
    public void destroyBranch(String branchName)
            throws OPatchCASException;

    /**
     * Detach main oracle home.
     *  
     * @throws OPatchCASException
     */
    public void detachMain()
            throws OPatchCASException;

    /**
     * Attach main oracle home.
     *  
     * @throws OPatchCASException
     */
    public void attachMain()
            throws OPatchCASException;
    
    /**
     * Check whtether cas repository is present or not for ORACLE HOME
     *  
     * @throws OPatchCASException
     */
    public boolean isCasReposPresent()
        throws OPatchCASException;

    /**
     * @param branchName
     * @param deleteShadows
     * @param normalize
     * @param attachLayerPresent
     * @throws OPatchCASException
     */
    public void cleanup(String branchName, boolean deleteShadows, String normalize, boolean attachLayerPresent)
        throws OPatchCASException;

    /**
     * The branch names and branch paths are passed as two separate lists.
     */
    public LinkedList<BranchInfo> listBranch(List<String> branchNames,
            List<Path> branchPaths)
        throws OPatchCASException;

    public LinkedList<TagUIInfo> listTagsFromBranch(String branchName)
        throws OPatchCASException;

    /**
     * The boolean result depends on the implementation.
     */
    public boolean isLastCheckpointCompleted(String branchKey)
    throws OPatchCASException;
    
    public void restore(String branchKey)
    throws OPatchCASException;
    
    /**
     * This call and endPhaseTwoCheckpoint take the current home path, not a branch key.
     */
    public void beginPhaseTwoCheckpoint(String curOH)
    throws OPatchCASException;

    public void endPhaseTwoCheckpoint(String curOH)
    throws OPatchCASException;
    
    /**
     * Declares no checked exception, so implementations must handle failures themselves.
     */
    public void setCustomLogLevel(String customLogLevel);

    /* CAS File services */
    public void initializeCASService(String ohPath, String extension, Path customLogPath)
    throws OPatchCASException;

    public void cleanupCASService()
    throws OPatchCASException;

    public void buildCASStore()
    throws OPatchCASException;

    /**
     * CASFileServices passes its copy map as noCopy and its hardlink map as noUpdate.
     */
    public void createShadowOH(String shadowOH, String branchKey, Map<Path, String> noCopy, Map<Path, String> noUpdate) 
    throws OPatchCASException;

    /**
     * isForced is passed as false by CASFileServices.destroy.
     */
    public void destroyShadowOH(String branchKey, boolean isForced)
    throws OPatchCASException;

    public void beginPatchBranch(String branchKey, String patchId)
    throws OPatchCASException;

    /**
     * CASFileServices passes its endSession flag as isIncrementalUpdate and its remove map as
     * updates.
     */
    public void endPatchBranch(String patchId, Map<Path, String> updates, boolean isIncrementalUpdate)
    throws OPatchCASException;

    public void copyOh(Map<Path, String> updates)
    throws OPatchCASException;

    public void cleaupShadowOH(String shadowPath)
    throws OPatchCASException;

    /**
     * time is a boxed Long, so callers may pass null.
     */
    public void normalizeOH(boolean isUserCall, Long time)
    throws OPatchCASException;

    public void commit(String branchName, Map<Path, String> updates)
    throws OPatchCASException;

    public void verify(String branchName)
    throws OPatchCASException;

    public void synch(Map<Path, String> updates)
    throws OPatchCASException;

    public boolean isCasReposPresentCFS()
    throws OPatchCASException;

    public void attach()
    throws OPatchCASException;

    public void detach()
    throws OPatchCASException;

    public void rescan(String path)
    throws OPatchCASException;
    
    public void getWarnings();
    
    /**
     * This call and getPatchInfo store and read a patch list under a branch key.
     */
    public void savePatchInfo(String branchKey, List<String> patchList)
    throws OPatchCASException;

    public List<String> getPatchInfo(String branchKey)
    throws OPatchCASException;
    
    List<String> getBlacklistFiles() throws OPatchCASException;
}
