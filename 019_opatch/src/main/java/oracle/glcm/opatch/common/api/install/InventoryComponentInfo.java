package oracle.glcm.opatch.common.api.install;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import oracle.glcm.opatch.common.api.ComponentCheckResult;

/**
 * A component of the home inventory together with what a patch does to it and to its files.
 */
public interface InventoryComponentInfo extends ComponentInfo {
    /**
     * What a patch does to an inventory component.
     */
    enum Action {
        /**
         * There is no isPatch: a PATCH action is one that is neither isAdd nor isRemove.
         */
        ADD, REMOVE, PATCH;

        public boolean isAdd() {
            return this == ADD;
        }

        public boolean isRemove() {
            return this == REMOVE;
        }
    }

    Action getAction();

    ComponentCheckResult getComponentCheckResult();

    void setComponentCheckResult(ComponentCheckResult result);

    /**
     * File and Path views of the same affected files, keyed by FileState.
     */
    Map<FileState, List<File>> getAffectedFiles();

    Map<FileState, List<Path>> getAffectedFilePaths();

    void addAffectedFile(FileState state, Path homeFile);

    /**
     * Home files mapped to their backup copies.
     */
    Map<File, File> getBackupFiles();

    /**
     * Path view of getBackupFiles: home file to backup copy.
     */
    Map<Path, Path> getBackupFilePaths();

    void addBackupFile(Path homeFile, Path backupFile);
}
