package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.libraries.LibraryType;
import com.oracle.cie.gdr.patch.PatchHandlerFactory;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The state of a library regeneration, kept for the whole process: the files a patch modified
 * (paths relative to the home, each with the names of the modified entries inside it, none
 * meaning the whole file; the path * stands for every file), the components and feature sets
 * whose metadata a patch changed, and what a query found: libraries with the files they are
 * built from, and the POM files to rewrite. setUp starts a run; it replaces the modified files
 * but keeps the changed metadata and the findings of earlier runs.
 */
public class RegenerationHelper {

  /** A modified file of this name means every file of the home. */
  public static final String ALL_FILES = "*";

  /**
   * Shared across the whole process. setUp refills the modified files, but the sets below keep
   * growing across runs.
   */
  private static RegenerationHelper _instance;
  /**
   * Only setUp sets this, and nothing here sets it back to false.
   */
  private static boolean _regenerateState;

  private Map<Path, Set<String>> _modifiedFiles = new HashMap<Path, Set<String>>();
  private boolean _query;
  private Set<LibraryType> _libraryTypes;
  private final Set<Component> _modifiedComponents = new LinkedHashSet<Component>();
  private final Set<FeatureSet> _modifiedFeatureSets = new LinkedHashSet<FeatureSet>();
  private final Set<Component> _pomComponents = new LinkedHashSet<Component>();
  private final Set<FeatureSet> _pomFeatureSets = new LinkedHashSet<FeatureSet>();
  private final Set<Path> _filesToRegenerate = new LinkedHashSet<Path>();
  private final Map<Path, Set<Path>> _sourceFilesToRegenerate = new LinkedHashMap<Path, Set<Path>>();
  private final Map<Path, Path> _rollbackBackups = new LinkedHashMap<Path, Path>();

  private RegenerationHelper() {
  }

  public static synchronized RegenerationHelper getInstance() {
    if (_instance == null) {
      _instance = new RegenerationHelper();
    }
    return _instance;
  }

  /**
   * Starts a regeneration run (query true: only find what would be regenerated) for the modified
   * files; targetLibraryTypes is a comma separated list of library types to process, null or
   * empty for all.
   */
  public static synchronized void setUp(Map<Path, Set<String>> modifiedFiles, boolean query,
      String targetLibraryTypes) {
    RegenerationHelper helper = getInstance();
    // The outer map is copied, so later puts on the caller's map do not reach this run. The sets
    // inside it are still shared.
    helper._modifiedFiles = new HashMap<Path, Set<String>>(modifiedFiles);
    helper._query = query;
    // Reset so that a run without types processes all of them, not the previous run's types.
    helper._libraryTypes = null;
    if (targetLibraryTypes != null && !targetLibraryTypes.trim().isEmpty()) {
      helper._libraryTypes = new HashSet<LibraryType>();
      // Items are passed on exactly as split. "a, b" gives " b" with its space, and a blank string
      // means all types.
      for (String type : targetLibraryTypes.split(",")) {
        helper._libraryTypes.add(LibraryType.getLibraryType(type));
      }
    }
    _regenerateState = true;
  }

  /**
   * True once a run was set up: only libraries touched by the modified files or changed metadata
   * are processed. Otherwise (an installation) every library is.
   */
  public static boolean isRegenerateState() {
    return _regenerateState;
  }

  public static boolean hasModifiedMetaData() {
    RegenerationHelper helper = getInstance();
    return !helper._modifiedComponents.isEmpty() || !helper._modifiedFeatureSets.isEmpty();
  }

  /**
   * True when the run only finds the libraries to regenerate and writes nothing.
   */
  public boolean isQueryState() {
    // A query flag only counts once a run was set up.
    return _regenerateState && _query;
  }

  public Map<Path, Set<String>> getModifiedFiles() {
    return _modifiedFiles;
  }

  public boolean needToRegenerateAllFiles() {
    for (Path file : _modifiedFiles.keySet()) {
      if (ALL_FILES.equals(file.toString())) {
        return true;
      }
    }
    return false;
  }

  public boolean isTargetLibraryType(LibraryType type) {
    return _libraryTypes == null || _libraryTypes.contains(type);
  }

  public void addModifiedComponents(Set<Component> components) {
    if (components != null) {
      _modifiedComponents.addAll(components);
    }
  }

  /**
   * Components changed per patch.
   */
  public void addModifiedComponents(Map<String, Set<Component>> components) {
    if (components != null) {
      for (Set<Component> set : components.values()) {
        addModifiedComponents(set);
      }
    }
  }

