/*
 * Declares what callers can ask of one home's inventory: opening and closing a session, reading
 * the provider version and the installed patches, finding the home's components that a patch
 * touches for apply or rollback, and recording, processing or removing patches before saving.
 * HomeOperationsFactory.getHomeOperations builds an instance from a provider class loaded by name,
 * and HomeOperationsShell is the abstract base such a provider extends.
 */
package oracle.glcm.opatch.common.api.install;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.common.api.SessionMode;

/**
 * Operations on the inventory of one home, as a home operations provider offers them.
 */
public interface HomeOperationsExt {
    /**
     * Tells whether the provider implements the named method.
     */
    boolean isMethodImplemented(String methodName);

    String getHomeDir();

    /**
     * The mode is one of the two SessionMode values, READ or WRITE.
     */
    void initialize(SessionMode mode) throws HomeOperationsException;

    boolean isInitialized();

    void close();

    VersionInfo getVersionInfo() throws HomeOperationsException;

    Set<PatchInfo> getInstalledPatchesFromInventory();

    Set<ComponentInfo> getPatchComponentsInOHForApply(Set<ComponentInfo> patchComponents)
        throws HomeOperationsException;

    /**
     * Counterpart of getPatchComponentsInOHForApply at a finer grain: it takes PatchComponentInfo,
     * which maps home files to patch files, and returns InventoryComponentInfo, which carries an
     * Action plus affected and backup files.
     */
    Set<InventoryComponentInfo> getApplyInventoryComponents(String uniquePatchID,
                                                            Set<PatchComponentInfo> patchComponents)
        throws HomeOperationsException;

    Map<String, List<ComponentInfo>> getPatchComponentsInOHForRollback(List<String> uniquePatchIds)
        throws HomeOperationsException;

    Map<String, List<InventoryComponentInfo>> getRollbackInventoryComponents(List<String> uniquePatchIds)
        throws HomeOperationsException;

    void processPatch(PatchInfo patchInfo) throws HomeOperationsException;

    /**
     * List form of processPatch, taking several PatchInfo objects in one call.
     */
    void processPatches(List<PatchInfo> patchInfos) throws HomeOperationsException;

    void addPatchToInventory(PatchInfo patchInfo) throws HomeOperationsException;

    void removePatchFromInventory(PatchInfo patchInfo) throws HomeOperationsException;

    void saveInventory() throws HomeOperationsException;
}
