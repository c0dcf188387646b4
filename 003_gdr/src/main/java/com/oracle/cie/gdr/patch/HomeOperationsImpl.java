/*
 * Adapts the patching framework's home-operations contract to one product home. For apply, it
 * sorts the patch's metadata files by path into component, feature-set and distribution changes.
 * It hands these to an internal patch handler, cached per patch id and home, and then works out
 * the target files and libraries each change affects. For rollback, it rebuilds component lists
 * from the home's registry. processPatches reuses the cached handler, or builds one and reloads
 * the metadata, for each patch and regenerates libraries once after the loop. Inventory changes
 * are staged by addPatchToInventory and removePatchFromInventory and written by saveInventory
 * under a locked registry; nested wrappers adapt PatchInfo and ComponentInfo to the framework's
 * Patch and component interfaces.
 */
package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.Version;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pch.BugList;
import com.oracle.cie.gdr.dao.pch.PatchDependencies;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchActions;
import oracle.glcm.opatch.common.api.PatchAutomation;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchChecksum;
import oracle.glcm.opatch.common.api.PatchDeployArtifact;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchMetadataWritingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.PatchType;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.common.api.SessionMode;
import oracle.glcm.opatch.common.api.SystemPatchBundle;
import oracle.glcm.opatch.common.api.alias.action.MaintenanceAliasActionHolder;
import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.HomeOperationsException;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.glcm.opatch.common.api.install.HomeOperationsShell;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchInfo;
import oracle.glcm.opatch.common.api.install.VersionInfo;
import oracle.glcm.opatch.common.impl.PatchFactoryImpl;

public class HomeOperationsImpl extends HomeOperationsShell {
	private final static Logger _log = Logger.getLogger(HomeOperationsImpl.class.getName());
    private final Home _home;
    private final HomeOperationsFactory _homeOperationsFactory = HomeOperationsFactory.getInstance();
    /**
     * Patches staged for addition, keyed by patch id, in staging order; null until the first add
     * and set back to null after a successful save.
     */
    private Map<String, PatchInfo> _addedPatchInfos;
    /**
     * Patches staged for removal, keyed by patch id; same life cycle as the added map, and a patch
     * id is never left in both maps by the staging methods.
     */
    private Map<String, PatchInfo> _removedPatchInfos;
	/**
	 * Handlers filled by getApplyInventoryComponents and looked up again in processPatches, so the
	 * metadata parsed during analysis is reused when the same patch id is applied; nothing in this
	 * class removes entries.
	 */
	private final Map<PatchHandlerKey, InternalPatchHandler> _patchHandlerCache = new HashMap<PatchHandlerKey, InternalPatchHandler>();

    /**
     * Any failure while loading the home, checked or unchecked, is rethrown as
     * HomeOperationsException naming the directory.
     */
    public HomeOperationsImpl(final Path homeDir) throws HomeOperationsException {
		try {
			_home = Home.getHome(homeDir);
		} catch (Exception e) {
			throw new HomeOperationsException("Failed to load home: " + homeDir, e);
		}
    } 

