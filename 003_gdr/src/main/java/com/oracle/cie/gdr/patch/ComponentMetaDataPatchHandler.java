/*
 * Applies and rolls back patches that change installed component definitions, and keeps the locked
 * registry and the definition files under each component version directory in step. Instance
 * methods serve one bound patch. analyzeUpgradePatches groups the components cached by
 * getPatchMetaDataComponent under feature sets. applyUpgradePatches then merges upgrade
 * definitions, deinstalls and installs the components the patch removes or adds, and records patch
 * levels in the registry. Static methods rebuild each version's merged definition from tracked xml
 * diffs and per-patch definitions, delete tracked patches, and write or undo patch sessions; the
 * three cache maps are filled by loading and analysis and read during installation and
 * deinstallation.
 */
package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.common.util.reporting.logging.LoggingReporter;
import com.oracle.cie.common.xmldiff.XmlDiffApplicator;
import com.oracle.cie.common.xmldiff.XmlDiffException;
import com.oracle.cie.common.xmldiff.XmlDiffTree;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.carbdiff.Strategy;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.deinstallation.DeInstallationSession;
import com.oracle.cie.gdr.deinstallation.DeInstaller;
import com.oracle.cie.gdr.deinstallation.PatchComponentArchiveDeInstaller;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.LocaleInfoHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.installation.PatchComponentArchiveInstallationSession;
import com.oracle.cie.gdr.installation.PatchComponentArchiveInstaller;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.orchestration.InstallActionException;
import com.oracle.cie.gdr.orchestration.InstallActionFactory;
import com.oracle.cie.gdr.orchestration.InstallActionHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.PatchTrackerService;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.PatchScriptHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;

/**
 * Patch Meta Data Handler for Component Archive Upgrade Patches
 */
