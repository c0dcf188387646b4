/*
 * Declares the calls OPatch makes into the common patching API, so that each WrapperProvider can
 * hand out an implementation that fits its platform version. Callers get patch info, read and
 * record the affected and backup files of an inventory component, and wrap a patch component with
 * its file map.
 */
package oracle.opatch.wrappers;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchInfo;
import oracle.opatch.PatchObject;

/**
 * Calls into the common patching API whose form differs between platform versions.
 */
public interface CommonApiWrapper
{
    /**
     * affectedFilePaths groups home files by FileState, which is the same map shape that
     * getAffectedFiles returns.
     */
    PatchInfo getPatchInfo(PatchObject patchObject, boolean rollback, PatchCheckResults patchCheckResults,
            Map<FileState, List<Path>> affectedFilePaths);

    Map<FileState, List<Path>> getAffectedFiles(InventoryComponentInfo inventoryComponentInfo);

    void addAffectedFile(InventoryComponentInfo inventoryComponentInfo, FileState fs, Path homeFile);

    void addBackupFile(InventoryComponentInfo inventoryComponentInfo, Path homeFile, Path backupFile);

    /**
     * The result pairs the component with its map of Oracle Home file to patch source file, as
     * PatchComponentInfoWrapper does.
     */
    PatchComponentInfoWrapper getPatchComponentInfoWrapper(ComponentInfo componentInfo,
            Map<Path, Path> patchFilesMap);
}
