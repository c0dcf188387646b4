/*
 * Records, for one inventory component, the action a patch takes on it, its check result and the
 * files it touches. Affected files are grouped by FileState, and backups map each home file to its
 * backup copy. Both are kept as Path in insertion-ordered maps, each with a getter returning the
 * live map and a getter building a File copy. Callers fill them with addAffectedFile and
 * addBackupFile.
 */
package oracle.glcm.opatch.common.impl.install;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;

/**
 * A component of a home inventory with what a patch does to it and to its files.
 */
public class InventoryComponentInfoImpl implements InventoryComponentInfo {
    private final String _name;
    private final String _version;
    private final String _patchLevel;
    private final Action _action;
    private final int _refCount;
    /**
     * The only field that is not final; it stays null until setComponentCheckResult is called.
     */
    private ComponentCheckResult _componentCheckResult;
    private final Map<FileState, List<Path>> _affectedFiles = new LinkedHashMap<FileState, List<Path>>();
    private final Map<Path, Path> _backupFiles = new LinkedHashMap<Path, Path>();

    public InventoryComponentInfoImpl(String name, String version, String patchLevel, Action action, int refCount) {
        _name = name;
        _version = version;
        _patchLevel = patchLevel;
        _action = action;
        _refCount = refCount;
    }

    public String getName() {
        return _name;
    }

    public String getVersion() {
        return _version;
    }

    public String getPatchLevel() {
        return _patchLevel;
    }

    public int getRefCount() {
        return _refCount;
    }

    public Action getAction() {
        return _action;
    }

    public ComponentCheckResult getComponentCheckResult() {
        return _componentCheckResult;
    }

    public void setComponentCheckResult(ComponentCheckResult result) {
        _componentCheckResult = result;
    }

    public Map<FileState, List<File>> getAffectedFiles() {
        // Builds fresh maps and lists, so changing the result leaves the recorded files untouched;
        // states and files keep their insertion order.
        Map<FileState, List<File>> files = new LinkedHashMap<FileState, List<File>>();
        for (Map.Entry<FileState, List<Path>> entry : _affectedFiles.entrySet()) {
            List<File> list = new ArrayList<File>();
            for (Path path : entry.getValue()) {
                list.add(path.toFile());
            }
            files.put(entry.getKey(), list);
        }
        return files;
    }

    public Map<FileState, List<Path>> getAffectedFilePaths() {
        // Unlike getAffectedFiles, this hands out the live map, so a caller's changes alter what
        // this component records.
        return _affectedFiles;
    }

    /**
     * A file is recorded once per state.
     */
    public void addAffectedFile(FileState state, Path homeFile) {
        List<Path> files = _affectedFiles.get(state);
        if (files == null) {
            files = new ArrayList<Path>();
            _affectedFiles.put(state, files);
        }
        // Duplicates are caught with Path.equals within one state only; the same path under two
        // states is kept under both.
        if (!files.contains(homeFile)) {
            files.add(homeFile);
        }
    }

    public Map<File, File> getBackupFiles() {
        Map<File, File> files = new LinkedHashMap<File, File>();
        for (Map.Entry<Path, Path> entry : _backupFiles.entrySet()) {
            files.put(entry.getKey().toFile(), entry.getValue().toFile());
        }
        return files;
    }

    public Map<Path, Path> getBackupFilePaths() {
        return _backupFiles;
    }

    public void addBackupFile(Path homeFile, Path backupFile) {
        // A second backup for the same home file replaces the first backup path but keeps the
        // entry's original position.
        _backupFiles.put(homeFile, backupFile);
    }

    @Override
    public String toString() {
        // Like the component's own form, but with the action's toString appended last.
        return _name + " " + _version + (_patchLevel != null ? " " + _patchLevel : "") + " " + _action;
    }
}