  public void addModifiedFeatureSets(Set<FeatureSet> featureSets) {
    if (featureSets != null) {
      _modifiedFeatureSets.addAll(featureSets);
    }
  }

  /**
   * Feature sets changed per patch.
   */
  public void addModifiedFeatureSets(Map<String, Set<FeatureSet>> featureSets) {
    if (featureSets != null) {
      for (Set<FeatureSet> set : featureSets.values()) {
        addModifiedFeatureSets(set);
      }
    }
  }

  public Set<FeatureSet> getModifiedFeatureSets() {
    return _modifiedFeatureSets;
  }

  public boolean isModified(Component component) {
    return _modifiedComponents.contains(component);
  }

  public boolean isModified(FeatureSet featureSet) {
    return _modifiedFeatureSets.contains(featureSet);
  }

  /**
   * The POM of the component is rewritten in this run.
   */
  public void addPomComponentToRegenerate(Component component) {
    _pomComponents.add(component);
  }

  public void addPomFeatureSetToRegenerate(FeatureSet featureSet) throws IOException, DataHandlerException {
    _pomFeatureSets.add(featureSet);
  }

  public boolean isPomToRegenerate(Component component) {
    return _pomComponents.contains(component);
  }

  public boolean isPomToRegenerate(FeatureSet featureSet) {
    return _pomFeatureSets.contains(featureSet);
  }

  /**
   * Files found to be regenerated that are not built from other files (POMs).
   */
  public Set<Path> getFilesToRegenerate() {
    return _filesToRegenerate;
  }

  public void addFileToRegenerate(Path file) {
    _filesToRegenerate.add(file);
  }

  /**
   * Libraries found to be regenerated, each with the files it is built from.
   */
  public Map<Path, Set<Path>> getSourceFilesToRegenerate() {
    return _sourceFilesToRegenerate;
  }

  public void addSourceFilesToRegenerate(Path library, Set<Path> sources) {
    Set<Path> known = _sourceFilesToRegenerate.get(library);
    // Sources found for the same library in several passes are merged into one set. sources must
    // not be null, because addAll throws on null.
    if (known == null) {
      known = new LinkedHashSet<Path>();
      _sourceFilesToRegenerate.put(library, known);
    }
    known.addAll(sources);
  }

  /**
   * Takes the metadata of a patch out of the home, as a rollback of it does.
   */
  public void rollBackMetadata(Path home, String patchID) throws LibraryException {
    try {
      PatchHandlerFactory.getPatchHandler(home).processUpdatePatch(patchID, true, this);
    } catch (GdrException e) {
      throw new LibraryException("Unable to roll back the metadata of patch " + patchID, e);
    }
  }

  /**
   * Takes the metadata of the patches out of the home, keeping a copy of each removed file (see
   * restorePatchRollbackBackupPaths).
   */
  public void rollBackMetadata(Path home, Set<String> patchUPIs) throws LibraryException {
    try {
      PatchHandlerFactory.getPatchHandler(home).processUpdatePatch(patchUPIs, true, this);
    } catch (GdrException e) {
      throw new LibraryException("Unable to roll back the metadata of patches " + patchUPIs, e);
    }
  }

  /**
   * Copies a metadata file that a rollback is about to remove into the rollback folder.
   */
  public void backupRollbackPath(Path file, Path rollbackDir) throws IOException {
    Files.createDirectories(rollbackDir);
    // The copy is named by the file name alone. Two files of the same name backed up into one
    // folder share a single backup path, and the later copy replaces the earlier one.
    Path backup = rollbackDir.resolve(file.getFileName().toString());
    Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
    // Recorded only after the copy succeeded, so a failed copy is never restored.
    _rollbackBackups.put(file, backup);
  }

  /**
   * Puts every file copied by backupRollbackPath back in its place and removes the rollback
   * folders left empty.
   */
  public void restorePatchRollbackBackupPaths() throws IOException {
    for (Map.Entry<Path, Path> backup : _rollbackBackups.entrySet()) {
      // The rollback may have removed the original folder, so it is recreated before the move.
      Files.createDirectories(backup.getKey().getParent());
      // This is a move, so the backup is used up. Entries are restored in the order they were
      // backed up.
      Files.move(backup.getValue(), backup.getKey(), StandardCopyOption.REPLACE_EXISTING);
      Path dir = backup.getValue().getParent();
      if (Files.isDirectory(dir)) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
          // A rollback folder is deleted only when it is empty. A folder shared by several backups
          // goes once the last of them is moved out.
          if (!files.iterator().hasNext()) {
            Files.delete(dir);
          }
        }
      }
    }
    // Reached only when every move succeeded. If a move throws, the map is left as it is.
    _rollbackBackups.clear();
  }
}