    /**
     * Reflection over getDeclaredMethods sees only methods declared on the runtime class itself,
     * so a method inherited from HomeOperationsShell and not overridden reports false; only the
     * name is compared, so any overload counts.
     */
    public boolean isMethodImplemented(String methodName) {
        Class<?> clazz = this.getClass();
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    public String getHomeDir() {
        return getHome().getHomePath().toString();
    }

    protected Home getHome() {
        return _home;
    }

    /**
     * Each installed component whose name matches a patch component comes back once as a PATCH
     * inventory entry, even when several patch components match it.
     */
    public Set<ComponentInfo> getPatchComponentsInOHForApply(Set<ComponentInfo> patchComponents)
        throws HomeOperationsException {
        return new HashSet<ComponentInfo>(calculateInventoryComponentInfos(patchComponents).values());
    }

    /**
     * Builds the inventory changes an apply of one patch will cause: PATCH entries for installed
     * components, one entry for the metadata component, and ADD or REMOVE entries for components
     * that the metadata installs or deinstalls, each with its affected files. It also registers
     * modified feature sets and components with RegenerationHelper and records generated libraries
     * on the metadata component.
     */
    public Set<InventoryComponentInfo> getApplyInventoryComponents(String uniquePatchID, Set<PatchComponentInfo> patchComponents)
    throws HomeOperationsException {
    	  _log.entering(this.getClass().getName(), "getApplyInventoryComponents");
        Map<ComponentReference, InventoryComponentInfo> inventoryCompsMap =
            calculateInventoryComponentInfos(new HashSet<ComponentInfo>(patchComponents));
        Set<InventoryComponentInfo> inventoryComps = new HashSet<InventoryComponentInfo>(inventoryCompsMap.values());

        List<Path> affectedFiles = new ArrayList<Path>();
        InventoryComponentInfo metadataComponent = null;
        Set<Distribution> distributionsToUpgrade = new HashSet<Distribution>();
        Set<FeatureSet> featureSetsToAdd = new HashSet<FeatureSet>();
        Set<FeatureSet> featureSetsToRemove = new HashSet<FeatureSet>();
        Set<FeatureSet> featureSetsToUpgrade = new HashSet<FeatureSet>();
        Map<InventoryComponentInfo, Component> componentsToAdd = new HashMap<InventoryComponentInfo, Component>();
        Map<InventoryComponentInfo, Component> componentsToRemove = new HashMap<InventoryComponentInfo, Component>();

        try {
        	// The key is compared by value, so the second key built for the put equals this one;
        	// on a miss a fresh handler is created and cached for later processPatches calls with
        	// the same id.
        	InternalPatchHandler patchHandler = _patchHandlerCache.get(new PatchHandlerKey(uniquePatchID, getHome()));
        	if (patchHandler == null) {
        		patchHandler = PatchHandlerFactory.getInternalPatchHandler(getHome());
        		_patchHandlerCache.put(new PatchHandlerKey(uniquePatchID, getHome()), patchHandler);
        	}

            for (PatchComponentInfo patchComponent : patchComponents) {
                // The metadata component carries the patch's inventory description files rather
                // than home files, so its paths are classified by pattern instead of being treated
                // as changed home files.
                if ("oracle.nextgen.metadata".equals(patchComponent.getName())) {
                    metadataComponent = _homeOperationsFactory.getInventoryComponentInfo(patchComponent.getName(),
                        patchComponent.getVersion(), patchComponent.getPatchLevel(),
                        InventoryComponentInfo.Action.PATCH);

                    for (Map.Entry<Path, Path> affectedFile : patchComponent.getPatchFilePaths().entrySet()) {
               		// The paths are normalized to '/' separators because the matching patterns
               		// below are written with '/'.
               		String absolutePath = FileUtils.formatPath(affectedFile.getValue().toAbsolutePath().toString(), "/");
                        // Every metadata file is recorded as ADDED on the metadata component,
                        // whether or not one of the patterns below matches it.
                        metadataComponent.addAffectedFile(FileState.ADDED, affectedFile.getValue());
                   	// Checks run in this order and the first match wins; for example
                   	// .../inventory/Components/comp/12.2.1.4.0/install/<id>/a.carb is a component
                   	// install, and a file that matches no pattern is only recorded as ADDED.
                   	if (matchesComponentInstall(uniquePatchID, absolutePath)) {
                    			InventoryComponentInfo compInfo = processInventoryComponentInfoForInstall(affectedFile.getValue(), componentsToAdd, patchHandler);
                            inventoryComps.add(compInfo);
                    	} else if (matchesComponentDeinstall(uniquePatchID, absolutePath)) {
                			InventoryComponentInfo compInfo = processInventoryComponentInfoForDeinstall(affectedFile.getValue(), componentsToRemove, patchHandler);
                    		inventoryComps.add(compInfo);
                    	} else if (matchesFeatureSetInstall(uniquePatchID, absolutePath)) {
	                        // Parsing through the handler's feature-set sub-handler also leaves
	                        // the feature set in that handler for the analysis below.
	                        FeatureSet featureSet = patchHandler.getFeatureSetMetaDataPatchHandler().getPatchMetaDataFeatureSet(affectedFile.getValue());
	                        featureSetsToAdd.add(featureSet);
                    	}  else if (matchesFeatureSetDeinstall(uniquePatchID, absolutePath)) {
	                        FeatureSet featureSet = patchHandler.getFeatureSetMetaDataPatchHandler().getPatchMetaDataFeatureSet(affectedFile.getValue());
	                        featureSetsToRemove.add(featureSet);
                    	} else if (matchesFeatureSetUpgrade(uniquePatchID, absolutePath)) {
	                        FeatureSet featureSet = patchHandler.getFeatureSetMetaDataPatchHandler().getPatchMetaDataFeatureSet(affectedFile.getValue());
	                        featureSetsToUpgrade.add(featureSet);
                    	} else if (matchesDistributionUpgrade(uniquePatchID, absolutePath)) {
                            Distribution dist = patchHandler.getDistributionMetaDataPatchHandler().getPatchMetaDataDistribution(affectedFile.getValue());
                            distributionsToUpgrade.add(dist);
                    	}
                    }
                    inventoryComps.add(metadataComponent);
                } else {
                    // The keys of the patch file map are the home-side paths; they are made
                    // relative to the home, e.g. /oh/lib/a.jar under home /oh becomes lib/a.jar.
                    // Path.relativize throws IllegalArgumentException if only one of the two paths
                    // is absolute.
                    for (Path affectedFile : patchComponent.getPatchFilePaths().keySet()) {
                        Path affectedPath = Paths.get(getHome().getHomePath().relativize(affectedFile).toString());
                        affectedFiles.add(affectedPath);
                    }
                }
            }

            // All collected changes go to the handler in one call, and metadataComponent is null
            // when the patch has no metadata component. Component files are resolved only after
            // this call, and processComponentFiles then skips any component whose check result
            // does not mark it for processing.
            patchHandler.analyzePatch(distributionsToUpgrade, featureSetsToAdd, featureSetsToRemove, featureSetsToUpgrade, componentsToAdd, componentsToRemove, metadataComponent);

            //Process installed component files.
            if (!componentsToAdd.isEmpty()) {
                processComponentFiles(patchHandler, componentsToAdd, Mode.INSTALL);
            }

            //Process deinstalled component files.
            if (!componentsToRemove.isEmpty()) {
                processComponentFiles(patchHandler, componentsToRemove, Mode.DEINSTALL);
            }

            // Added and removed feature sets and components are registered with the shared
            // RegenerationHelper; upgraded feature sets are passed only to the library query
            // below.
            if (!featureSetsToAdd.isEmpty()) {
                RegenerationHelper.getInstance().addModifiedFeatureSets(featureSetsToAdd);
            }
            if (!featureSetsToRemove.isEmpty()) {
                RegenerationHelper.getInstance().addModifiedFeatureSets(featureSetsToRemove);
            }
            if (!componentsToAdd.isEmpty()) {
                RegenerationHelper.getInstance().addModifiedComponents(new HashSet(componentsToAdd.values()));
            }
            if (!componentsToRemove.isEmpty()) {
                RegenerationHelper.getInstance().addModifiedComponents(new HashSet(componentsToRemove.values()));
            }

            queryLibraryRegeneration(affectedFiles, featureSetsToAdd, featureSetsToUpgrade, featureSetsToRemove, patchHandler);
        } catch (IOException | DataHandlerException | GdrException e) {
        	_log.log(Level.SEVERE, "A failure occurred while analyzing patch: " + uniquePatchID, e);
            throw new HomeOperationsException("A failure occurred while analyzing patch: " + uniquePatchID, e);
        }

        // Each library in the helper's map is recorded as GENERATED and each of its source files
        // as REFERENCED on the metadata component; without a metadata component these are not
        // recorded.
        Map<Path, Set<Path>> librarySourceMap = RegenerationHelper.getInstance().getSourceFilesToRegenerate();
        if ((metadataComponent != null) && (!librarySourceMap.isEmpty())) {
            for (Map.Entry<Path, Set<Path>> affectedSet : librarySourceMap.entrySet()) {
                metadataComponent.addAffectedFile(FileState.GENERATED, affectedSet.getKey());
                for (Path affectedSource : affectedSet.getValue()) {
                    metadataComponent.addAffectedFile(FileState.REFERENCED, affectedSource);
                }
            }
        }
        
        _log.exiting(this.getClass().getName(), "getApplyInventoryComponents");
        return new HashSet<InventoryComponentInfo>(inventoryComps);
    }

    /**
     * Matches a component archive to install: the version directory must be exactly five
     * dot-separated numbers, such as 12.2.1.4.0, followed by install/<patch id>/ and a name ending
     * in .carb.
     */
    private boolean matchesComponentInstall(String uniquePatchID, String absolutePath) {
    		return absolutePath.matches(".*/inventory/Components/.*/\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+/install/" + uniquePatchID + "/.*\\." + "carb");
	}

    /**
     * Matches a component to remove: the file must be named exactly compDef.xml under
     * deinstall/<patch id>/ of a five-part version directory.
     */
    private boolean matchesComponentDeinstall(String uniquePatchID, String absolutePath) {
		return absolutePath.matches(".*/inventory/Components/.*/\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+/deinstall/" + uniquePatchID + "/" + "compDef.xml");
}

    /**
     * Feature-set definitions to add are any .xml file under inventory/featuresets/install/<patch
     * id>/.
     */
    private boolean matchesFeatureSetInstall(String uniquePatchID, String absolutePath) {
		return absolutePath.matches(".*/inventory/featuresets/install/" + uniquePatchID + "/.*\\." + "xml");
	}

    /**
     * Feature-set definitions to remove are any .xml file under
     * inventory/featuresets/deinstall/<patch id>/.
     */
    private boolean matchesFeatureSetDeinstall(String uniquePatchID, String absolutePath) {
		return absolutePath.matches(".*/inventory/featuresets/deinstall/" + uniquePatchID + "/.*\\." + "xml");
	}

    /**
     * The upgrade directory is named upgrades, plural, for both feature sets and distributions.
     */
    private boolean matchesFeatureSetUpgrade(String uniquePatchID, String absolutePath) {
		return absolutePath.matches(".*/inventory/featuresets/upgrades/" + uniquePatchID + "/.*\\." + "xml");
	}

    /**
     * Distribution upgrades are any .xml file under inventory/distributions/upgrades/<patch id>/.
     */
    private boolean matchesDistributionUpgrade(String uniquePatchID, String absolutePath) {
		return absolutePath.matches(".*/inventory/distributions/upgrades/" + uniquePatchID + "/.*\\." + "xml");
	}

	/**
	 * Maps each installed component whose reference matches a patch component's name to a PATCH
	 * inventory entry. A reference matched by several patch components keeps only the entry and
	 * modified files of the first one seen, and a null or empty input gives an empty map.
	 */
	private Map<ComponentReference, InventoryComponentInfo> calculateInventoryComponentInfos(Set<ComponentInfo> patchComponents) {
        Home home = getHome();
        Map<ComponentReference, InventoryComponentInfo> homeComponentInfos = new HashMap<ComponentReference, InventoryComponentInfo>();

        if ((patchComponents != null) && !patchComponents.isEmpty()) {
            Set<ComponentReference> installedComponents = home.getInstalledComponents();
            for (ComponentInfo patchCompInfo : patchComponents) {
                List<ComponentReference> matchingInstalledComponents =
                    FeatureSetHelper.getInstance(home.getClassLoader()).getMatchingComponentRefs(patchCompInfo.getName(),
                        installedComponents);
                for (ComponentReference componentReference : matchingInstalledComponents) {
                    if (!homeComponentInfos.containsKey(componentReference)) {
                        InventoryComponentInfo compInfo =
                            _homeOperationsFactory.getInventoryComponentInfo(componentReference.getName(),
                                componentReference.getVersion(), componentReference.getPatchLevel(),
                                InventoryComponentInfo.Action.PATCH);
                        // Only PatchComponentInfo carries files; their home-side values are
                        // recorded as MODIFIED, while plain ComponentInfo inputs give entries with
                        // no affected files.
                        if (patchCompInfo instanceof PatchComponentInfo) {
                            for (Path affectedFile : ((PatchComponentInfo) patchCompInfo).getPatchFilePaths().values()) {
                                compInfo.addAffectedFile(FileState.MODIFIED, affectedFile);
                            }
                        }
                        homeComponentInfos.put(componentReference, compInfo);
                    }
                }
            }
        }

        return homeComponentInfos;
    }

    /**
     * Prepares the library generator: every relative affected file starts with an empty source
     * set, and each added feature set is registered under every distribution whose feature sets
     * contain it, so a feature set in two distributions is added twice.
     */
    private void queryLibraryRegeneration(List<Path> affectedFiles, Set<FeatureSet> featureSetsToAdd,
        Set<FeatureSet> featureSetsToUpgrade, Set<FeatureSet> featureSetsToRemove, InternalPatchHandler patchHandler)
        throws LibraryException {

        Map<Distribution, Set<FeatureSet>> featureSetsDistMap =
            patchHandler.getFeatureSetMetaDataPatchHandler().getDistributionMap();

        Map<Path, Set<String>> affectedFilesMap = new LinkedHashMap<Path, Set<String>>();
        for (Path affectedFile : affectedFiles) {
            affectedFilesMap.put(affectedFile, new LinkedHashSet<String>());
        }

        LibraryGeneratorImpl libraryGenerator = new LibraryGeneratorImpl(getHome().getHomePath());
        for (FeatureSet feature : featureSetsToAdd) {
            for (Map.Entry<Distribution, Set<FeatureSet>> entry : featureSetsDistMap.entrySet()) {
                if (entry.getValue().contains(feature)) {
                    libraryGenerator.addFeatureSetToAdd(entry.getKey(), feature);
                }
            }
        }

        libraryGenerator.queryLibraryPaths(affectedFilesMap);
    }

    /**
     * Parses a component archive from the patch metadata into an ADD entry. The inventory
     * directory is found by dropping the last six path segments: for
     * /oh/inventory/Components/comp/12.2.1.4.0/install/<id>/a.carb, these are Components, comp,
     * the version, install, the id and the file, which leaves /oh/inventory.
     */
    private InventoryComponentInfo processInventoryComponentInfoForInstall(Path carbPath,
        Map<InventoryComponentInfo, Component> componentsToAdd, InternalPatchHandler patchHandler)
        throws GdrException, HomeOperationsException, IOException, DataHandlerException {

        Path inventoryPath = carbPath.getRoot().resolve(carbPath.subpath(0, carbPath.getNameCount() - 6));
        if (Files.exists(inventoryPath)) {
            MetaDataHome metaDataHome = new MetaDataHome(inventoryPath, false, false, true);
            Component comp = patchHandler.getComponentMetaDataPatchHandler().getPatchMetaDataComponent(metaDataHome, carbPath);
            InventoryComponentInfo invCompInfo =
                _homeOperationsFactory.getInventoryComponentInfo(comp.getName(), comp.getVersion(), comp.getPatchLevel(),
                    InventoryComponentInfo.Action.ADD);

            // A null map comes from loadMetaData, where only the side effect of parsing into the
            // handler is needed.
            if (componentsToAdd != null) {
                componentsToAdd.put(invCompInfo, comp);
            }

            return invCompInfo;
        } else {
            // A missing inventory directory is logged with the path pair and thrown, which aborts
            // the whole analysis.
            HomeOperationsException e =
                new HomeOperationsException("Path inventory " + inventoryPath + " does not exist for CARB " + carbPath);
        	_log.log(Level.SEVERE, "Path inventory " + inventoryPath + " does not exist for CARB " + carbPath, e);
            throw e;
        }
    }


    /**
     * Unlike the install case, the compDef.xml file is parsed on its own, without an inventory
     * home, and gives a REMOVE entry; a null map again means parsing only.
     */
    private InventoryComponentInfo processInventoryComponentInfoForDeinstall(Path compDef,
            Map<InventoryComponentInfo, Component> componentsToRemove, InternalPatchHandler patchHandler)
            throws GdrException, HomeOperationsException, IOException, DataHandlerException {

            Component comp = patchHandler.getComponentMetaDataPatchHandler().getPatchMetaDataComponent(compDef);
            InventoryComponentInfo invCompInfo =
                _homeOperationsFactory.getInventoryComponentInfo(comp.getName(), comp.getVersion(), comp.getPatchLevel(),
                    InventoryComponentInfo.Action.REMOVE);
     
            if (componentsToRemove != null) {
                componentsToRemove.put(invCompInfo, comp);
            }

            return invCompInfo;

    }
    
    /**
     * Records the home files each added or removed component writes or deletes. The route runs
     * from the component to every feature set that contains it in the handler's map, and from
     * there to every distribution that contains that feature set. Targets are resolved with that
     * distribution's directory map, so a component shared by several distributions is resolved
     * once for each of them.
     */
    private void processComponentFiles(InternalPatchHandler patchHandler, Map<InventoryComponentInfo, Component> components,
            Mode mode) throws GdrException {

            //Local ServiceHolder used to resolve the component targets
            Set<Integer> platIds = PlatformInfoHelper.getInstance().getPlatformIds();
            // Only the platform ids are supplied to this holder, which is used just to resolve
            // component targets.
            ServiceHolder serviceHolder = new ServiceHolder(platIds, null, null);

            for (Map.Entry<InventoryComponentInfo, Component> compEntry : components.entrySet()) {
                // Components whose check result does not mark them for processing get no file
                // entries.
                if (compEntry.getKey().getComponentCheckResult().getResult().isProcessComponent()) {
                    //Find all FeatureSets using the component
                    Set<FeatureSet> parentFeatureSets = new HashSet<FeatureSet>();
                    for (Map.Entry<FeatureSet, Set<Component>> featureEntry : patchHandler.getComponentMetaDataPatchHandler().getFeatureSetMap().entrySet()) {
                        if (featureEntry.getValue().contains(compEntry.getValue())) {
                            parentFeatureSets.add(featureEntry.getKey());
                        }
                    }

                    //Find distribution for each FeatureSet
                    for (FeatureSet feature : parentFeatureSets) {
                        for (Map.Entry<Distribution, Set<FeatureSet>> distEntry : patchHandler.getFeatureSetMetaDataPatchHandler().getDistributionMap().entrySet()) {
                            if (distEntry.getValue().contains(feature)) {
                                Component comp = compEntry.getValue();
                                //Resolve the targets of the component
                                Collection<ComponentTarget> targets = FeatureSetHelper.getInstance().getComponentTargets(mode, comp, distEntry.getKey().getDirectoryMap(), serviceHolder);

                                for (ComponentTarget compTarget : targets) {
                                    //Record each target file as an affected file of the component
                                    for (FileTarget fileTarget : compTarget.getFileTargets()) {
                                        // Only file targets are recorded, and each destination is
                                        // resolved against the home directory.
                                        if (fileTarget.isFile()) {
                                        	Path affectedFile = getHome().getHomePath().resolve(fileTarget.getDest());
											// On install, a destination that already exists is
											// MODIFIED, and one that does not exist yet is ADDED.
											if (mode.isInstallMode()) {
												if (Files.exists(affectedFile)) {
													compEntry.getKey().addAffectedFile(FileState.MODIFIED, affectedFile);
												} else {
													compEntry.getKey().addAffectedFile(FileState.ADDED, affectedFile);                                     
												}
											} else if (mode.isDeInstallMode()) {
													// On deinstall, only destinations that currently
													// exist are recorded as DELETED; missing ones are
													// ignored.
													if (Files.exists(affectedFile)) {
														compEntry.getKey().addAffectedFile(FileState.DELETED, affectedFile);                                     
													}
											}
									  	}
							    		
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * For each distinct patch id, lists the registry components recorded against it, with counts.
     * Upgrade sessions keep the patch level in the reference and count repeats, so two upgrade
     * entries for the same name, version and level give a count of 2. Any other action uses a
     * reference without a patch level set and resets the count to 1. A null or empty id list gives
     * an empty map.
     */
    public Map<String, List<ComponentInfo>>  getPatchComponentsInOHForRollback(List<String> uniquePatchIds)
        throws HomeOperationsException {
    	  _log.entering(this.getClass().getName(), "getPatchComponentsInOHForRollback");

        Home home = getHome();
        Map<String, List<ComponentInfo>>  homeComponentInfos = new HashMap<String, List<ComponentInfo> >();
        if ((uniquePatchIds != null) && !uniquePatchIds.isEmpty()) {
            // Duplicate ids are removed first, so each id is looked up and keyed once.
            for (String upi : new HashSet<String>(uniquePatchIds)) {
                Map<ComponentReference, Integer> referenceCountMap = new HashMap<ComponentReference, Integer>();
                Map<com.oracle.cie.gdr.dao.rgy.ComponentInfo, SessionInfo> componentInfosForPatch =
                    home.getRegistryHelper().getComponentInfosSessionMapForPatch(home.getRegistry(), upi);
                for (Map.Entry<com.oracle.cie.gdr.dao.rgy.ComponentInfo, SessionInfo> entry : componentInfosForPatch.entrySet()) {
                    com.oracle.cie.gdr.dao.rgy.ComponentInfo componentInfo = entry.getKey();
                    ComponentReference reference =
                        new ComponentReference(componentInfo.getName(), componentInfo.getVersion());

                    if (entry.getValue().getAction() == SessionAction.upgrade) {
                        reference.setPatchLevel(componentInfo.getPatchLevel());
                        Integer refCount = referenceCountMap.get(reference);
                        refCount = (refCount == null) ? 1 : refCount + 1;
                        referenceCountMap.put(reference, refCount);
                    } else {
                        referenceCountMap.put(reference, 1);
                    }
                }

                List<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();
                for (Map.Entry<ComponentReference, Integer> entry : referenceCountMap.entrySet()) {
                    ComponentReference componentReference = entry.getKey();
                    componentInfos.add(_homeOperationsFactory.getComponentInfo(componentReference.getName(),
                            componentReference.getVersion(), componentReference.getPatchLevel(), entry.getValue()));
                }

                homeComponentInfos.put(upi, componentInfos);
            }
        }
        _log.exiting(this.getClass().getName(), "getPatchComponentsInOHForRollback");
        return homeComponentInfos;
    }

    /**
     * Builds rollback entries for each distinct patch id from every registry session of that
     * patch. Each reference includes the patch level, and its count is the number of sessions seen
     * for it. Its action comes from the last session read for it, in map iteration order, and is
     * translated from the session action. Every entry is marked PROCESS_COMPONENT so that it is
     * processed without further checks.
     */
    public Map<String, List<InventoryComponentInfo>> getRollbackInventoryComponents(List<String> uniquePatchIds)
    	throws HomeOperationsException {
    	_log.entering(this.getClass().getName(), "getRollbackInventoryComponents");

        Home home = getHome();
        Map<String, List<InventoryComponentInfo>> inventoryComponentInfos = new HashMap<String, List<InventoryComponentInfo>>();

        if (uniquePatchIds != null && !uniquePatchIds.isEmpty()) {
            for (String upi : new HashSet<String>(uniquePatchIds)) {
                Map<ComponentReference, Integer> referenceCountMap = new HashMap<ComponentReference, Integer>();
                Map<ComponentReference, SessionAction> actionMap = new HashMap<ComponentReference, SessionAction>();
                Map<com.oracle.cie.gdr.dao.rgy.ComponentInfo, SessionInfo> componentInfosForPatch =
                	home.getRegistryHelper().getAllComponentInfosSessionMapForPatch(home.getRegistry(), upi);

                for (Map.Entry<com.oracle.cie.gdr.dao.rgy.ComponentInfo, SessionInfo> entry : componentInfosForPatch.entrySet()) {
					com.oracle.cie.gdr.dao.rgy.ComponentInfo componentInfo = entry.getKey();
					ComponentReference reference = new ComponentReference(componentInfo.getName(), componentInfo.getVersion());
                    reference.setPatchLevel(componentInfo.getPatchLevel());
                   	Integer refCount = referenceCountMap.get(reference);
					refCount = (refCount == null) ? 1 : refCount + 1;
					referenceCountMap.put(reference, refCount);
                    actionMap.put(reference, entry.getValue().getAction());
                }

                List<InventoryComponentInfo> componentInfos = new ArrayList<InventoryComponentInfo>();

                for (Map.Entry<ComponentReference, Integer> entry : referenceCountMap.entrySet()) {
                    ComponentReference componentReference = entry.getKey();
                    SessionAction sessionAction = actionMap.get(entry.getKey());

                    // A session action outside upgrade, patch, install and deinstall, or a null
                    // action, fails the whole call with the patch id and component in the message.
                    if (sessionAction != null) {
                    	InventoryComponentInfo.Action action;
                    	if (sessionAction == SessionAction.upgrade || sessionAction == SessionAction.patch) {
                    		action = InventoryComponentInfo.Action.PATCH;
                    	} else if (sessionAction == SessionAction.install) {
                    		action = InventoryComponentInfo.Action.ADD;
                    	} else if (sessionAction == SessionAction.deinstall) {
                    		action = InventoryComponentInfo.Action.REMOVE;
                    	} else {
							_log.severe("A failure occurred while rolling back patch: " + upi + ". Session action " + sessionAction + " for component " + componentReference + " is not recognized.");
							throw new HomeOperationsException("A failure occurred while rolling back patch: " + upi + ". Session action " + sessionAction + " for component " + componentReference + " is not recognized.");
                    	}
                    	
					InventoryComponentInfo inventoryCompInfo = _homeOperationsFactory.getInventoryComponentInfo(componentReference.getName(), componentReference.getVersion(), componentReference.getPatchLevel(),
								action, entry.getValue());
						ComponentCheckResult result = PatchFactoryImpl.instance().createComponentCheckResult(new ComponentWrapper(inventoryCompInfo));
						result.setResult(Result.PROCESS_COMPONENT);
						inventoryCompInfo.setComponentCheckResult(result);
						componentInfos.add(inventoryCompInfo);
					
                    } else {
						_log.severe("A failure occurred while rolling back patch: " + upi + ". Session action for component " + componentReference + " was null");
						throw new HomeOperationsException("A failure occurred while rolling back patch: " + upi + ". Session action for component " + componentReference + " was null");
                   }
                }
                
                //UPI not found in the registry: look up its patch-id among the patches in the home.
                if (componentInfosForPatch.isEmpty()) {
                	_log.info("UPI " + upi + " not found in the registry, searching for patch-id");
                	try {
                		List<Patch> patches = oracle.glcm.opatch.common.helpers.PatchHelper.getPatchesInOH(_home.toString());
                		String patchId = null;
                		if (patches != null && !patches.isEmpty()) {
                			for (Patch patch : patches) {
                				if (patch.getPatchUpi().equals(upi)) {
                					patchId = patch.getPatchId();
                					_log.info("Patch-id " + patchId + " found for UPI " + upi);
                					break;
                				}
                			}
                		}
                		if (!StringUtil.isNullOrEmpty(patchId, true)) {
                			final List<com.oracle.cie.gdr.dao.rgy.ComponentInfo> compInfos = home.getRegistryHelper().getComponentInfosForPatchId(_home.getRegistry(), patchId);
                			if (compInfos != null && !compInfos.isEmpty()) {
                				for (com.oracle.cie.gdr.dao.rgy.ComponentInfo compInfo : compInfos) {
                					InventoryComponentInfo inventoryCompInfo = _homeOperationsFactory.getInventoryComponentInfo(compInfo.getName(), compInfo.getVersion(), 
                							compInfo.getPatchLevel(), InventoryComponentInfo.Action.PATCH, 1);
                					ComponentCheckResult result = PatchFactoryImpl.instance().createComponentCheckResult(new ComponentWrapper(inventoryCompInfo));
                					result.setResult(Result.PROCESS_COMPONENT);
                					inventoryCompInfo.setComponentCheckResult(result);
                					componentInfos.add(inventoryCompInfo);
                				}
                			}
                		}
                	} catch (PatchNotFoundException | InvalidPatchMetadataException | PatchMetadataLoadingException  e) {
                		// Failures reading the patches in the home are wrapped, but this error is
                		// not logged here, unlike the other failures in this method.
                		throw new HomeOperationsException("A failure occured while loading patches from Oracle Home: " + _home, e);
                	}
                }

                inventoryComponentInfos.put(upi, componentInfos);
            }
        }
        _log.exiting(this.getClass().getName(), "getRollbackInventoryComponents");
        return inventoryComponentInfos;
    }

    /**
     * Wraps the single patch in a list so that it follows the same path, including library
     * regeneration, as processPatches.
     */
    public void processPatch(PatchInfo patchInfo) throws HomeOperationsException {
    	  _log.entering(this.getClass().getName(), "processPatch");
        List<PatchInfo> patchInfos = new ArrayList<PatchInfo>();
        patchInfos.add(patchInfo);
        processPatches(patchInfos);
        _log.exiting(this.getClass().getName(), "processPatch");
    }

    /**
     * Applies or rolls back each patch in order through its internal handler, then regenerates
     * libraries once from the affected paths of all the patches together.
     */
    public void processPatches(List<PatchInfo> patchInfos) throws HomeOperationsException {
    	  _log.entering(this.getClass().getName(), "processPatches");
        Set<Path> affectedLibraryPaths = new HashSet<Path>();
        for (PatchInfo patchInfo : patchInfos) {
            try {
            	// A cached handler from getApplyInventoryComponents already holds the parsed
            	// metadata. A new handler has none, so it is reloaded from the ADDED files of the
            	// metadata inventory component, and only the first such component is used.
            	InternalPatchHandler patchHandler = _patchHandlerCache.get(new PatchHandlerKey(patchInfo.getPatchUpi(), getHome()));
            	if (patchHandler == null) {
            		patchHandler = PatchHandlerFactory.getInternalPatchHandler(getHome());
	            	if (patchInfo.getInventoryComponents() != null) {
			            for (InventoryComponentInfo componentInfo : patchInfo.getInventoryComponents()) {
			                if ("oracle.nextgen.metadata".equals(componentInfo.getName())) {
			                    loadMetaData(patchInfo.getPatchUpi(), componentInfo.getAffectedFilePaths().get(FileState.ADDED), patchHandler);
			                    break;
			                 }
			            }
	            	}
            	}

                Patch patch = new PatchInfoWrapper(patchInfo);

                // Fresh check results are built for the wrapped patch and then overwritten with
                // the result and details already stored in the PatchInfo for each component.
                PatchCheckResults results = BasePatchFactory.instance().getPatchCheckResults(patch);
                Map<ComponentInfo, ComponentCheckResult> patchComponents = patchInfo.getPatchComponents();
                for (Map.Entry<ComponentInfo, ComponentCheckResult> entry : patchComponents.entrySet()) {
                    results.setResult(new ComponentWrapper(entry.getKey()), entry.getValue().getResult(),									entry.getValue().getDetails());
                }

                // Null path lists are skipped; the others are passed to the handler and also
                // gathered across all patches for the regeneration step.
                Map<FileState, List<Path>> affectedFilePaths = new HashMap<FileState, List<Path>>();
                Map<FileState, List<Path>> affectedFiles = patchInfo.getAffectedPaths();
                if (affectedFiles != null) {
                    for (Map.Entry<FileState, List<Path>> entry : affectedFiles.entrySet()) {
                        List<Path> paths = entry.getValue();
                        if (paths != null) {
                            affectedFilePaths.put(entry.getKey(), paths);
                            affectedLibraryPaths.addAll(paths);
                        }
                    }
                }

                Map<ComponentReference, Map<Path, Path>> overwrittenFiles = new HashMap<ComponentReference, Map<Path, Path>>();
                // On rollback, the modified files of each component the patch had added are paired
                // with their backup copies, keyed by a reference that includes the patch level.
                // Files without a backup are logged and left out, and components with no modified
                // files or no backups get no entry.
                if (patchInfo.isRollBack()) {
                    List<InventoryComponentInfo> inventoryComps = patchInfo.getInventoryComponents();
                    if ((inventoryComps != null) && !inventoryComps.isEmpty()) {
                        for (InventoryComponentInfo comp : inventoryComps) {
                            if (comp.getAction().isAdd()) {
                                List<Path> modifiedFiles = comp.getAffectedFilePaths().get(FileState.MODIFIED);
                                Map<Path, Path> backupFiles = comp.getBackupFilePaths();
                                Map<Path, Path> modifiedFilesMap = new HashMap<Path, Path>();
                                if ((modifiedFiles != null) && !modifiedFiles.isEmpty() &&
                                        (backupFiles != null) && !backupFiles.isEmpty()) {
                                    ComponentReference compRef = new ComponentReference(comp.getName(), comp.getVersion());
                                    compRef.setPatchLevel(comp.getPatchLevel());
                                    for (Path modifiedFile : modifiedFiles) {
                                        Path backupFile = backupFiles.get(modifiedFile);
                                        if (backupFile != null) {
                                            modifiedFilesMap.put(modifiedFile, backupFile);
                                        } else {
                                        	  _log.warning("No backup found for file " + modifiedFile);
                                        }
                                    }
                                    overwrittenFiles.put(compRef, modifiedFilesMap);
                                }
                            }
                        }
                    }
                }

                // String substitution for this patch uses the absolute path of the home directory.
                patchHandler.setStringSubsEnvHandler(new StringSubsEnvHandlerImpl(_home.getHome().getAbsolutePath(), null));

                patchHandler.processPatchUsingPaths(
                    patch,
                    getPatch(patchInfo),
                    patchInfo.isRollBack(),
                    affectedFilePaths,
                    overwrittenFiles,
                    results,
                    patchInfo.isMetaDataPatch(),
                    true);
            } catch (Exception e) {
                // Any exception, unchecked ones included, stops the loop with the patch id in the
                // message; patches already processed stay processed, and libraries are not
                // regenerated.
                throw new HomeOperationsException("A failure occurred while processing patch: " + patchInfo.getPatchId(), e);
            }

        }

        try {
            // Regeneration uses a fresh handler for the home rather than one of the per-patch
            // handlers.
            PatchHandlerImpl patchHandler = new PatchHandlerImpl(getHome());
            patchHandler.regenerateLibraries(null, new ArrayList<Path>(affectedLibraryPaths));
        } catch (GdrException e) {
            throw new HomeOperationsException("A failure occurred while regenerating libraries.", e);
        }
        _log.exiting(this.getClass().getName(), "processPatches");
    }

    /**
     * Reloads a patch's metadata into a new handler using the same path classification as the
     * apply analysis. The parsed objects are not kept here, since only the state left in the
     * handler matters. The distribution, feature-set and component sub-handlers then analyze
     * upgrades, in that order.
     */
    private void loadMetaData(String uniquePatchID, List<Path> metaDataPaths, InternalPatchHandler patchHandler) throws HomeOperationsException {
        try {

            for (Path metaDataPath : metaDataPaths) {
                String absolutePath = FileUtils.formatPath(metaDataPath.toAbsolutePath().toString(), "/");
            	if (matchesComponentInstall(uniquePatchID, absolutePath)) {
            			processInventoryComponentInfoForInstall(metaDataPath, null, patchHandler);
            	} else if (matchesComponentDeinstall(uniquePatchID, absolutePath)) {
            		processInventoryComponentInfoForDeinstall(metaDataPath, null, patchHandler);
            	} else if (matchesFeatureSetInstall(uniquePatchID, absolutePath)) {
                 patchHandler.getFeatureSetMetaDataPatchHandler().getPatchMetaDataFeatureSet(metaDataPath);
            	}  else if (matchesFeatureSetDeinstall(uniquePatchID, absolutePath)) {
                 patchHandler.getFeatureSetMetaDataPatchHandler().getPatchMetaDataFeatureSet(metaDataPath);
            	} else if (matchesFeatureSetUpgrade(uniquePatchID, absolutePath)) {
                 patchHandler.getFeatureSetMetaDataPatchHandler().getPatchMetaDataFeatureSet(metaDataPath);
            	} else if (matchesDistributionUpgrade(uniquePatchID, absolutePath)) {
                patchHandler.getDistributionMetaDataPatchHandler().getPatchMetaDataDistribution(metaDataPath);
             }
            }

            //Analyze the upgrade patches of the loaded metadata.
            patchHandler.getDistributionMetaDataPatchHandler().analyzeUpgradePatches();
            patchHandler.getFeatureSetMetaDataPatchHandler().analyzeUpgradePatches();
            patchHandler.getComponentMetaDataPatchHandler().analyzeUpgradePatches();

        } catch (DataHandlerException | GdrException| IOException e) {
        	_log.log(Level.SEVERE, "A failure occurred while loading metadata for patch: " + uniquePatchID, e);
            throw new HomeOperationsException("A failure occurred while loading metadata for patch: " + uniquePatchID, e);
        }
    }

    /**
     * Reports the product's release version; the meaning of the two flags is defined by the
     * factory.
     */
    public VersionInfo getVersionInfo() throws HomeOperationsException {
        return HomeOperationsFactory.getInstance().getVersionInfo(Version.getReleaseVersion(), true, true);
    }

    /**
     * Stages a patch for saveInventory: it cancels any pending removal of the same patch id, and a
     * later add of the same id replaces the earlier one. A null patch info is ignored.
     */
    public void addPatchToInventory(PatchInfo patchInfo) throws HomeOperationsException {
    	_log.entering(this.getClass().getName(), "addPatchToInventory");
        if (patchInfo != null) {
            String patchId = patchInfo.getPatchId();
            if (_removedPatchInfos != null) {
                _removedPatchInfos.remove(patchId);
            }
            if (_addedPatchInfos == null) {
                _addedPatchInfos = new LinkedHashMap<String, PatchInfo>();
            }
            _addedPatchInfos.put(patchId, patchInfo);
        }
        _log.exiting(this.getClass().getName(), "addPatchToInventory");
    }

    /**
     * Returns the live staging map, or null when nothing has been added since the last save.
     */
    public Map<String, PatchInfo> getAddedPatchInfos() {
        return _addedPatchInfos;
    }

    /**
     * Mirror of addPatchToInventory: it cancels a pending add of the same id and stages the
     * removal.
     */
    public void removePatchFromInventory(PatchInfo patchInfo) throws HomeOperationsException {
    	_log.entering(this.getClass().getName(), "removePatchFromInventory");
        if (patchInfo != null) {
            String patchId = patchInfo.getPatchId();
            if (_addedPatchInfos != null) {
                _addedPatchInfos.remove(patchId);
            }
            if (_removedPatchInfos == null) {
                _removedPatchInfos = new LinkedHashMap<String, PatchInfo>();
            }
            _removedPatchInfos.put(patchId, patchInfo);
        }
        _log.exiting(this.getClass().getName(), "removePatchFromInventory");
    }

    /**
     * Returns the live removal map, or null when no removal is pending.
     */
    public Map<String, PatchInfo> getRemovedPatchInfos() {
        return _removedPatchInfos;
    }

    private void resetAddRemovePatchInfos() {
        _addedPatchInfos = null;
        _removedPatchInfos = null;
    }

    /**
     * Writes the staged patches into the inventory and returns at once when nothing is staged.
     * Each added patch is saved as a file under inventory/patches and attached to the matching
     * installed components in the locked registry. Each removed patch has its file deleted if it
     * exists and is detached from those components.
     */
    public void saveInventory() throws HomeOperationsException {
    	_log.entering(this.getClass().getName(), "saveInventory");
        Path patchesDir = null;

        Map<String, PatchInfo> addedPatchInfos = getAddedPatchInfos();
        Map<String, PatchInfo> removedPatchInfos = getRemovedPatchInfos();

        if ((addedPatchInfos != null) || (removedPatchInfos != null)) {
            PatchLockedRegistryHandler patchLockedRegistryHandler = new PatchLockedRegistryHandler(getHome());
            try {
                RegistryHelper registryHelper = RegistryHelper.getInstance(getHome().getClassLoader());

                Collection<com.oracle.cie.gdr.dao.rgy.ComponentInfo> installedComponentInfos;
                try {
                    // Component infos are read from the locked registry, so the changes below are
                    // made on the locked copy.
                    installedComponentInfos = registryHelper.getInstalledComponentInfos(patchLockedRegistryHandler.getLockedRegistry());
                } catch (GdrException e) {
                    throw new HomeOperationsException("Failed to get locked registry for home: " + getHomeDir(), e);
                }

                if (addedPatchInfos != null) {
                    for (PatchInfo patchInfo : addedPatchInfos.values()) {
                        if (patchesDir == null) {
                            patchesDir = getHome().getInventoryDirectoryPath().resolve("patches");
                        }
                        com.oracle.cie.gdr.dao.pch.Patch patch = getPatch(patchInfo);
                        Path patchFile = patchesDir.resolve(com.oracle.cie.gdr.helpers.PatchHelper.getInstance().getPatchFileName(patchInfo.getPatchId()));
                        try {
                            // Save failures abort the save with the file path; the handler below
                            // then unlocks without committing, and the staged maps are kept.
                            com.oracle.cie.gdr.helpers.PatchHelper.getInstance().save(patch, patchFile);
                        } catch (DataHandlerException e) {
                            throw new HomeOperationsException("Failed to save patch to inventory: " + patchFile, e);
                        }

                        Map<ComponentInfo, ComponentCheckResult> patchComponents = patchInfo.getPatchComponents();
                        if ((patchComponents != null) && !patchComponents.isEmpty()) {
                            for (ComponentInfo componentInfo : patchComponents.keySet()) {
                                List<com.oracle.cie.gdr.dao.rgy.ComponentInfo> regCompInfos =
                                    registryHelper.getComponentInfos(installedComponentInfos, componentInfo.getName(),
                                        componentInfo.getVersion(), false);
                                for (com.oracle.cie.gdr.dao.rgy.ComponentInfo regCompInfo : regCompInfos) {
                                    // Any existing entry for this patch is removed before the
                                    // patch is added, so saving the same patch twice does not list
                                    // it twice.
                                    regCompInfo.removePatches(Collections.singletonList(patch));
                                    regCompInfo.addPatch(patch);
                                }
                            }
                        }
                    }
                }

                if (removedPatchInfos != null) {
                    for (PatchInfo patchInfo : removedPatchInfos.values()) {
                        if (patchesDir == null) {
                            patchesDir = getHome().getInventoryDirectoryPath().resolve("patches");
                        }
                        Path patchFile = patchesDir.resolve(com.oracle.cie.gdr.helpers.PatchHelper.getInstance().getPatchFileName(patchInfo.getPatchId()));
                        if (Files.exists(patchFile)) {
                            try {
                                Files.delete(patchFile);
                            } catch (IOException e) {
                                throw new HomeOperationsException("Failed remove patch from inventory: " + patchFile, e);
                            }
                        }

                        Map<ComponentInfo, ComponentCheckResult> patchComponents = patchInfo.getPatchComponents();
                        if ((patchComponents != null) && !patchComponents.isEmpty()) {
                            for (ComponentInfo componentInfo : patchComponents.keySet()) {
                                List<com.oracle.cie.gdr.dao.rgy.ComponentInfo> regCompInfos =
                                    registryHelper.getComponentInfos(installedComponentInfos, componentInfo.getName(),
                                        componentInfo.getVersion(), false);
                                for (com.oracle.cie.gdr.dao.rgy.ComponentInfo regCompInfo : regCompInfos) {
                                    // A bare patch object built from the id alone serves to
                                    // identify the entry to remove.
                                    regCompInfo.removePatches(Collections.singletonList(new com.oracle.cie.gdr.dao.pch.Patch(patchInfo.getPatchId(), getHome().getClassLoader())));
                                }
                            }
                        }
                    }
                }
            } catch (HomeOperationsException e) {
                try {
                    patchLockedRegistryHandler.unlockRegistry(false);
                } catch (GdrException ex) {
                	_log.log(Level.SEVERE, "Failed to unlock registry for home: " + getHomeDir(), ex);
                }
                throw e;
            }

            // The staged maps are cleared before the final unlock, so they stay cleared even if
            // that unlock fails.
            resetAddRemovePatchInfos();
            try {
                patchLockedRegistryHandler.unlockRegistry(true);
            } catch (GdrException e) {
                throw new HomeOperationsException("Failed to unlock, persist and reload registry for home: " + getHomeDir(), e);
            }
        }
        _log.exiting(this.getClass().getName(), "saveInventory");
    }

    /**
     * Passing null to getInstalledPatches means no filter, so every installed patch is returned.
     */
    public Set<PatchInfo> getInstalledPatchesFromInventory() {
        return new HashSet<PatchInfo>(getInstalledPatches(null).values());
    }

    /**
     * Unlike the no-argument form, a null or empty id set here gives an empty map rather than
     * every patch.
     */
    public Map<String, PatchInfo> getInstalledPatchesFromInventory(Set<String> uniquePatchIds) {
        return ((uniquePatchIds != null) && !uniquePatchIds.isEmpty()) ? getInstalledPatches(uniquePatchIds) : new HashMap<String, PatchInfo>();
    }

    /**
     * Nothing to set up: the home is loaded in the constructor, so the mode is ignored and the
     * object always reports itself initialized.
     */
    public void initialize(SessionMode mode) throws HomeOperationsException {
    }

    public void close() {
    }

    public boolean isInitialized() {
        return true;
    }

    /**
     * Maps installed patches by unique patch id, keeping only the ids in the set, or all of them
     * when the set is null. If the home's patches cannot be read, a warning is logged and an empty
     * map is returned; when two patches share a unique id, the later one wins.
     */
    protected Map<String, PatchInfo> getInstalledPatches(Set<String> uniquePatchIds) {

        Map<String, PatchInfo> installedPatches = new HashMap<String, PatchInfo>();
        Collection<com.oracle.cie.gdr.dao.pch.Patch> patches = null;
        try {
            patches = getHome().getInstalledPatches();
        } catch (GdrException e) {
        	_log.log(Level.WARNING, "Failed to get installed patches from home " + getHome(), e);
        }

        if (patches != null) {
            for (com.oracle.cie.gdr.dao.pch.Patch patch : patches) {
                String uniquePatchId = patch.getUniquePatchId();
                if ((uniquePatchIds == null) || uniquePatchIds.contains(uniquePatchId)) {
                    installedPatches.put(uniquePatchId, getPatchInfo(patch));
                }
            }
        }

        return installedPatches;
    }

    /**
     * Builds the inventory record for a patch as installed now. The install date is the current
     * time and the location is "oneoffs" plus the id, e.g. oneoffs/123 on Unix. Components are
     * referenced by name and version only, and bugs, prerequisites and locales are set only when
     * non-empty. Each call creates a new record, so the processPatches and saveInventory calls for
     * one patch get separate records.
     */
    public com.oracle.cie.gdr.dao.pch.Patch getPatch(PatchInfo patchInfo) {
        com.oracle.cie.gdr.dao.pch.Patch patch = new com.oracle.cie.gdr.dao.pch.Patch(getHome().getClassLoader());

        patch.setPatchId(patchInfo.getPatchId());
        patch.setUniquePatchId(patchInfo.getPatchUpi());
        patch.setDescription(patchInfo.getDescription());
        patch.setStatus(Status.installed);
        patch.setInstallDate(Calendar.getInstance());
        patch.setInstallerVersion(Version.getReleaseVersion());
        patch.setLocation("oneoffs" + File.separator + patchInfo.getPatchId());
        patch.setRollbackable(true);

        Map<ComponentInfo, ComponentCheckResult> patchComponents = patchInfo.getPatchComponents();
        if ((patchComponents != null) && !patchComponents.isEmpty()) {
            List<ComponentReference> compRefs = new ArrayList<ComponentReference>();
            for (ComponentInfo componentInfo : patchComponents.keySet()) {
                compRefs.add(new ComponentReference(componentInfo.getName(), componentInfo.getVersion(), getHome().getClassLoader()));
            }
            patch.setComponents(compRefs);
        }

        List<String> bugs = patchInfo.getBugList();
        if ((bugs != null) && !bugs.isEmpty()) {
            BugList bugList = new BugList(getHome().getClassLoader());
            bugList.setBugs(bugs.toArray(new String[bugs.size()]));
            patch.setBugList(bugList);
        }

        List<String> preReqs = patchInfo.getPreReqs();
        if ((preReqs != null) && !preReqs.isEmpty()) {
            patch.setPatchDependencies(new PatchDependencies(
                preReqs.toArray(new String[preReqs.size()]), getHome().getClassLoader()));
        }

        List<java.util.Locale> languages = patchInfo.getLanguages();
        if ((languages != null) && !languages.isEmpty()) {
            List<com.oracle.cie.gdr.dao.pch.Locale> localeDaos = new ArrayList<com.oracle.cie.gdr.dao.pch.Locale>();
            for (java.util.Locale locale : languages) {
                localeDaos.add(new com.oracle.cie.gdr.dao.pch.Locale(locale, getHome().getClassLoader()));
            }
            patch.setLocales(localeDaos);
        }

        return patch;
    }

    /**
     * Inverse of getPatch for records read from the inventory: each component gets a default check
     * result. Locales with an empty language are dropped, and a missing country becomes "". The
     * result has no paths and is not marked as a rollback.
     */
    public PatchInfo getPatchInfo(com.oracle.cie.gdr.dao.pch.Patch patch) {
        Map<ComponentInfo, ComponentCheckResult> patchComponents = new HashMap<ComponentInfo, ComponentCheckResult>();
        List<ComponentReference>  componentReferences = patch.getComponents();
        if (componentReferences != null) {
            for (ComponentReference componentReference : componentReferences) {
                ComponentInfo componentInfo =
                    HomeOperationsFactory.getInstance().getComponentInfo(componentReference.getName(),
                        componentReference.getVersion());
                patchComponents.put(componentInfo,
                    PatchFactoryImpl.instance().createComponentCheckResult(new ComponentWrapper(componentInfo)));
            }
        }

        List<String> bugList = new ArrayList<String>();
        BugList patchBugList = patch.getBugList();
        if (patchBugList != null) {
            String[] bugs = patchBugList.getBugs();
            if ((bugs != null) && (bugs.length > 0)) {
                bugList.addAll(Arrays.asList(bugs));
            }
        }

        List<String> preReqs = new ArrayList<String>();
        PatchDependencies patchDependencies = patch.getPatchDependencies();
        if (patchDependencies != null) {
            String[] patchIds = patchDependencies.getPatchIds();
            if ((patchIds != null) && (patchIds.length > 0)) {
                preReqs.addAll(Arrays.asList(patchIds));
            }
        }

        List<java.util.Locale> languages = new ArrayList<java.util.Locale>();
        List<com.oracle.cie.gdr.dao.pch.Locale> locales = patch.getLocales();
        if (locales != null) {
            for (com.oracle.cie.gdr.dao.pch.Locale locale : locales) {
                String lang = locale.getLanguage();
                if ((lang != null) && !lang.isEmpty()) {
                    String country = locale.getCountry();
                    languages.add(new java.util.Locale(lang, (country != null) ? country : ""));
                }
            }
        }

        return HomeOperationsFactory.getInstance().getPatchInfoWithPaths(patch.getPatchId(), patch.getUniquePatchId(),
            null, patchComponents, null, false, bugList, patch.getDescription(), preReqs, languages, null, patch.getInstallDate());
    }

    /**
     * Presents a PatchInfo as a framework Patch for check results and the patch handler. The type
     * is always SINGLETON_PATCH, and members the PatchInfo cannot supply return null, return false
     * or do nothing.
     */
    class PatchInfoWrapper implements Patch {

        private PatchInfo _patchInfo;

        public PatchInfoWrapper(PatchInfo patchInfo) {
            _patchInfo = patchInfo;
        }

        @Override
        public PatchType getPatchType() {
            return PatchType.SINGLETON_PATCH;
        }

        @Override
        public PatchSubType getPatchSubType() {
            return _patchInfo.getPatchSubType();
        }

        @Override
        public String getPatchId() {
            return _patchInfo.getPatchId();
        }

        @Override
        public String getPatchUpi() {
            return _patchInfo.getPatchUpi();
        }

        /**
         * Builds a new list of wrappers on each call from the patch component keys; it is empty
         * when the PatchInfo has none.
         */
        @Override
        public List<PatchInventory.Component> getComponents() {
            List<PatchInventory.Component> components = new ArrayList<PatchInventory.Component>();
            Map<ComponentInfo, ComponentCheckResult> patchComponents = _patchInfo.getPatchComponents();
            if (patchComponents != null) {
                for (ComponentInfo componentInfo : patchComponents.keySet()) {
                    components.add(new ComponentWrapper(componentInfo));
                }
            }
            return components;
        }

        public List<InventoryComponentInfo> getInventoryComponents() {
            return _patchInfo.getInventoryComponents();
        }

        @Override
        public List<PatchDeployArtifact> getPatchDeployArtifacts() {
            return null;
        }

        @Override
        public List<PatchInventory> getPatchInventories() {
            return null;
        }

        @Override
        public void cloneMetadata(String destinationPatchLoc)
            throws PatchMetadataWritingException {
        }

        @Override
        public List<Patch> getSubPatches() {
            return null;
        }

        @Override
        public String createHash() {
            return null;
        }

        @Override
        public boolean verifyHash() {
            return false;
        }

        @Override
        public String getPatchDescription() {
            return null;
        }

        @Override
        public List<PatchActions> getActions() {
            return null;
        }

        @Override
        public List<PatchChecksum> getChecksums() {
            return null;
        }

        @Override
        public List<PatchAutomation> getAutomations() {
            return null;
        }

        @Override
        public List<String> getOrderedSubPatchId() {
            return null;
        }

        @Override
        public String getPatchLocation() {
            return null;
        }

        @Override
        public SystemPatchBundle getSystemPatchBundle() {
            return null;
        }

        @Override
        public List<MaintenanceAliasActionHolder> getMaintenanceAliasActionHolders() {
            return null;
        }

    }

    /**
     * Adapts a ComponentInfo to the framework's component interface. Equality and hash code
     * delegate to the wrapped info, so a wrapper made later for an equal info finds the same check
     * result; the component is always reported as not required.
     */
    public static class ComponentWrapper implements PatchInventory.Component {
        private ComponentInfo _componentInfo;

        public ComponentWrapper(ComponentInfo componentInfo) {
            _componentInfo = componentInfo;
        }

        @Override
        public String getName() {
            return _componentInfo.getName();
        }

        @Override
        public String getVersion() {
            return _componentInfo.getVersion();
        }

        @Override
        public String getPatchLevel() {
            return _componentInfo.getPatchLevel();
        }

        @Override
        public boolean isRequired() {
            return false;
        }

        public String getOptString() {
            return null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ComponentWrapper)) return false;
            ComponentWrapper that = (ComponentWrapper)o;
            return _componentInfo.equals(that._componentInfo);
        }

        @Override
        public int hashCode() {
            return _componentInfo.hashCode();
        }

        @Override
        public String toString() {
            return _componentInfo.toString();
        }
    }
    
	/**
	 * Cache key for patch handlers: two keys are equal when both the patch ids and the homes are
	 * equal, the homes compared by Home.equals, so one patch applied to two homes gets two
	 * handlers.
	 */
	class PatchHandlerKey {

		private String _patchId;
		private Home _home;

		public PatchHandlerKey(String patchId, Home home) {
			_patchId = patchId;
			_home = home;
		}

		public String getPatchId() {
			return _patchId;
		}

		public Home getHome() {
			return _home;
		}

		@Override
		public int hashCode() {
			// Combines the two hashes so that equal keys, which need equal ids and homes, always
			// hash alike.
			return _patchId.hashCode() + (31 * _home.hashCode());
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof PatchHandlerKey))
				return false;
			PatchHandlerKey that = (PatchHandlerKey) o;
			String thisPatchId = getPatchId();
			Home thisHome = getHome();
			String thatPatchId = that.getPatchId();
			Home thatHome = that.getHome();
			return (thisPatchId != null ? thisPatchId.equals(thatPatchId) : thatPatchId == null) &&
					   (thisHome != null ? thisHome.equals(thatHome) : thatHome == null);
		}
	}
}
