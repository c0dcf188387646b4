package oracle.glcm.opatch.common.api;

import java.util.List;

import oracle.glcm.opatch.common.api.alias.action.MaintenanceAliasActionHolder;

/**
 * A patch as the common patching API sees it. A patch is a singleton with no sub-patches and
 * nothing to deploy unless it says otherwise.
 */
public interface Patch {
    String getPatchId();

    String getPatchUpi();

    PatchSubType getPatchSubType();

    List<PatchInventory.Component> getComponents();

    default PatchType getPatchType() {
        return PatchType.SINGLETON_PATCH;
    }

    /**
     * The list defaults here return null rather than an empty list, so callers must check for
     * null.
     */
    default List<Patch> getSubPatches() {
        return null;
    }

    default List<PatchDeployArtifact> getPatchDeployArtifacts() {
        return null;
    }

    default List<PatchInventory> getPatchInventories() {
        return null;
    }

    /**
     * Writes the metadata of the patch to another patch location; a patch without metadata of its
     * own writes nothing.
     */
    default void cloneMetadata(String destinationPatchLoc) throws PatchMetadataWritingException {
    }

    default String createHash() {
        return null;
    }

    /**
     * With no hash support, verification fails by default.
     */
    default boolean verifyHash() {
        return false;
    }

    default String getPatchDescription() {
        return null;
    }

    default List<PatchActions> getActions() {
        return null;
    }

    default List<PatchChecksum> getChecksums() {
        return null;
    }

    default List<PatchAutomation> getAutomations() {
        return null;
    }

    default List<String> getOrderedSubPatchId() {
        return null;
    }

    /**
     * The patches from BasePatchFactory.createPatch return the location they were read from.
     */
    default String getPatchLocation() {
        return null;
    }

    default SystemPatchBundle getSystemPatchBundle() {
        return null;
    }

    default List<MaintenanceAliasActionHolder> getMaintenanceAliasActionHolders() {
        return null;
    }
}
