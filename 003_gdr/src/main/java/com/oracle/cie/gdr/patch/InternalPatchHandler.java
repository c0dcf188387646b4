/*
 * Declares the per-home patch handler that the patch code drives in a fixed order. The fast
 * install first calls getPatchCheckResults and refuses the patch when its failure results are not
 * empty. It then copies the files into the home and hands one processPatch variant those same
 * results together with the affected paths. The metadata handlers reach the home, the registry
 * session and the created-file record through this same object.
 */
package com.oracle.cie.gdr.patch;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;

/**
 * Checks and processes patches of the metadata of one home, with the metadata handlers for its
 * distributions, feature sets and components.
 */
public interface InternalPatchHandler
{
   /**
    * Its class loader selects the RegistryHelper instance that the metadata handlers use.
    */
   Home getHome();

   void setStringSubsEnvHandler(StringSubsEnvHandler stringSubsEnvHandler);

   /**
    * The registry of the home, locked until the handler unlocks it.
    */
   Registry getLockedRegistry() throws GdrException;

   /**
    * Records a file made while processing a patch, to be deleted if the patch fails.
    */
   void addCreatedFile(Path file);

   /**
    * The metadata handlers copy the returned session for each registry entry they update, then set
    * the patch UPI, version and patch level on the copy. The returned object is therefore only a
    * template and is never added to an entry itself.
    */
   SessionInfo getRegistrySession() throws GdrException;

   SessionInfo getRegistrySession(SessionAction sessionAction) throws GdrException;

   /**
    * The fast install calls this with rollback false before it copies any file. It then passes the
    * same results, unchanged, to processPatchUsingPaths.
    */
   PatchCheckResults getPatchCheckResults(Patch patch, boolean rollback) throws GdrException;

   /**
    * Takes the affected files as one flat list of File objects instead of grouping paths by
    * FileState.
    */
   void processPatch(Patch patch, boolean rollback, List<File> affectedFiles,
                     PatchCheckResults patchCheckResults) throws GdrException;

   /**
    * The fast install passes lists under ADDED and MODIFIED holding home paths, and null for the
    * overwritten files map. A path goes under MODIFIED when it already existed before its copy, so
    * a patch touching one existing file and one new file gives one entry in each list.
    */
   void processPatchUsingPaths(Patch patch, boolean rollback, Map<FileState, List<Path>> affectedFilePathsMap,
                               Map<ComponentReference, Map<Path, Path>> overwrittenFilesMap,
                               PatchCheckResults patchCheckResults) throws GdrException;

   /**
    * Adds the metaDataPatch and disableLibRegen flags to the form above.
    */
   void processPatchUsingPaths(Patch patch, boolean rollback, Map<FileState, List<Path>> affectedFilePathsMap,
                               Map<ComponentReference, Map<Path, Path>> overwrittenFilesMap,
                               PatchCheckResults patchCheckResults, boolean metaDataPatch,
                               boolean disableLibRegen) throws GdrException;

   /**
    * Also takes the DAO patch alongside the patch API object.
    */
   void processPatchUsingPaths(Patch patch, com.oracle.cie.gdr.dao.pch.Patch daoPatch, boolean rollback,
                               Map<FileState, List<Path>> affectedFilePathsMap,
                               Map<ComponentReference, Map<Path, Path>> overwrittenFilesMap,
                               PatchCheckResults patchCheckResults, boolean metaDataPatch,
                               boolean disableLibRegen) throws GdrException;

   /**
    * Works out the changes an upgrade patch makes to the home and records the check results on
    * the metadata component and on the components to add and remove.
    */
   void analyzePatch(Set<Distribution> distributionsToUpgrade, Set<FeatureSet> featureSetsToAdd,
                     Set<FeatureSet> featureSetsToRemove, Set<FeatureSet> featureSetsToUpgrade,
                     Map<InventoryComponentInfo, Component> componentsToAdd,
                     Map<InventoryComponentInfo, Component> componentsToRemove,
                     InventoryComponentInfo metaDataComponent) throws GdrException;

   /**
    * The three overloads name the patch either by its patch objects and check results, by one id,
    * or by a set of ids.
    */
   void processUpdatePatch(Patch patch, com.oracle.cie.gdr.dao.pch.Patch daoPatch,
                           PatchCheckResults patchCheckResults, boolean rollback,
                           RegenerationHelper libraryRegenerationHelper) throws GdrException;

   void processUpdatePatch(String patchID, boolean rollback, RegenerationHelper regenerationHelper)
      throws GdrException;

   void processUpdatePatch(Set<String> patchIDs, boolean rollback, RegenerationHelper regenerationHelper)
      throws GdrException;

   /**
    * These three getters return the handlers for distribution, feature set and component metadata.
    */
   DistributionMetaDataPatchHandler getDistributionMetaDataPatchHandler();

   FeatureSetMetaDataPatchHandler getFeatureSetMetaDataPatchHandler();

   ComponentMetaDataPatchHandler getComponentMetaDataPatchHandler();
}