public class ComponentMetaDataPatchHandler
        extends SharedPatchMetaDataHandler<ComponentInfo> {
    private static final Logger _log =
        Logger.getLogger(ComponentMetaDataPatchHandler.class.getName());
    /**
     * Definition helper taken for the home's class loader in the constructor and used to locate,
     * load and save definition files for the bound patch.
     */
    private ComponentHelper _componentHelper;
    private PatchCheckResults _patchCheckResults;
    /**
     * May be null; applyUpgradePatches looks at the earlier definition's file targets against
     * these paths only when the list is set.
     */
    private List<Path> _affectedFilePaths;
    /**
     * Loaded patch components keyed by name-and-version reference. Entries are written only
     * together with _componentRefMap by the two getPatchMetaDataComponent overloads, so a
     * reference stored there always has its component here. The whole map is handed to the
     * installer session during installation.
     */
    private Map<Reference, Component> _componentMap = new HashMap<Reference, Component>();
    /**
     * Maps the path a component was loaded from to its reference; that path is either a CARB
     * archive or a definition file. Installation looks entries up by archive location and
     * deinstallation by definition location, so each lookup finds an entry only if the component
     * was loaded through the matching overload.
     */
    private Map<Path, Reference> _componentRefMap = new HashMap<Path, Reference>();
    /**
     * Feature sets paired with the patch components that belong to them. analyzeUpgradePatches
     * fills it, and performComponentInstallation narrows it to the features of each component it
     * installs.
     */
    private Map<FeatureSet, Set<Component>> _featureSetMap = new HashMap<FeatureSet, Set<Component>>();
    /**
     * Per component, path pairs that restoreOverwrittenFiles copies value onto key;
     * setOverwrittenFiles replaces the whole map, and the replacement may be null.
     */
    private Map<ComponentReference, Map<Path, Path>> _overwrittenFilesMap =
        new HashMap<ComponentReference, Map<Path, Path>>();

    /**
     * Constructor
     *
     * @param patchHandler The associated {@code InternalPatchHandler}.
     * @param patch The patch bound to the handler.
     * @param patchCheckResults The patch check results for the patch.
     */
    public ComponentMetaDataPatchHandler(InternalPatchHandler patchHandler, Patch patch,
                                         PatchCheckResults patchCheckResults,
                                         List<Path> affectedFilePaths) {
        // The check results and affected paths given here can be replaced later through the
        // setters; installation and deinstallation read the patch UPI from the check results, so
        // those must be non-null by then.
        super(patchHandler, patch);
        _componentHelper = ComponentHelper.getInstance(patchHandler.getHome().getClassLoader());
        _patchCheckResults = patchCheckResults;
        _affectedFilePaths = affectedFilePaths;
    }

    public PatchCheckResults getPatchCheckResults() {
        return _patchCheckResults;
    }

    public void setPatchCheckResults(PatchCheckResults patchCheckResults) {
        this._patchCheckResults = patchCheckResults;
    }

    /**
     * @return the affectedFilePaths
     */
    public List<Path> getAffectedFilePaths() {
        return _affectedFilePaths;
    }

    /**
     * @param affectedFilePaths the affectedFilePaths to set
     */
    public void setAffectedFilePaths(List<Path> affectedFilePaths) {
        this._affectedFilePaths = affectedFilePaths;
    }

    /**
     * Works in stages on the components the check results mark for processing, or, without
     * results, on the patch's components that are installed. Upgrade definitions are merged and
     * saved and patch levels set; then the components the inventory removes or adds are
     * deinstalled and installed; finally registry patch entries are written when some components
     * needed no processing. Nothing happens when the filtered list is empty.
     */
    @Override
    public void applyUpgradePatches() throws GdrException, IOException, DataHandlerException {
        List<PatchInventory.Component> patchComponents =
            getProcessedPatchComponents(getPatch(), getPatchCheckResults(),
                                        getPatchHandler().getHome());

        if (patchComponents != null && !patchComponents.isEmpty()) {
            MetaDataHome metaDataHome = getPatchHandler().getHome().getMetaDataHome();

            // Upgrade definitions found on disk, plus the components to install and the components
            // to deinstall that the inventory actions name.
            Set<Component> upgradeComponents = new HashSet<Component>();
            Set<Component> installComponents = new HashSet<Component>();
            Set<Component> deinstallComponents = new HashSet<Component>();

            for (PatchInventory.Component patchComponent : patchComponents) {
                // Components named by this metadata literal carry no upgrade definition and are
                // skipped, both here and in the later registry pass.
                if (!"oracle.nextgen.metadata".equals(patchComponent.getName())) {
                    // The upgrade definition is looked for at the version's archive directory,
                    // then upgrades, then the patch UPI, then the definition file name; a
                    // component without that file contributes no upgrade.
                    Path patchCompDefFile =
                        _componentHelper.getComponentArchiveDir(metaDataHome.getGdrMetaDataHomePath(),
                                                                patchComponent.getName(),
                                                                patchComponent.getVersion()).
                        resolve("upgrades").resolve(getPatch().getPatchUpi()).
                        resolve(ComponentHelper.getComponentDefFileName());
                    if (Files.exists(patchCompDefFile)) {
                        upgradeComponents.add(_componentHelper.getRootWrapper(patchCompDefFile));
                    }
                }
            }
            // Registry component infos are loaded at most once, here or in the later registry
            // pass, and the same list is reused by both.
            List<ComponentInfo> allComponentInfos = null;
            if (!upgradeComponents.isEmpty()) {
                allComponentInfos =
                        new ArrayList<ComponentInfo>(
                                getRegistryHelper().getComponentInfos(getPatchHandler().getLockedRegistry().getDistributions()));
                for (Component upgradeComponent : upgradeComponents) {
                    // Get a list of component infos to apply patch registry information.
                    List<ComponentInfo> matchingInfos =
                        getMatchingInstalledRegistryInfos(allComponentInfos, upgradeComponent.getName(),
                                                          upgradeComponent.getVersion().replace(".", "\\."));

                    if (!matchingInfos.isEmpty()) {
                        // applyPatchRegistryInfo returns session and info pairs. When it returns
                        // none, the definition files below are left untouched for this component.
                        Map<SessionInfo, ComponentInfo> updatedComponentInfos =
                            applyPatchRegistryInfo(matchingInfos, upgradeComponent.getVersion(),
                                                   upgradeComponent.getPatchLevel());

                        if (!updatedComponentInfos.isEmpty()) {
                            for(Map.Entry<SessionInfo, ComponentInfo> entry : updatedComponentInfos.entrySet()) {
                                // A non-blank earlier patch level of the info is kept on the
                                // session as its previous level, and then the session and the info
                                // both take the upgrade's level. For example, an info at level 3
                                // upgraded to 5 gives a session with previous level 3 and level 5;
                                // a blank earlier level is not recorded.
                                String patchLevel = upgradeComponent.getPatchLevel();
                                String previousPatchLevel = entry.getValue().getPatchLevel();
                                if(!StringUtil.isNullOrEmpty(previousPatchLevel, true)) {
                                    entry.getKey().setPreviousPatchLevel(previousPatchLevel);
                                }

                                entry.getValue().setPatchLevel(patchLevel);
                                entry.getKey().setPatchLevel(patchLevel);
                            }

                            Path componentVersionDir =
                                _componentHelper.
                                getComponentArchiveDir(metaDataHome.getGdrMetaDataHomePath(),
                                                       upgradeComponent.getName(),
                                                       upgradeComponent.getVersion());
                            // The base definition is the shared upgrade file when an earlier
                            // upgrade left one, otherwise the version's original definition, so
                            // successive upgrade patches build on one another.
                            Path upgradeCompDefFile = getUpgradeCompDefFile(componentVersionDir, null);
                            Path origCompDefFile;

                            if (Files.exists(upgradeCompDefFile)) {
                                origCompDefFile = upgradeCompDefFile;
                            } else {
                                origCompDefFile =
                                    componentVersionDir.resolve(ComponentHelper.getComponentDefFileName());
                            }
                            Component previousCompDef =
                                _componentHelper.getRootWrapper(origCompDefFile);
                            List<FileMap> fileMaps = previousCompDef.getFileMaps();
                            List<Path> affectedFilePaths = getAffectedFilePaths();

                            if(affectedFilePaths != null) {
                                List<FileTarget> deletedFiles = new ArrayList<FileTarget>();
                                Collection<ComponentTarget> componentTargets =
                                    getComponentTargets(getPatchHandler().getHome(),
                                                        previousCompDef);

                                for (ComponentTarget compTarget : componentTargets) {
                                    for (FileTarget fileTarget : compTarget.getFileTargets()) {
                                        Path destFile = NioHelper.getInstance().getPath(getPatchHandler().getHome().getHome() +
                                                                                        File.separator +
                                                                                        fileTarget.getDest());

                                        if (!Files.exists(destFile)) {
                                            if (affectedFilePaths.contains(destFile)) {
                                                deletedFiles.add(fileTarget);
                                            }
                                        }
                                    }
                                }
                                for (FileMap filemap : fileMaps) {
                                    for (com.oracle.cie.gdr.dao.cpd.File file : filemap.getFiles()) {
                                        file.getDest();
                                    }
                                }
                            }
                            // The upgrade's file maps are appended after the base definition's
                            // maps. The combined definition is then written three times: as the
                            // patches merged cache, as the shared upgrade file that serves as the
                            // next base, and as a copy prefixed with this patch's UPI that
                            // rollbackUpgradePatches restores from.
                            fileMaps.addAll(upgradeComponent.getFileMaps());
                            upgradeComponent.setFileMaps(fileMaps);
                            Path componentPatchDir = componentVersionDir.resolve("patches");
                            Path mergedCompDefFile =
                                componentPatchDir.resolve(ComponentHelper.getComponentDefFileName());
                            _componentHelper.save(upgradeComponent, mergedCompDefFile);
                            _componentHelper.save(upgradeComponent, upgradeCompDefFile);
                            _componentHelper.save(upgradeComponent,
                                                  getUpgradeCompDefFile(componentVersionDir,
                                                                        getPatch().getPatchUpi()));
                        }
                    }
                }
            }

            // if there are features involved with the patch then the newly added or removed
            // components need to be processed as install or deinstalls
            if (getPatch() instanceof HomeOperationsImpl.PatchInfoWrapper) {
                HomeOperationsImpl.PatchInfoWrapper wrapper = (HomeOperationsImpl.PatchInfoWrapper) getPatch();
                // Only a PatchInfoWrapper carries inventory components. Each entry whose check
                // result asks for processing is looked up in _componentMap by name and version and
                // queued by its add or remove action. Entries with no check result, or with any
                // other action, are ignored.
                List<InventoryComponentInfo> inventoryComponents =
                    wrapper.getInventoryComponents();
                if (inventoryComponents != null) {
                    for (InventoryComponentInfo inventoryComp : inventoryComponents) {
                        if (inventoryComp.getComponentCheckResult() != null) {
                            if (inventoryComp.getComponentCheckResult().getResult().isProcessComponent()) {
                                if (inventoryComp.getAction().isAdd()) {
                                    // install
                                    installComponents.add(_componentMap.get(new QuickReference(inventoryComp.getName(),
                                                                                               inventoryComp.getVersion())));
                                } else if (inventoryComp.getAction().isRemove()) {
                                    // deinstall
                                    deinstallComponents.add(_componentMap.get(new QuickReference(inventoryComp.getName(),
                                                                                                 inventoryComp.getVersion())));
                                }
                            }
                        }
                    }
                }
            }
            // Deinstallation runs before installation, and each runs only when its set is
            // non-empty.
            if (!deinstallComponents.isEmpty()) {
                performComponentDeinstallation(deinstallComponents);
            }
            if (!installComponents.isEmpty()) {
                performComponentInstallation(installComponents);
            }

            // Components the check results mark as needing no processing are gathered without the
            // installed-components fallback. With null check results this list is therefore empty,
            // and the registry pass below is skipped.
            List<PatchInventory.Component> processingNotRequiredComponents =
                getResultFilteredPatchComponents(Result.PROCESSING_NOT_REQUIRED,
                                                 getPatch(), getPatchCheckResults(),
                                                 getPatchHandler().getHome(), false);

            if (processingNotRequiredComponents != null && !processingNotRequiredComponents.isEmpty()) {
                // update the patch registry of the components not associated with the featureset
                // can have a patch applied against them
                for (PatchInventory.Component patchComponent : patchComponents) {
                    // When that list is non-empty, every processed component except the metadata
                    // one has its registry infos updated through the four-argument
                    // applyPatchRegistryInfo with the flag set. This differs from the upgrade pass
                    // above, which uses the three-argument form and reads the returned pairs.
                    if (!"oracle.nextgen.metadata".equals(patchComponent.getName())) {
                        if(allComponentInfos == null) {
                            allComponentInfos =
                                    new ArrayList<ComponentInfo>(
                                            getRegistryHelper().getComponentInfos(
                                                    getPatchHandler().getLockedRegistry().getDistributions()));
                        }

                        // Get a list of component infos to apply patch registry information.
                        List<ComponentInfo> matchingInfos =
                            getMatchingInstalledRegistryInfos(allComponentInfos, patchComponent.getName(),
                                                              patchComponent.getVersion().replace(".", "\\."));

                        applyPatchRegistryInfo(matchingInfos, patchComponent.getVersion(),
                                               patchComponent.getPatchLevel(), true);
                    }
                }
            }
        }
    }

    /**
     * Compares a registry info with a version and patch level by passing the info's own version
     * and patch level to the four-argument overload.
     */
    @Override
    protected int compareVersions(ComponentInfo registryInfo, String versionB, String patchLevelB) {
        return compareVersions(registryInfo.getVersion(), registryInfo.getPatchLevel(), versionB, patchLevelB);
    }

    /**
     * Undoes applyUpgradePatches for the bound patch. Registry infos carrying the patch UPI are
     * rolled back first. Each rolled-back info then takes its patch level and definition files
     * from its most recent remaining upgrade session, or from none.
     */
    @Override
    public void rollbackUpgradePatches() throws GdrException, IOException, DataHandlerException {
        List<ComponentInfo> componentInfosForPatch =
                getRegistryHelper().getComponentInfosForPatch(getPatchHandler().getLockedRegistry(),
                                                              getPatch().getPatchUpi(), true);
        List<RolledBackRegistryInfo> rolledBack = rollbackPatchRegistryInfo(componentInfosForPatch);
        if (!rolledBack.isEmpty()) {
            for (RolledBackRegistryInfo info : rolledBack) {
                ComponentInfo componentInfo = info.getRegistryInfo();

                SessionInfo previousUpgrade = null;
                String previousPatchId = null;
                // Upgrade sessions are filtered from the sorted sessions and the last one is taken
                // as the most recent; its originating patch id names the prefixed upgrade file to
                // restore. With no upgrade sessions the patch level is set to null and no file is
                // restored.
                List<SessionInfo> previousUpgrades =
                    getRegistryHelper().filterSessionInfos(componentInfo.getSortedSessions(),
                                                           SessionAction.upgrade);

                if (!previousUpgrades.isEmpty()) {
                    previousUpgrade = previousUpgrades.get(previousUpgrades.size() - 1);
                    previousPatchId = previousUpgrade.getOriginatingPatchId();
                }

                componentInfo.setPatchLevel(previousUpgrade != null ? previousUpgrade.getPatchLevel() : null);

                Path componentVersionDir =
                    _componentHelper.getComponentArchiveDir(getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath(),
                                                            componentInfo.getName(), componentInfo.getVersion());
                Path componentPatchDir =
                    componentVersionDir.resolve("patches");
                Path mergedCompDefFile =
                    componentPatchDir.resolve(ComponentHelper.getComponentDefFileName());
                // The three files applyUpgradePatches writes are removed first; deleteIfExists
                // makes removal harmless for a file that was never written.
                Files.deleteIfExists(mergedCompDefFile);
                Path upgradeCompDefFile = getUpgradeCompDefFile(componentVersionDir, null);
                Files.deleteIfExists(upgradeCompDefFile);
                Files.deleteIfExists(getUpgradeCompDefFile(componentVersionDir, getPatch().getPatchUpi()));

                // When an earlier upgrade patch is known and its prefixed copy still exists, that
                // copy becomes both the merged cache and the shared upgrade base again. Otherwise
                // no upgrade file remains, and later rebuilds use the version's original
                // definition as the base.
                if (!StringUtil.isNullOrEmpty(previousPatchId, true)) {
                    Path previousUpgradeCompDefFile = getUpgradeCompDefFile(componentVersionDir, previousPatchId);
                    if (Files.exists(previousUpgradeCompDefFile)) {
                        NioCopy.copyFile(previousUpgradeCompDefFile, mergedCompDefFile);
                        NioCopy.copyFile(previousUpgradeCompDefFile, upgradeCompDefFile);
                    }
                }
            }
        }
    }

    /**
     * With a null or blank patch id the name is upgrade- followed by the definition file name.
     * With id P1 it is P1-upgrade- followed by that name. Both files sit directly in the version
     * directory.
     */
    private static Path getUpgradeCompDefFile(Path componentVersionDir, String patchId) {
        String name = (!StringUtil.isNullOrEmpty(patchId, true) ? patchId + "-" : "") +
                      "upgrade-" +
                      ComponentHelper.getComponentDefFileName();
        return componentVersionDir.resolve(name);
    }

    /**
     * Checks for updates to component definitions due to patches
     *
     * @param patchHandler The internal patch handler
     * @return A map of patch ids to affected components
     * @throws GdrException
     */
    public static Map<String, Set<Component>> processComponentUpdatePatches(InternalPatchHandler patchHandler)
            throws GdrException, IOException, DataHandlerException {
        // Passes no patch, so only the installed patches supply bug lists to the superseded check.
        return processComponentUpdatePatches(patchHandler, (com.oracle.cie.gdr.dao.pch.Patch) null);
    }


    /**
     * Checks for updates to component definitions due to patches
     *
     * @param patchHandler The internal patch handler
     * @param patch The patch to check
     * @return A map of patch ids to affected components
     * @throws GdrException
     */
    public static Map<String, Set<Component>> processComponentUpdatePatches(InternalPatchHandler patchHandler,
                                                                            com.oracle.cie.gdr.dao.pch.Patch patch)
            throws GdrException, IOException, DataHandlerException {
        // Walks each component name and version under the component metadata home's ship-home
        // path. For each version whose tracker reports changed statuses, the merged definition in
        // its patches folder is rebuilt from scratch and the tracker is marked applied. Returns,
        // per patch id, the definitions touched by patches whose earlier status was not applied.
        ComponentHelper componentHelper = ComponentHelper.getInstance(patchHandler.getHome().getClassLoader());
        // Per patch id, the patch's own definitions for patches whose earlier status was not
        // applied; these go to processReplacementInUsePatches at the end.
        Map<String, Collection<Component>> notAppliedPatchComponents =
                                                    new LinkedHashMap<String, Collection<Component>>();
        // Ids that the trackers report as removed, kept so their remove scripts can be registered.
        Set<String> removedPatches = new LinkedHashSet<String>();
        Map<String, Set<Component>> affectedComponents = new LinkedHashMap<String, Set<Component>>();
        // Bug lists by unique patch id. prepareBugListMap fills the map on first need, and it is
        // then shared by every version directory in this run.
        Map<String, HashSet<String>> bugListMap = new HashMap<String, HashSet<String>>();
        Path componentsDir =
            patchHandler.getHome().getMetaDataHome().getComponentMetaDataHomePath().
            resolve(componentHelper.getShipHomePath());

        if (Files.exists(componentsDir)) {
            // Only subdirectories are listed at the name and version levels, so stray files there
            // are ignored. Try-with-resources closes each stream even when processing throws.
            try (DirectoryStream<Path> componentNameDirs =
                     Files.newDirectoryStream(componentsDir,
                                              new DirectoryStream.Filter<Path>() {
                                                  @Override
                                                  public boolean accept(Path entry) throws IOException {
                                                      return Files.isDirectory(entry);
                                                  }
                                              });) {

                for (Path componentNameDir : componentNameDirs) {

                    try (DirectoryStream<Path> componentVersionDirs =
                             Files.newDirectoryStream(componentNameDir,
                                                      new DirectoryStream.Filter<Path>() {
                                                          @Override
                                                          public boolean accept(Path entry) throws IOException {
                                                              return Files.isDirectory(entry);
                                                          }
                                                      });
                    ) {

                        for (Path componentVersionDir : componentVersionDirs) {
                            Path componentPatchDir =
                                componentVersionDir.resolve("patches");

                            if (Files.exists(componentPatchDir)) {
                                PatchTrackerService tracker =
                                    PatchTrackerService.getPatchApplicationTrackerService(componentPatchDir);
                                // A version whose tracker reports no status change is skipped
                                // entirely, and its merged definition stays as it is.
                                if (tracker.statusChanged()) {
                                    // Statuses are copied before resetStatuses, so the state from
                                    // before this rebuild still drives the not-applied bookkeeping
                                    // further down.
                                    Map<String, PatchTrackerService.PatchStatus> originalPatchStatuses =
                                        new LinkedHashMap<>(tracker.getPatchStatuses());
                                    Path mergedCompDefFile =
                                        componentPatchDir.resolve(ComponentHelper.getComponentDefFileName());
                                    Path upgradeCompDefFile =
                                        getUpgradeCompDefFile(componentVersionDir, null);

                                    Path origCompDefFile;

                                    // The same base rule as in applyUpgradePatches applies: use
                                    // the shared upgrade file if present, otherwise the original
                                    // definition.
                                    if(Files.exists(upgradeCompDefFile)) {
                                        origCompDefFile = upgradeCompDefFile;
                                    } else {
                                        origCompDefFile =
                                            componentVersionDir.resolve(ComponentHelper.getComponentDefFileName());
                                    }

                                    Component originalCompDef =
                                        componentHelper.getRootWrapper(origCompDefFile);
                                    // After the reset and the delete, the merged definition is
                                    // built again from the base plus every current patch rather
                                    // than edited in place. A cache file that survives deletion
                                    // stops the whole run with an IOException.
                                    tracker.resetStatuses();
                                    // Make sure we start with a new component def xml file
                                    Files.deleteIfExists(mergedCompDefFile);
                                    if (Files.exists(mergedCompDefFile)) {
                                        throw new IOException("Unable to delete patched component definition cache xml file " +
                                                              mergedCompDefFile);
                                    }
                                    Collection<Path> xmlDiffs = new ArrayList<Path>();
                                    Map<String, Path> patchCompDefFiles = new LinkedHashMap<String, Path>();

                                    // Get the xml diffs in no particular order
                                    Set<String> patchIds = tracker.getPatchIds();
                                    for (String patchId : patchIds) {
                                        // A removed patch only has its id recorded. For any other
                                        // patch, each regular .xdiff file directly in its
                                        // directory is collected, and a definition file there is
                                        // remembered under the patch id, in the order getPatchIds
                                        // yields the ids.
                                        if (!tracker.isPatchRemoved(patchId)) {
                                            Path patchIdDir = tracker.getPatchIdDirPath(patchId);
                                            if (Files.exists(patchIdDir)) {
                                                try(DirectoryStream<Path> xmlDiffFiles =
                                                        Files.newDirectoryStream(patchIdDir,
                                                                                 new DirectoryStream.Filter<Path>() {
                                                    @Override
                                                    public boolean accept(Path pathname) throws IOException {
                                                        return Files.isRegularFile(pathname) &&
                                                                pathname.getFileName().toString().endsWith(".xdiff");
                                                    }
                                                });) {
                                                    for (Path xmlDiffFile : xmlDiffFiles) {
                                                        xmlDiffs.add(xmlDiffFile);
                                                    }
                                                }
                                                Path patchCompDef =
                                                    patchIdDir.resolve(ComponentHelper.getComponentDefFileName());
                                                if (Files.exists(patchCompDef)) {
                                                    patchCompDefFiles.put(patchId, patchCompDef);
                                                }
                                            }
                                        } else {
                                            removedPatches.add(patchId);
                                        }
                                    }
                                    if (!xmlDiffs.isEmpty()) {
                                        // Trees and patch ids are kept in parallel arrays, so
                                        // index i of both describes the same diff. The id is the
                                        // name of the directory that holds the .xdiff file.
                                        XmlDiffTree[] xmlDiffTrees = new XmlDiffTree[xmlDiffs.size()];
                                        String[] xdiffPatchesIds = new String[xmlDiffs.size()];
                                        int x = 0;
                                        for (Path xmlDiffFile : xmlDiffs) {
                                            try (InputStream is = Files.newInputStream(xmlDiffFile);) {
                                                xmlDiffTrees[x] =
                                                    XmlDiffTree.load(is, patchHandler.getHome().getClassLoader());
                                                xdiffPatchesIds[x] = xmlDiffFile.getParent().getFileName().toString();

                                                x++;
                                            }
                                        }

                                        try {
                                            XmlDiffTree mergedDiffTree = null;
                                            try {
                                                // A single tree is used as it is, and several are
                                                // merged into one. If merging fails, trees from
                                                // superseded patches are dropped and the rest are
                                                // merged again. For example, with diffs from P1
                                                // (bugs 1 and 2) and P2 (bugs 1, 2 and 3), P1 is
                                                // dropped and P2's tree is used alone.
                                                mergedDiffTree =
                                                        xmlDiffTrees.length == 1 ?
                                                        xmlDiffTrees[0] : XmlDiffTree.merge(xmlDiffTrees);
                                            } catch (com.oracle.cie.common.xmldiff.XmlDiffException e) {
                                                // check if there is a patch which includes this original
                                                // meta patch and execute the merge without including the original
                                                List<XmlDiffTree> xmlDiffTreesFiltered = new ArrayList<XmlDiffTree>();

                                                // The candidate set is rebuilt from the ids that
                                                // actually supplied diffs, so only those patches can
                                                // supersede one another, and repeated ids collapse
                                                // into one.
                                                patchIds = new HashSet<String>(Arrays.asList(xdiffPatchesIds));
                                                for (int i = 0; i < xdiffPatchesIds.length; i++) {
                                                    String pid = xdiffPatchesIds[i];
                                                    if (!isPatchMetadataSuperseded(pid, patchIds, patchHandler, patch, bugListMap)) {
                                                        xmlDiffTreesFiltered.add(xmlDiffTrees[i]);
                                                    }
                                                }

                                                mergedDiffTree =
                                                        xmlDiffTreesFiltered.size() == 1 ?
                                                        xmlDiffTreesFiltered.get(0) :
                                                            XmlDiffTree.merge(xmlDiffTreesFiltered.toArray(new XmlDiffTree[xmlDiffTreesFiltered.size()]));
                                            }

                                            if (_log.isLoggable(Level.FINEST)) {
                                                _log.finest("Applying merged diff tree to " + originalCompDef + " component : " +
                                                            mergedDiffTree);
                                            }

                                            // A filter that cannot be obtained is logged as a
                                            // warning, and the diff is then applied with a null
                                            // filter rather than failing.
                                            XmlDiffTreeFilter xmldiffTreeFilter = null;
                                            try {
                                                xmldiffTreeFilter =
                                                        componentHelper.getDefaultXmlDiffTreeFilter(null);
                                            } catch (GdrException e) {
                                                _log.log(Level.WARNING, e.getMessage(), e);
                                            }

                                            // The diff edits the base definition's data in memory
                                            // and tolerates elements it names but the base lacks;
                                            // only the save below writes the result to the merged
                                            // cache. An XmlDiffException from the retry merge or
                                            // from applying becomes a GdrException that names the
                                            // base file.
                                            XmlDiffApplicator xmlDiff =
                                                new XmlDiffApplicator(originalCompDef.getDataHandler(),
                                                                      mergedDiffTree, xmldiffTreeFilter);
                                            xmlDiff.setTolerateMissingElements(true);
                                            xmlDiff.apply();
                                        } catch (XmlDiffException e) {
                                            throw new GdrException("Failed to apply xml diff to component definition " +
                                                                   origCompDefFile, e);
                                        }

                                        componentHelper.save(originalCompDef, mergedCompDefFile);
                                    }

                                    Component mergedCompDef = null;
                                    // File maps from each remaining patch definition are appended
                                    // after the maps of the merged cache, or after the base file's
                                    // maps when no diff produced a cache, and the result is saved
                                    // as the merged cache. For example, base maps A with patch
                                    // maps B and C give A, B, C.
                                    if (!patchCompDefFiles.isEmpty()) {
                                        List<FileMap> patchFileMaps = new ArrayList<FileMap>();

                                        for (Map.Entry<String, Path> entry : patchCompDefFiles.entrySet()) {
                                            String patchId = entry.getKey();
                                            Path patchCompDefFile = entry.getValue();

                                            Component patchCompDef = componentHelper.getRootWrapper(patchCompDefFile);
                                            patchFileMaps.addAll(patchCompDef.getFileMaps());

                                            // Keep track of patches applied to prereq check for in-use
                                            if (originalPatchStatuses.get(patchId).isNotApplied()) {
                                                Collection<Component> components = notAppliedPatchComponents.get(patchId);
                                                if(components == null) {
                                                    components = new ArrayList<Component>();
                                                    notAppliedPatchComponents.put(patchId, components);
                                                }
                                                components.add(patchCompDef);
                                            }
                                        }

                                        if (!patchFileMaps.isEmpty()) {
                                            if (Files.exists(mergedCompDefFile)) {
                                                mergedCompDef = componentHelper.getRootWrapper(mergedCompDefFile);
                                            } else {
                                                mergedCompDef = componentHelper.getRootWrapper(origCompDefFile);
                                            }

                                            List<FileMap> mergedFileMaps = mergedCompDef.getFileMaps();
                                            mergedFileMaps.addAll(patchFileMaps);
                                            mergedCompDef.setFileMaps(mergedFileMaps);
                                            componentHelper.save(mergedCompDef, mergedCompDefFile);
                                        }
                                    }
                                    // Update tracker
                                    for (Map.Entry<String, PatchTrackerService.PatchStatus> entry :
                                         originalPatchStatuses.entrySet()) {
                                        // Each patch whose earlier status is not applied is
                                        // reported as affecting this version. The definition
                                        // reported is the one carrying patch file maps when one
                                        // was built, otherwise the base definition, which holds
                                        // any applied diffs in memory.
                                        if (!entry.getValue().isApplied()) {
                                            String patchId = entry.getKey();
                                            Set<Component> affected = affectedComponents.get(patchId);
                                            if (affected == null) {
                                                affected = new LinkedHashSet<Component>();
                                                affectedComponents.put(entry.getKey(), affected);
                                            }
                                            if (mergedCompDef != null) {
                                                affected.add(mergedCompDef);
                                            } else {
                                                affected.add(originalCompDef);
                                            }
                                        }
                                    }
                                    // Once marked applied, the tracker makes the next run skip
                                    // this version until a patch status changes again.
                                    tracker.patchesApplied();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs after the walk, even when the components directory is absent, with whatever
        // not-applied and removed patches were collected. The returned map is empty when no
        // tracker had changed.
        processReplacementInUsePatches(patchHandler, notAppliedPatchComponents, removedPatches);
        return affectedComponents;
    }

    /**
     * This method checks if patch with "patchId" as metadata , i.e. the patch's prereq metadata files, is superseded.
     * This happen as the case where anotherpatch with patchid "pid" is released after patch with "patchid" is released and
     * its fixes of bugs included from patch with "patchId".
     *
     * If the size of the buglist in a patch with "pid" is greater than a patch with "patchdId" and it contains all the bugs in
     * the list of patch with "patchId", then the patch with "patchId" is superseded and true is returned
     *
     * If this method cannot find the patch, then true is returned too.
     *
     * @param patchId
     * @param patchIds
     * @param patchHandler
     * @param patchApplied
     * @return true if patch is superseded
     * @throws GdrException
     */
    private static boolean isPatchMetadataSuperseded(String patchId,
                                          Set<String> patchIds,
                                          InternalPatchHandler patchHandler,
                                          com.oracle.cie.gdr.dao.pch.Patch patchApplied,
                                          Map<String, HashSet<String>> bugListMap)
        throws GdrException {

            // A patch counts as superseded when another id in the set has a strictly larger bug
            // list containing all of its bugs. For example, bugs 1 and 2 are superseded by 1, 2
            // and 3, but not by 1 and 2 alone, nor by 1, 3 and 4. An id with no known bug list
            // also counts as superseded, after an info log, so its tree is dropped.
            prepareBugListMap(patchId, patchHandler, patchApplied, bugListMap);
            HashSet<String> candidate = bugListMap.get(patchId);

            if (candidate != null) {
                int candidatesize = candidate.size();
                for (String pid : patchIds) {

                    HashSet<String> tmpBugList = bugListMap.get(pid);

                    if (tmpBugList != null && !pid.equals(patchId) && tmpBugList.size() > candidatesize && tmpBugList.containsAll(candidate)) {
                        return true;
                    }
                }

                return false;
            } else {
                _log.info("Unable to find metadata for patch's inventory.xml: " + patchId);
            }

            return true;
    }
    private static void prepareBugListMap(String patchId,
                                          InternalPatchHandler patchHandler,
                                          com.oracle.cie.gdr.dao.pch.Patch patchApplied,
                                          Map<String, HashSet<String>> bugListMap)
        throws GdrException {

        // The map is filled only while it is empty. The first call in a run reads the bug list of
        // every installed patch, plus the patch being applied, keyed by unique patch id; later
        // calls reuse that data. The applied patch's entry replaces an installed one with the same
        // id, and if nothing is found the scan repeats on every call.
        if (bugListMap.size() == 0) {

            Home home = patchHandler.getHome();
            Collection<com.oracle.cie.gdr.dao.pch.Patch> installedPatches = home.getInstalledPatches();
            for (com.oracle.cie.gdr.dao.pch.Patch installedPatch : installedPatches) {

                HashSet<String> tmpList = new HashSet<String>();
                for (String bug : installedPatch.getBugList().getBugs()) {
                    tmpList.add(bug);
                }

                bugListMap.put(installedPatch.getUniquePatchId(), tmpList);

            }

            if (patchApplied != null) {
                HashSet<String> tmpList = new HashSet<String>();
                for (String bug : patchApplied.getBugList().getBugs()) {
                    tmpList.add(bug);
                }

                bugListMap.put(patchApplied.getUniquePatchId(), tmpList);
            }
        }
    }

    /**
     * Processes replacements for distributions that are in use
     *
     * @param patchHandler The patch handler in use
     * @param appliedPatches The not applied patch metadata
     * @param removedPatches The removed patch metadata
     * @throws GdrException
     * @throws IOException
     */
    public static void processReplacementInUsePatches(InternalPatchHandler patchHandler,
                                                      Map<String, Collection<Component>> appliedPatches,
                                                      Set<String> removedPatches)
        throws GdrException, IOException {

        // For each not-applied patch, only targets of file maps tagged with that patch id are
        // considered. Of those, only plain files whose action maps to a strategy marked
        // replacement-in-use are gathered. A patch with any such files gets its script generated
        // and its apply script registered.
        if (appliedPatches != null && !appliedPatches.isEmpty()) {
            for (Map.Entry<String, Collection<Component>> entry : appliedPatches.entrySet()) {
                String patchId = entry.getKey();
                List<FileTarget> filesTargets = new ArrayList<FileTarget>();

                for (Component component : entry.getValue()) {
                    Collection<ComponentTarget> componentTargets =
                        getComponentTargets(patchHandler.getHome(), component);

                    // A component with no installed distribution yields null targets here and is
                    // skipped.
                    if (componentTargets != null) {
                        for (ComponentTarget componentTarget : componentTargets) {
                            if(componentTarget.getComponentFileMap().isPatch() &&
                               componentTarget.getComponentFileMap().getPatch().equals(patchId)) {
                                List<FileTarget> fileTargets = componentTarget.getFileTargets();
                                for (FileTarget fileTarget : fileTargets) {
                                    if (fileTarget.isFile()) {
                                        Strategy strategy = Strategy.getStrategy(fileTarget.getAction());
                                        if ((strategy != null) && strategy.isReplacementInUse()) {
                                            filesTargets.add(fileTarget);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (!filesTargets.isEmpty()) {
                    PatchScriptHandler patchScriptGenerator =
                        new PatchScriptHandler(patchHandler.getHome().getHome(), patchId);
                    patchScriptGenerator.generate(filesTargets);
                    patchScriptGenerator.registerApplyScript();
                }
            }
        }

        if (removedPatches != null && !removedPatches.isEmpty()) {
            for (String patchId : removedPatches) {
                // need to set the remove script only in cases where
                // the apply script was set or previously set an apply script
                PatchScriptHandler patchScriptGenerator =
                    new PatchScriptHandler(patchHandler.getHome().getHome(), patchId);
                if(patchScriptGenerator.getRemoveScript().exists()) {
                    patchScriptGenerator.registerRemoveScript();
                }
            }
        }
    }

    /**
     * Remove a patch ID from the patch tracker
     *
     * @param patchHandler The internal patch handler
     * @param patchId The patch ID to remove
     * @return A map of patch ids to affected components
     * @throws GdrException
     */
    public static Map<String, Set<Component>> removeComponentUpdatePatch(InternalPatchHandler patchHandler,
                                                                        String patchId) throws GdrException, IOException, DataHandlerException {
        // A single id is wrapped in a set and removed without backing up its metadata files.
        Set<String> patchIDs = new HashSet<String>(Arrays.asList(new String[]{patchId}));

        return removeComponentUpdatePatch(patchHandler, patchIDs, false);
    }

    /**
     * Remove patch IDs from the patch tracker
     *
     * @param patchHandler The internal patch handler
     * @param patchIds The patch IDs to remove
     * @param backupFiles If true, rollback files are made when applicable
     * @return A map of patch ids to affected components
     * @throws GdrException
     */
    public static Map<String, Set<Component>> removeComponentUpdatePatch(InternalPatchHandler patchHandler,
                                                                         Set<String> patchIds,
                                                                         boolean backupFiles)
        throws GdrException, IOException, DataHandlerException {
        // Deletes the patch id directory inside the patches folder of every version directory that
        // has one. It then rebuilds the merged definitions through processComponentUpdatePatches
        // and returns that map. Returns null when no version has a patches folder, and throws for
        // a null or empty id set.
        if (patchIds != null && !patchIds.isEmpty()) {
            boolean patchRemoved = false;
        Path componentsDir =
                patchHandler.getHome().getMetaDataHome().
                getComponentMetaDataHomePath().resolve(ComponentHelper.getInstance(patchHandler.getHome().getClassLoader()).
                                                       getShipHomePath());
        if (Files.exists(componentsDir)) {
                try (DirectoryStream<Path> componentNameDirs =
                         Files.newDirectoryStream(componentsDir,
                                                  new DirectoryStream.Filter<Path>() {
                                                      @Override
                                                      public boolean accept(Path entry) throws IOException {
                                                          return Files.isDirectory(entry);
                                                      }
                                                  });) {

                    for (Path componentNameDir : componentNameDirs) {

                        try (DirectoryStream<Path> componentVersionDirs =
                                 Files.newDirectoryStream(componentNameDir,
                                                          new DirectoryStream.Filter<Path>() {
                                                              @Override
                                                              public boolean accept(Path entry) throws IOException {
                                                                  return Files.isDirectory(entry);
                                                              }
                                                          });
                        ) {

                            for (Path componentVersionDir : componentVersionDirs) {
                                Path componentPatchDir =
                                    componentVersionDir.resolve("patches");

                                if (Files.exists(componentPatchDir)) {
                                    for (String patchId : patchIds) {
                                        // Blank ids are rejected here, inside the walk, so this
                                        // check runs only when some version has a patches folder.
                                        // Directories already deleted for earlier ids stay
                                        // deleted.
                                        if (StringUtil.isNullOrEmpty(patchId, true)) {
                                            GdrException ex =
                                                new GdrException("One of the patch ids specified was null or empty.");
                                            _log.throwing(PatchHandlerImpl.class.getName(),
                                                          "removeComponentUpdatePatch", ex);
                                            throw ex;
                                        }
                                        Path patchDir =
                                            componentPatchDir.resolve(patchId);
                                        // With backups requested, each regular file directly
                                        // inside the patch directory is passed to
                                        // backupRollbackPath with the version's rollback folder
                                        // before the directory is deleted.
                                        if (Files.exists(patchDir)) {
                                            if (backupFiles) {
                                                // Backup the patch metadata files to the rollback directory
                                                try (DirectoryStream<Path> metadataPatchFiles =
                                                         Files.newDirectoryStream(patchDir,
                                                                                  new DirectoryStream.Filter<Path>() {
                                                             @Override
                                                             public boolean accept(Path entry) throws IOException {
                                                                 return Files.isRegularFile(entry);
                                                             }
                                                         });
                                                ) {
                                                    Path rollbackDir =
                                                        componentVersionDir.resolve("rollback");
                                                    for (Path metadataPatchFile : metadataPatchFiles) {
                                                        RegenerationHelper.getInstance().backupRollbackPath(metadataPatchFile,
                                                                                                            rollbackDir);
                                                    }
                                                }
                                            }
                                            NioDelete.delete(patchDir);
                                        }
                                        // Set even when this version has no directory for the id,
                                        // so the rebuild runs whenever any patches folder exists.
                                        patchRemoved = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (patchRemoved) {
                return processComponentUpdatePatches(patchHandler);
            }
            return null;
        } else {
            GdrException ex =
                new GdrException("The patch ids specified were null or empty.");
            _log.throwing(PatchHandlerImpl.class.getName(), "removeComponentUpdatePatch", ex);
            throw ex;
        }
    }

        /**
         * Returns the targets cached on the component when present. Otherwise it computes
         * deinstall-mode targets from the merged directory maps of every distribution that has
         * this component installed, and caches them on the component. When no such distribution
         * exists the result stays null and nothing is cached, so callers must handle null.
         */
        public static Collection<ComponentTarget> getComponentTargets(Home home, Component component)
            throws GdrException {

        Collection<ComponentTarget> componentTargets = component.getComponentTargets();
        if (componentTargets == null) {
            Collection<DistributionTarget> distributionTargets =
                home.getInstalledDistributions(new ComponentReference(component.getName(),
                                                                      component.getVersion()));
            if(distributionTargets != null && !distributionTargets.isEmpty()) {
                List<DirectoryMap> directoryMaps = new ArrayList<DirectoryMap>();
                for(DistributionTarget distributionTarget : distributionTargets) {
                    directoryMaps.add(distributionTarget.getDirectoryMap());
                }

                DirectoryMap directoryMap =
                    DistributionHelper.getInstance(home.getClassLoader()).mergeDirectoryMaps(directoryMaps);

                componentTargets =
                    FeatureSetHelper.getInstance(home.getClassLoader()).
                    getComponentTargets(Mode.DEINSTALL, component, directoryMap,
                                        new ServiceHolder(), null);
                component.setComponentTargets(componentTargets);
            }
        }
        return componentTargets;
    }

    public static List<PatchInventory.Component> getProcessedPatchComponents(Patch patch,
                                                                             PatchCheckResults patchCheckResults,
                                                                             Home home) {
        // Processed components taken from the check results, falling back to the patch's installed
        // components when there are no results.
        return getResultFilteredPatchComponents(Result.PROCESS_COMPONENT, patch, patchCheckResults, home, true);
    }

    public static List<PatchInventory.Component> getResultFilteredPatchComponents(Result resultFilter,
                                                                                  Patch patch,
                                                                                  PatchCheckResults patchCheckResults,
                                                                                  Home home,
                                                                                  boolean useInstalledAsBackup) {
        List<PatchInventory.Component> patchComponents = null;

        // With check results, the components whose result matches the filter are returned. Without
        // results, and only when useInstalledAsBackup is set, the patch's components are returned
        // minus those whose name and version are not installed; the iterator removes entries from
        // the list the patch returns. An empty list is returned instead of null.
        if(patchCheckResults != null) {
            patchComponents = new ArrayList<PatchInventory.Component>();
            Set<ComponentCheckResult> processComponents =
                patchCheckResults.getComponentCheckResults(resultFilter);

            for(ComponentCheckResult result : processComponents) {
                patchComponents.add(result.getComponent());
            }
        } else {
            if(useInstalledAsBackup) {
                patchComponents = patch.getComponents();
                Set<ComponentReference> installedComponents = home.getInstalledComponents();
                Iterator<PatchInventory.Component> it = patchComponents.iterator();
                while(it.hasNext()) {
                    PatchInventory.Component patchComponent = it.next();
                    if(!installedComponents.contains(new ComponentReference(patchComponent.getName(),
                                                                            patchComponent.getVersion()))) {
                        it.remove();
                    }
                }
            }
        }

        return (patchComponents != null) ? patchComponents : new ArrayList<PatchInventory.Component>();
    }

    /**
     * Updates the registry with the component update patch entries
     *
     * @param patchHandler The internal patch handler
     * @param patch The patch to apply
     * @param patchCheckResults The patch check results
     * @return True if the registry has been modified
     */
    public static boolean applyUpdatePatchRegistryEntries(InternalPatchHandler patchHandler,
                                                          Patch patch,
                                                          PatchCheckResults patchCheckResults)
        throws GdrException {
        // Each registry info matching a processed component gets a copy of the handler's patch
        // session, tagged with the patch UPI, the component version and any non-blank patch level.
        // A PatchInfo under the patch id, marked installed with the current time and holding that
        // session, is added only if the info has none. Returns true whenever any component was
        // processed, even if no info matched.
        boolean registryModified = false;
        List<PatchInventory.Component> patchComponents =
            getProcessedPatchComponents(patch, patchCheckResults, patchHandler.getHome());

        if (patchComponents != null && !patchComponents.isEmpty()) {
            registryModified = true;
            RegistryHelper registryHelper =
                RegistryHelper.getInstance(patchHandler.getHome().getClassLoader());
            List<ComponentInfo> allComponentInfos =
                new ArrayList<ComponentInfo>(registryHelper.getComponentInfos(patchHandler.getLockedRegistry().getDistributions()));
            for (PatchInventory.Component patchComponent : patchComponents) {
                List<ComponentInfo> componentInfos =
                    registryHelper.getComponentInfos(allComponentInfos, patchComponent.getName(),
                                                     patchComponent.getVersion(), false);
                for (ComponentInfo componentInfo : componentInfos) {
                    SessionInfo sessionInfo =
                        patchHandler.getRegistrySession(SessionAction.patch).copy();
                    sessionInfo.addPatchId(patch.getPatchUpi());
                    sessionInfo.setVersion(patchComponent.getVersion());

                    // applying a patch means that we need to keep track of the patch level
                    // we copy the patch level to the session in this case
                    String patchLevel = patchComponent.getPatchLevel();
                    if(!StringUtil.isNullOrEmpty(patchLevel, true)) {
                        sessionInfo.setPatchLevel(patchLevel);
                    }

                    componentInfo.addSession(sessionInfo, false);

                    List<PatchInfo> pinfos = componentInfo.getPatches();
                    PatchInfo patchInfo = registryHelper.getPatchInfo(pinfos, patch.getPatchId());
                    if (null == patchInfo) {
                        patchInfo =
                                new PatchInfo(patchHandler.getHome().getClassLoader(), patch.getPatchId());
                        patchInfo.setStatus(Status.installed);
                        patchInfo.setInstallDate(Calendar.getInstance());
                        patchInfo.addSession(sessionInfo);
                        componentInfo.addPatch(patchInfo);
                    }
                }
            }
        }
        return registryModified;
    }

    /**
     * Removes the component update patch registry entries
     *
     * @param patchHandler The internal patch handler
     * @param patch The patch to remove
     * @return True if the registry has been modified
     * @throws GdrException
     */
    public static boolean rollbackUpdatePatchRegistryEntries(InternalPatchHandler patchHandler, Patch patch)
        throws GdrException {
        // From every info that carries the UPI, each patch-action session whose patch id set
        // contains the UPI is removed. Sessions are written back only when their count changed.
        // Returns true whenever an info was found, even if no session was removed.
        boolean registryModified = false;
        RegistryHelper registryHelper =
            RegistryHelper.getInstance(patchHandler.getHome().getClassLoader());
        List<ComponentInfo> patchComponentInfos =
            registryHelper.getComponentInfosForPatch(patchHandler.getLockedRegistry(),
                                                     patch.getPatchUpi());
        if (patchComponentInfos != null && !patchComponentInfos.isEmpty()) {
            registryModified = true;
            for (ComponentInfo componentInfo : patchComponentInfos) {
                List<SessionInfo> sessionInfos = componentInfo.getSessions();
                int originalSize = sessionInfos.size();
                for (Iterator<SessionInfo> it = sessionInfos.iterator(); it.hasNext(); ) {
                    SessionInfo sessionInfo = it.next();
                    if (sessionInfo.getAction() == SessionAction.patch &&
                        sessionInfo.getPatchIdsSet().contains(patch.getPatchUpi())) {
                        it.remove();
                    }
                }
                if (originalSize != sessionInfos.size()) {
                    componentInfo.setSessions(sessionInfos);
                }
            }
        }
        return registryModified;
    }

    public static Map<Reference, Component> loadCurrentComponents(InternalPatchHandler patchHandler,
                                                                  PatchCheckResults patchCheckResults)
        throws GdrException {
        // Loads the ship-home definition of each component marked for processing, keyed by name
        // and version. A component that fails to load is logged as a warning and left out, and the
        // call does not fail. patchCheckResults must be non-null.
        Map<Reference, Component> patchedComponents = new HashMap<Reference, Component>();
        Set<ComponentCheckResult> processedComponents =
            patchCheckResults.getComponentCheckResults(Result.PROCESS_COMPONENT);
        if(!processedComponents.isEmpty()) {
            ComponentHelper componentHelper =
                ComponentHelper.getInstance(patchHandler.getHome().getClassLoader());
            Path metaDataDir = patchHandler.getHome().getMetaDataHome().getGdrMetaDataHomePath();
            for(ComponentCheckResult componentCheckResult : processedComponents) {
                PatchInventory.Component patchComponent =
                    componentCheckResult.getComponent();
                Reference quickRef =
                    new QuickReference(patchComponent.getName(), patchComponent.getVersion());
                try {
                    Component component =
                        componentHelper.getComponentArchiveFromShipHome(metaDataDir, quickRef);

                    patchedComponents.put(quickRef, component);
                } catch(Exception e) {
                    _log.log(Level.WARNING, "Failed to load component: " + quickRef, e);
                }
            }
        }
        return patchedComponents;
    }

    //perform installation of a new component which was delivered via a patch
    private void performComponentInstallation(Set<Component> components)
    throws GdrException, DataHandlerException, IOException {
      // Installation targets every platform id and the locales built from the SELECTED_LANGUAGES
      // system property.
      Set<Integer> platforms =
          PlatformInfoHelper.getInstance().getPlatformIds("ALL_PLATFORMS");
      String selectedLocales = System.getProperty("SELECTED_LANGUAGES");
      if (selectedLocales != null && !selectedLocales.isEmpty()) {
        // The first and last characters are stripped before en is appended, so [fr,de] becomes
        // fr,de,en; an unset or empty property gives en alone.
        selectedLocales = selectedLocales.substring(1, selectedLocales.length() - 1);
        // Always add the default locale
        selectedLocales += "," + "en";
      } else {
        selectedLocales = "en";
      }
      Set<String> langsSet = new HashSet<String>();
      for(Locale locale : LocaleInfoHelper.getInstance().getLocaleSetFromStr(selectedLocales)) {
          langsSet.add(locale.toString());
      }

      Set<Integer> locales = LocaleInfoHelper.getInstance().getLocaleIds(langsSet).keySet();

      // The variable map starts empty and is shared by every installer built in this loop.
      HashMap<String, String> variableMap = new HashMap<String, String>();
      for(Component component : components) {
          // A component already installed at this name and version is not installed again; only
          // its registry entries receive the patch information.
          if(getPatchHandler().getHome().isComponentInstalled(component.getName(), component.getVersion())) {
              List<ComponentInfo> allComponentInfos =
                  new ArrayList<ComponentInfo>(getRegistryHelper().getComponentInfos(getPatchHandler().getLockedRegistry().getDistributions()));
              List<ComponentInfo> matchingInfos =
                  getMatchingInstalledRegistryInfos(allComponentInfos, component.getName(),
                                                    component.getVersion().replace(".", "\\."));

              applyPatchRegistryInfo(matchingInfos, component.getVersion(), component.getPatchLevel(),
                                     true);
          } else {
              // Otherwise the archive location is opened as a metadata home, and the component's
              // reference is found in _componentRefMap by that location. The component must
              // therefore have been loaded through the archive-path overload of
              // getPatchMetaDataComponent.
              MetaDataHome metaDataHome = new MetaDataHome(component.getArchiveLocationPath(),
                                                           false, true);

              Reference patchMetaDataRef = _componentRefMap.get(component.getArchiveLocationPath());
              Set<Reference> componentRefs = new HashSet<Reference>();
              componentRefs.add(patchMetaDataRef);

              Map<FeatureSet, Set<Component>> featureSetMap = new HashMap<FeatureSet, Set<Component>>();

              // The feature sets kept for the installer are those whose component set includes one
              // with this name and version.
              for(FeatureSet featureSet : _featureSetMap.keySet()) {
                  Set<Component> featureComponents = _featureSetMap.get(featureSet);
                  if(components != null && !components.isEmpty()) { // for each feature get the associated patch components
                      for(Component comp : featureComponents) {
                          if(comp.getName().equals(component.getName()) && comp.getVersion().equals(component.getVersion())) {
                              featureSetMap.put(featureSet, featureComponents);
                          }
                      }
                  }
              }

              Set<Distribution> distributions = new HashSet<Distribution>();

              // The install context is the set of installed distributions that list one of those
              // features by name and version. If none match, every installed distribution is used,
              // and the directory maps of the chosen distributions are merged into one.
              for(DistributionInfo distInfo : getPatchHandler().getLockedRegistry().getDistributions()) {
                   if (distInfo.getStatus().isInstalled()) {
                       for (FeatureInfo fInfo : distInfo.getFeatures()) {
                            for (FeatureSet fs : featureSetMap.keySet()) {
                                if (fInfo.getName().equals(fs.getName()) && fInfo.getVersion().equals(fs.getVersion())) {
                                    distributions.add(DistributionHelper.getInstance().getDistribution(getPatchHandler().getHome().getMetaDataHome(),
                                                                                                       distInfo.getName(),
                                                                                                       distInfo.getVersion()));
                                }
                            }
                       }
                   }
              }
              if (distributions.isEmpty()) {
                 for(DistributionInfo distInfo : getPatchHandler().getLockedRegistry().getDistributions()) {
                     if (distInfo.getStatus().isInstalled()) {
                         distributions.add(DistributionHelper.getInstance().getDistribution(getPatchHandler().getHome().getMetaDataHome(),
                                                                                            distInfo.getName(),
                                                                                            distInfo.getVersion()));
                     }
                 }
              }
              // get the merged directory map for the shiphome
              DirectoryMap directoryMap =
                   DistributionHelper.getInstance().mergeDirectoryMaps(distributions);

              try {

                // The installer receives the reference, the merged map, the platforms, the
                // locales, the full _componentMap and the selected features. It records the patch
                // UPI from the check results together with a copy of the handler's registry
                // session.
                PatchComponentArchiveInstallationSession installerSession =
                    new PatchComponentArchiveInstallationSession(metaDataHome, getPatchHandler().getHome(),
                                                                 componentRefs, directoryMap, platforms,
                                                                 locales, _componentMap,
                                                                 featureSetMap, distributions);
                Installer installer =
                  new PatchComponentArchiveInstaller(installerSession, variableMap,
                                                     getPatchHandler().getLockedRegistry(),
                                                      _patchCheckResults.getPatch().getPatchUpi(),
                                                      getPatchHandler().getRegistrySession().copy());

                //add a logging reporter to the reporter service to enable logging
                Reporting.addReporter(new LoggingReporter(_log.getLevel() == null ?
                                                          Level.ALL : _log.getLevel()));
                Reporting.stop(Reporting.getDefaultReporter());

                InstallActionFactory.getPatchInstallActionManager(installer).getInstallActionExecutor().execute();

              } catch (DependencyException de) {
                // Dependency, install-action and I/O failures are each rethrown as a GdrException
                // naming the reference set, so the first failing component ends the loop.
                String message = "Patch ComponentArchive Installation for component: " + componentRefs + " failed.";
                _log.throwing(getClass().getName(),"performComponentInstallation(Set<Component>)", de);
                throw new GdrException(message, de);
              } catch (InstallActionException ie) {
                String message = "Patch ComponentArchive Installation for component: " + componentRefs + " failed.";
               _log.throwing(getClass().getName(),"performComponentInstallation(Set<Component>)", ie);
               throw new GdrException(message, ie);
              } catch (IOException ioe) {
                 String message = "Patch ComponentArchive Installation for component: " + componentRefs + " failed.";
                 _log.throwing(getClass().getName(),"performComponentInstallation(Set<Component>)", ioe);
                 throw new GdrException(message, ioe);
              }
          }
      }
    }

    private void performComponentDeinstallation(Set<Component> components)
        throws GdrException, IOException, DataHandlerException {

        for(Component component : components) {
            // The reference is looked up by definition location, so the component must have come
            // from the definition-file overload of getPatchMetaDataComponent. After the deinstall,
            // registry infos are reloaded from the whole locked registry and matched by escaped
            // version before the deinstall session is recorded.
            Reference patchMetaDataRef = _componentRefMap.get(component.getCompDefLocationPath());
            deinstallComponent(patchMetaDataRef);
            List<ComponentInfo> allComponentInfos =
                new ArrayList<ComponentInfo>(getRegistryHelper().getAllComponentInfos(getPatchHandler().getLockedRegistry()));
            List<ComponentInfo> matchingInfos =
                getMatchingInstalledRegistryInfos(allComponentInfos, component.getName(),
                                                  component.getVersion().replace(".", "\\."));

            applyPatchDeinstallRegistryInfo(matchingInfos);
        }
    }

    private void deinstallComponent(Reference componentReference)
    throws GdrException {
        Set<Reference> componentRefs = new HashSet<Reference>();
        componentRefs.add(componentReference);

        try {
            // The components map and the selected features are read from the deinstaller before
            // startDeInstall. Files are removed only when startComponentDeInstall agrees, while
            // completeComponentDeInstall runs for every component and completeDeInstall closes the
            // run. I/O and data handler failures become a GdrException naming the reference.
            DeInstallationSession deInstallerSession = new DeInstallationSession(getPatchHandler().getHome().getHomePath());
            DeInstaller deinstaller =
                new PatchComponentArchiveDeInstaller(deInstallerSession, componentRefs,
                                                     getPatchHandler().getLockedRegistry(),
                                                     _patchCheckResults.getPatch().getPatchUpi(),
                                                     getPatchHandler().getRegistrySession().copy());

            Map<FeatureSet, Collection<Component>> componentMap = deinstaller.getComponentsMap();
            Set<FeatureSet> selectedFeatures = deinstaller.getSelectedFeatures();
            deinstaller.startDeInstall();

            for (FeatureSet feature : selectedFeatures) {
                // iterate over the component refs and for each of them do the following
                Collection<Component> featureComponents = componentMap.get(feature);
                for (Component componentToDeinstall : featureComponents) {
                    if(deinstaller.startComponentDeInstall(componentToDeinstall)) {
                        InstallActionHelper.deInstallComponent(componentToDeinstall,
                                                               deinstaller, getPatchHandler().getHome().getHomePath(), true);
                    }
                    deinstaller.completeComponentDeInstall(componentToDeinstall);
                }
            }

            deinstaller.completeDeInstall();

        } catch (IOException ioe) {
            throw new GdrException("Patch ComponentArchive DeInstallation for component: " +
                                   componentRefs + " failed.", ioe);
        } catch (DataHandlerException dhe) {
            throw new GdrException("Patch ComponentArchive DeInstallation for component: " +
                                   componentRefs + " failed.", dhe);
        }
    }

    private void applyPatchDeinstallRegistryInfo(List<ComponentInfo> matchingInfos) throws GdrException {
        for (ComponentInfo registryInfo : matchingInfos) {
            SessionInfo sessionInfo = null;
            List<SessionInfo> sessionInfos =
                getRegistryHelper().getSessionInfos(registryInfo, SessionAction.deinstall);

            // The session chosen is the last deinstall session whose version and trimmed patch
            // level match the info, with a blank level counting as null. For example, an info at
            // version 1.0 with a null level matches a session at 1.0 whose level is blank, but not
            // one at level 2.
            for(SessionInfo sinfo : sessionInfos) {
                String version = sinfo.getVersion();
                String patchLevel = sinfo.getPatchLevel();
                patchLevel = !StringUtil.isNullOrEmpty(patchLevel, true) ? patchLevel.trim() : null;
                if(version != null && version.equals(registryInfo.getVersion()) &&
                    Objects.equals(registryInfo.getPatchLevel(), patchLevel)) {
                    sessionInfo = sinfo;
                }
            }

            // A chosen session that already lists patch ids only gains this UPI. Otherwise a
            // missing session is created from the handler's session, with the info's version and
            // this patch as origin, and the info is marked not installed. The session is then set
            // to deinstall, tagged with the UPI and attached to every target, each marked not
            // installed.
            if (sessionInfo != null && !sessionInfo.getPatchIdsSet().isEmpty()) {
                sessionInfo.addPatchId(getPatch().getPatchUpi());
            } else {
                if (sessionInfo == null) {
                    sessionInfo = getPatchHandler().getRegistrySession().copy();
                    sessionInfo.setVersion(registryInfo.getVersion());
                    sessionInfo.setOriginatingPatchId(getPatch().getPatchUpi());
                    registryInfo.addSession(sessionInfo, false);
                    registryInfo.setStatus(Status.notinstalled);
                }

                sessionInfo.setAction(SessionAction.deinstall);
                sessionInfo.addPatchId(getPatch().getPatchUpi());
                List<TargetInfo> tinfos = registryInfo.getTargets();
                if (tinfos != null && !tinfos.isEmpty()) {
                    for (TargetInfo tinfo : tinfos) {
                        tinfo.setStatus(Status.notinstalled);
                        tinfo.addSession(sessionInfo);
                    }
                }
            }
        }
    }

    /**
     * Reverses an installation made by this patch. The component is deinstalled and the PatchInfo
     * with this patch id is dropped; if several match, the last one is dropped. Every target then
     * loses its session for the patch UPI and is marked not installed.
     */
    @Override
    protected void performInstallationRollback(ComponentInfo componentInfo)
        throws GdrException {
        deinstallComponent(new Reference(componentInfo.getName(), componentInfo.getVersion()));
        List<PatchInfo> patches = componentInfo.getPatches();

        PatchInfo patchToRemove = null;
        for (PatchInfo patchInfo : patches) {
            if (patchInfo.getPatchId().equals(getPatch().getPatchId())) {
                patchToRemove = patchInfo;
            }
        }

        if (patchToRemove != null) {
            patches.remove(patchToRemove);
        }
        componentInfo.setPatches(patches);

        for (TargetInfo target : componentInfo.getTargets()) {
            List<SessionInfo> targetSessionInfos = target.getSessions();
            SessionInfo targetSessionInfo =
                getRegistryHelper().getSessionInfoForPatch(targetSessionInfos,
                                                           getPatch().getPatchUpi(), true);
            targetSessionInfos.remove(targetSessionInfo);
            target.setSessions(targetSessionInfos);
            target.setStatus(Status.notinstalled);
        }
    }

    /**
     * Reverses a deinstallation. Each target loses its session for the patch UPI and is marked
     * installed again. The component's reference count is raised once for each installed registry
     * info matching its name and version. The definition loaded in install mode at the info's
     * patch level is then queued as modified for regeneration.
     */
    @Override
    protected void performDeinstallationRollback(ComponentInfo registryInfo)
        throws GdrException {
        for (TargetInfo target : registryInfo.getTargets()) {
            List<SessionInfo> targetSessionInfos = target.getSessions();
            SessionInfo targetSessionInfo =
                getRegistryHelper().getSessionInfoForPatch(targetSessionInfos,
                                                           getPatch().getPatchUpi(), true);
            targetSessionInfos.remove(targetSessionInfo);
            target.setSessions(targetSessionInfos);
            target.setStatus(Status.installed);
        }

        ReferenceCounter refCounter =
            ReferenceCounter.getReferenceCounter(getPatchHandler().getHome().getHomePath(),
                                                 ReferenceCounter.RefType.components,
                                                 registryInfo.getName(), registryInfo.getVersion());

        List<ComponentInfo> allRegistryInfos =
            getRegistryHelper().getAllComponentInfos(getPatchHandler().getLockedRegistry());
        List<ComponentInfo> matchingInstalledInfos =
            getMatchingInstalledRegistryInfos(allRegistryInfos, registryInfo.getName(),
                                              registryInfo.getVersion());

        if (!matchingInstalledInfos.isEmpty()) {
            for (ComponentInfo cinfo : matchingInstalledInfos) {
                refCounter.increment();
            }
        }

        // Released right after the increments, so the counter is held only while the matching
        // infos are counted.
        ReferenceCounter.releaseReferenceCounter(refCounter);

        try {
          MetaDataHome metadataHome = getPatchHandler().getHome().getMetaDataHome();
          ComponentReference compRef = new ComponentReference(registryInfo.getName(),
                                                              registryInfo.getVersion());
          compRef.setPatchLevel(registryInfo.getPatchLevel());
          Component comp = _componentHelper.getComponent(metadataHome, compRef,
                                                         Mode.INSTALL);

          Set<Component> modifiedComponents = new HashSet<Component>();
          modifiedComponents.add(comp);
          RegenerationHelper.getInstance().addModifiedComponents(modifiedComponents);
        } catch(IOException | DataHandlerException e) {
          throw new GdrException(e);
        }
    }

    /**
     * Files every cached patch component under each feature set, loaded by the feature handler,
     * that references it. A component that no loaded feature references is instead placed, for
     * each installed feature set containing it, under the first loaded feature with the same name.
     * The cast means the handler must be a PatchHandlerImpl.
     */
    @Override
    protected void analyzeUpgradePatches()
            throws GdrException, IOException, DataHandlerException {
        for(Map.Entry<Reference, Component> compEntry : _componentMap.entrySet()) {
            boolean parentFeatureFound = false;
            FeatureSetMetaDataPatchHandler featurePatchHandler =
                ((PatchHandlerImpl)getPatchHandler()).getFeatureSetMetaDataPatchHandler();
             for(FeatureSet feature : featurePatchHandler.getLoadedFeatureSets()) {
                 if(feature.getComponentReferences().contains(compEntry.getKey())) {
                     addComponentToFeatureSetMap(feature, compEntry.getValue());
                     parentFeatureFound = true;
                 }
             }
             if(!parentFeatureFound) {
                 Set<FeatureSet> installedFeatureSets =
                     getPatchHandler().getHome().getInstalledFeatureSets(new ComponentReference(compEntry.getKey().getName(),
                                                                                                compEntry.getKey().getVersion()));
                 for(FeatureSet installedFeature : installedFeatureSets) {
                     for(FeatureSet patchFeature : featurePatchHandler.getLoadedFeatureSets()) {
                         if(installedFeature.getName().equals(patchFeature.getName())) {
                             addComponentToFeatureSetMap(patchFeature, compEntry.getValue());
                             break;
                         }
                     }
                 }
             }
        }
    }

    /**
     * Creates the component set for a feature on first use, then adds the component to it.
     */
    private void addComponentToFeatureSetMap(FeatureSet feature, Component comp) {
        Set<Component> compSet = _featureSetMap.get(feature);
        if(compSet == null) {
            compSet = new HashSet<Component>();
            _featureSetMap.put(feature, compSet);
        }

        compSet.add(comp);
    }

    /**
     * Loads a component from a CARB archive path once and caches it in both maps; later calls with
     * the same path return the cached component. The reference comes from the file name, so a
     * malformed name throws before anything is cached.
     */
    protected Component getPatchMetaDataComponent(MetaDataHome metaDataHome, Path carbPath)
        throws GdrException, IOException, DataHandlerException {

        Reference compRef = _componentRefMap.get(carbPath);
        Component comp = null;

        if(compRef == null) {
            compRef = getReference(carbPath.getFileName().toString());

            comp = ComponentHelper.getInstance().getComponentArchiveFromPatch(metaDataHome,
                                                                              compRef, carbPath);
            _componentRefMap.put(carbPath, compRef);
            _componentMap.put(compRef, comp);
        } else {
            comp = _componentMap.get(compRef);
        }

        return comp;
    }

    /**
     * Uses the same caching as the archive overload, keyed by a definition file path, with the
     * reference taken from the loaded definition's name and version.
     */
    protected Component getPatchMetaDataComponent(Path compDef)
        throws IOException, DataHandlerException {

        Reference compRef = _componentRefMap.get(compDef);
        Component comp = null;

        if(compRef == null) {
            comp = ComponentHelper.getInstance().getRootWrapper(compDef);
            compRef = new QuickReference(comp.getName(), comp.getVersion());
            _componentRefMap.put(compDef, compRef);
            _componentMap.put(compRef, comp);
        } else {
            comp = _componentMap.get(compRef);
        }

        return comp;
    }

    /**
     * Returns the live map rather than a copy, so callers see, and can change, the handler's
     * feature grouping.
     */
    protected Map<FeatureSet, Set<Component>> getFeatureSetMap() {
        return _featureSetMap;
    }

    /**
     * Splits the file name on hyphens: the first part is the name, and the second part, cut one
     * character before carb, is the version. For example, comp-1.2.3.carb gives name comp and
     * version 1.2.3, and comp-1.2.3-extra also gives 1.2.3. A name with no hyphen throws a
     * GdrException.
     */
    private Reference getReference(String fileName) throws GdrException {
        String[] compNameParts = fileName.split("-");
        if (compNameParts.length >= 2) {
            String name = compNameParts[0];
            String version = compNameParts[1];
            int extensionIndex = version.indexOf("carb");
            if (extensionIndex > -1) {
                version = version.substring(0, extensionIndex - 1);
            }

            return new QuickReference(name, version);
        }
        throw new GdrException("CARB name " + fileName + " was not in the expected format.");
    }

    public void setOverwrittenFiles(Map<ComponentReference, Map<Path, Path>> overwrittenFilesMap) {
        _overwrittenFilesMap = overwrittenFilesMap;
    }

    /**
     * Copies each entry's value path onto its key path for every component. A null or empty map
     * does nothing, and the first failing copy stops the rest with an IOException.
     */
    public void restoreOverwrittenFiles() throws IOException {
        if (_overwrittenFilesMap != null && !_overwrittenFilesMap.isEmpty()) {
            for (Map<Path, Path> mapEntry : _overwrittenFilesMap.values()) {
                for (Map.Entry<Path, Path> fileEntry : mapEntry.entrySet()) {
                    NioCopy.copy(fileEntry.getValue(), fileEntry.getKey());
                }
            }
        }
    }
}
