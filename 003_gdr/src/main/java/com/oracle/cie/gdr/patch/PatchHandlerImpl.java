package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.DummyHome;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.common.NLS;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Stringsubs;
import com.oracle.cie.gdr.dao.cpd.StringsubsDefinition;
import com.oracle.cie.gdr.dao.cpd.StringsubsFileEntry;
import com.oracle.cie.gdr.dao.cpd.StringsubsGroup;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetGroup;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.BaseInfoReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.external.LibraryGenerator;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.HomeHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.services.ProductFamilyService;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.LocalizedGdrException;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.glcm.opatch.common.impl.PatchFactoryImpl;
import oracle.glcm.opatch.common.impl.PatchInventoryImpl;
import oracle.glcm.opatch.common.impl.install.InventoryComponentInfoImpl;

/**
 * Implementation of the {@link InternalPatchHandler} interface.
 * 
 */
public class PatchHandlerImpl implements InternalPatchHandler
{
   private final static Logger     _log                       = Logger
                                                                    .getLogger(PatchHandlerImpl.class
                                                                                                   .getName());
   /** The home to patch. */
   private Home                    _home;
   /**
    * The lock handler for a registry. Typically when creating an object of this
    * class, an application will acquire a locked registry to work on. Later,
    * when ready to persist changes, the unlockRegistry method should be called.
    */
   private PatchLockedRegistryHandler _patchLockedRegistryHandler;

   private SessionInfo             _registrySession;

   /**
    * Keeps track of the files that were created during the processing of a
    * patch. This is primarily used for rollback for in the event that an error
    * occurs after this set of files has been populated.
    */
   private Set<Path>               _createdFiles              = new HashSet<>();

   /** The helper for the string substitution environment */
   private StringSubsEnvHandler    _stringSubsEnvHandler;

   /** Component Reference -> Component */
   private Map<Reference, Component> _componentCache            = new HashMap<>();

   // patch handlers
   DistributionMetaDataPatchHandler _distributionMetaDataPatchHandler;
   FeatureSetMetaDataPatchHandler  _featureSetMetaDataPatchHandler;
   ComponentMetaDataPatchHandler   _componentMetaDataPatchHandler;

   /**
    * System property which turns off the libraries regeneration routine when
    * processing an upgrade patch.
    */
   public static final String      _disableSystemLibRegen     = "PatchHandlerImpl.disable.library.regen";

   public PatchHandlerImpl(Path home) throws GdrException, IOException,
                                      DataHandlerException
   {
      this(Home.getHome(home));
   }

   /**
    * Constructor which takes the home to patch.
    * 
    * @param home
    *           The home to patch.
    * @throws GdrException
    */
   public PatchHandlerImpl(Home home) throws GdrException
   {
      if (home == null)
      {
         LocalizedGdrException ex = new LocalizedGdrException("70001");
         _log.throwing(PatchHandlerImpl.class.getName(), "PatchHandlerImpl", ex);
         throw ex;
      }

      _home = home;
      _distributionMetaDataPatchHandler = new DistributionMetaDataPatchHandler(
                                                                               this,
                                                                               null);
      _featureSetMetaDataPatchHandler = new FeatureSetMetaDataPatchHandler(
                                                                           this,
                                                                           null);
      _componentMetaDataPatchHandler = new ComponentMetaDataPatchHandler(this,
                                                                         null,
                                                                         null,
                                                                         null);
   }

   @Override
   public Home getHome()
   {
      return _home;
   }

   /**
    * 
    * @return The helper for the string substitution environment
    */
   public StringSubsEnvHandler getStringSubsEnvHandler()
   {
      return _stringSubsEnvHandler;
   }

   @Override
   public void setStringSubsEnvHandler(StringSubsEnvHandler stringSubsEnvHandler)
   {
      _stringSubsEnvHandler = stringSubsEnvHandler;
   }

   /**
    * @return the locked registry. This function will call the
    *         PatchLockedRegistryHandler class to handle locking the registry.
    *         When done with all changes, the unlockRegistry method must be
    *         called on this class to persist the changes.
    * @throws GdrException
    */
   @Override
   public Registry getLockedRegistry() throws GdrException
   {
      if (_patchLockedRegistryHandler == null)
         _patchLockedRegistryHandler = new PatchLockedRegistryHandler(getHome());
      return _patchLockedRegistryHandler.getLockedRegistry();
   }

   protected void unlockRegistry(boolean persistChanges) throws GdrException
   {
      if (_patchLockedRegistryHandler != null)
         _patchLockedRegistryHandler.unlockRegistry(persistChanges);
   }

   /**
    * 
    * @return the set files that have been created during the processing a a
    *         patch.
    */
   public Set<Path> getCreatedFiles()
   {
      return _createdFiles;
   }

   /**
    * Adds a file to the set of files that have been created during the
    * processing a a patch.
    * 
    * @param file
    */
   @Override
   public void addCreatedFile(Path file)
   {
      if (file != null)
      {
         _createdFiles.add(file);
      }
   }

   @Override
   public SessionInfo getRegistrySession() throws GdrException
   {
      return getRegistrySession(SessionAction.upgrade);
   }

   @Override
   public SessionInfo getRegistrySession(SessionAction sessionAction)
            throws GdrException
   {
      if (_registrySession == null)
      {
         _registrySession = RegistryHelper.getInstance(getHome().getClassLoader())
                  .getRegistrySession(getLockedRegistry(), sessionAction);
      }
      else if (_registrySession.getAction() != sessionAction)
      {
         throw new GdrException(
                  "Attempt to obtain registry session with session action "
                           + sessionAction
                           + " when existing session already exists with action "
                           + _registrySession.getAction());
      }

      return _registrySession;
   }

   @Override
   public PatchCheckResults getPatchCheckResults(Patch patch, boolean rollback)
            throws GdrException
   {
      if (patch == null)
      {
         LocalizedGdrException ex = new LocalizedGdrException("70002");
         _log.throwing(PatchHandlerImpl.class.getName(), "getPatchCheckResults", ex);
         throw ex;
      }

      if (!rollback)
      {
         return getApplyPatchCheckResults(patch);
      }
      else
      {
         return getRollbackPatchCheckResults(patch);
      }
   }

   /**
    * Obtains the PatchCheckResults for an apply patch operation (i.e
    * rollback=false).
    * 
    * @param patch
    * @return the PatchCheckResults for an apply patch operation (i.e
    *         rollback=false).
    */
   private PatchCheckResults getApplyPatchCheckResults(Patch patch)
   {
      PatchCheckResults results = BasePatchFactory.instance()
               .getPatchCheckResults(patch);

      boolean upgradePatch = (patch.getPatchSubType() == PatchSubType.UPGRADE);

      List<PatchInventory.Component> patchComponents = patch.getComponents();
      if (patchComponents != null && !patchComponents.isEmpty())
      {
         // we use the installed components from the installed distributions. If
         // the home is
         // being bootstrapped, we may have a cached set of components for the
         // home we are
         // bootstrapping
         Set<ComponentReference> installedComponents = DummyHome.getInstance()
                  .hasCachedBootstrapComponents(_home.getHomePath())
                           ? DummyHome.getInstance()
                                    .getCachedBootstrapComponents(_home
                                             .getHomePath())
                           : getHome().getInstalledComponents();

         // The metadata component is processed last. It is processed only if
         // any of the other components will be processed.
         PatchInventory.Component metaDataComponent = null;

         // Once components have been checked, and there's the metadata
         // component to check, we
         // need to determine based on all component results whether or not the
         // metadata
         // component will be processed.
         boolean componentsWillBeProcessed = false;

         for (PatchInventory.Component patchComponent : patchComponents)
         {
            Result result;
            String details;

            // defer processing of metadata component until the end
            if ("oracle.nextgen.metadata".equals(patchComponent.getName()))
            {
               metaDataComponent = patchComponent;
               continue;
            }

            List<ComponentReference> matchingInstalledComponents = FeatureSetHelper
                     .getInstance(_home.getClassLoader()).getMatchingComponentRefs(
                              patchComponent.getName(), installedComponents);
            if (matchingInstalledComponents.isEmpty())
            {
               // A required component that is absent fails the check; an optional one is only
               // ignored.
               result = patchComponent.isRequired()
                        ? Result.ERR_NOT_FOUND
                        : Result.IGNORE_NOT_FOUND;
               details = NLS.getPublishedMessage("26001",
                        patchComponent.getName(),
                        getVersionDescription(patchComponent),
                        patch.getPatchUpi(),
                        getHome());
            }
            else
            {
               // Compare installed component and the patch to apply
               List<Result> componentResults = new ArrayList<>();
               for (ComponentReference compRef : matchingInstalledComponents)
               {
                  componentResults.add(getApplyVersionCompareResult(patchComponent,
                           compRef,
                           upgradePatch));
               }
               Result componentCheckResult = Result.getHighLevelResult(componentResults);
               // The highest-level result decides the outcome, and the matching installed
               // component at that result's position in componentResults supplies the names for
               // the message. Both lists are built in the same order, so indexOf maps a result
               // back to its component.
               ComponentReference compRef = matchingInstalledComponents
                        .get(componentResults.indexOf(componentCheckResult));

               if (componentCheckResult.isVersionMismatch())
               {
                  // upgrade of different version not allowed
                  if (upgradePatch)
                  {
                     result = componentCheckResult;
                     details = NLS.getPublishedMessage("26002",
                              compRef.getName(),
                              getVersionDescription(compRef),
                              getVersionDescription(patchComponent),
                              patch.getPatchUpi());
                  }
                  else
                  {
                     // For a non-upgrade patch, a version mismatch is reported as not found, using
                     // the same required/optional split as a missing component.
                     result = patchComponent.isRequired()
                              ? Result.ERR_NOT_FOUND
                              : Result.IGNORE_NOT_FOUND;
                     details = NLS.getPublishedMessage("26002",
                              patchComponent.getName(),
                              getVersionDescription(patchComponent),
                              patch.getPatchUpi(),
                              getHome());
                  }
               }
               else if (componentCheckResult.isProcessingNotRequired())
               {
                  result = componentCheckResult;
                  details = NLS.getPublishedMessage("26003",
                           compRef.getName(),
                           getVersionDescription(compRef),
                           getVersionDescription(patchComponent),
                           patch.getPatchUpi());
               }
               else
               {
                  // Version match
                  result = componentCheckResult;
                  if (upgradePatch)
                  {
                     details = NLS.getPublishedMessage("26004",
                              compRef.getName(),
                              getVersionDescription(compRef),
                              getHome(),
                              getVersionDescription(patchComponent),
                              patch.getPatchUpi());
                  }
                  else
                  {
                     details = NLS.getPublishedMessage("26005",
                              compRef.getName(),
                              getVersionDescription(compRef),
                              getVersionDescription(patchComponent),
                              getHome(),
                              patch.getPatchUpi());
                  }
               }
            }

            // keep track of whether or not any components will be processed,
            // in avoidance of iterating the check results again and check using
            // isProcessComponent()
            if (!componentsWillBeProcessed && result.isProcessComponent())
               componentsWillBeProcessed = true;

            // set the result for the component
            results.setResult(patchComponent, result, details);
         }

         // Leaving the metadata result until after the loop means its result reflects every other
         // component, whatever position it has in the patch list.
         if (metaDataComponent != null)
         {
            // The metadata component has no version check of its own. It is processed exactly when
            // at least one other component will be processed.
            results.setResult(metaDataComponent,
                     componentsWillBeProcessed
                              ? Result.PROCESS_COMPONENT
                              : Result.PROCESSING_NOT_REQUIRED,
                     null);
         }
      }

      return results;
   }

   /**
    * Obtains the PatchCheckResults for an rollback patch operation (i.e
    * rollback=true).
    * 
    * @param patch
    * @return the PatchCheckResults for a rollback patch operation (i.e
    *         rollback=true).
    */
   private PatchCheckResults getRollbackPatchCheckResults(Patch patch)
   {
      PatchCheckResults results = BasePatchFactory.instance()
               .getPatchCheckResults(patch);

      RegistryHelper registryHelper = RegistryHelper.getInstance(getHome()
               .getClassLoader());
      // use the component-info entries for this patch, as opposed to the
      // installed
      // component-info for checking rollback
      List<ComponentInfo> componentInfosForPatch = registryHelper
               .getComponentInfosForPatch(getHome().getRegistry(), patch
                        .getPatchUpi());

      // fallback for registries which do not contain component-info entries
      // per patch
      if (componentInfosForPatch.isEmpty())
      {
         _log.warning("Unable to locate any component-info entries in registry which correspond to the specified patch "
                  + patch.getPatchUpi());
         Collection<ComponentInfo> installedComponentInfos = registryHelper
                  .getInstalledComponentInfos(getHome().getRegistry());
         for (PatchInventory.Component patchComponent : patch.getComponents())
         {
            componentInfosForPatch.addAll(registryHelper.getComponentInfos(installedComponentInfos,
                     patchComponent.getName(),
                     patchComponent.getVersion(),
                     false));
         }
      }

      boolean upgradePatch = (patch.getPatchSubType() == PatchSubType.UPGRADE);

      List<PatchInventory.Component> patchComponents = patch.getComponents();
      if (patchComponents != null && !patchComponents.isEmpty())
      {
         // The metadata component is processed last. It is processed only if
         // any of the other components will be processed.
         PatchInventory.Component metaDataComponent = null;

         // Once components have been checked, and there's the metadata
         // component to check, we
         // need to determine based on all component results whether or not the
         // metadata
         // component will be processed.
         boolean componentsWillBeProcessed = false;

         for (PatchInventory.Component patchComponent : patchComponents)
         {
            Result result = null;
            String details = null;

            // defer processing of metadata component until the end
            if ("oracle.nextgen.metadata".equals(patchComponent.getName()))
            {
               metaDataComponent = patchComponent;
               continue;
            }

            List<ComponentInfo> componentInfos = registryHelper
                     .getComponentInfos(componentInfosForPatch,
                              patchComponent.getName(),
                              patchComponent.getVersion(),
                              false);

            if (componentInfos.isEmpty())
            {
               result = Result.IGNORE_NOT_FOUND;
               details = NLS.getPublishedMessage("26006",
                        patchComponent.getName(),
                        getVersionDescription(patchComponent),
                        patch.getPatchUpi(),
                        getHome());
            }
            else
            {
               // Each mismatching entry overwrites result and details, so the last mismatch found
               // is the one reported.
               for (ComponentInfo componentInfo : componentInfos)
               {
                  int compareResult = comparePatchLevels(componentInfo
                           .getPatchLevel(), patchComponent.getPatchLevel());
                  if (compareResult != 0)
                  {
                     result = Result.VERSION_MISMATCH;
                     details = NLS.getPublishedMessage("26007",
                              patchComponent.getName(),
                              getVersionDescription(patchComponent),
                              patch.getPatchUpi(),
                              getHome());
                  }
               }

               // The supersede checks run only for upgrade patches that passed the patch-level
               // check. Any superseding session found on a component-info or feature-info blocks
               // the rollback.
               if (result == null && upgradePatch)
               {
                  for (ComponentInfo componentInfo : componentInfos)
                  {
                     List<String> supersedingPatches = getSupersedingPatches(componentInfo,
                              patch,
                              registryHelper);

                     if (!supersedingPatches.isEmpty())
                     {
                        result = Result.VERSION_MISMATCH;
                        details = NLS.getPublishedMessage("26008",
                                 patchComponent.getName(),
                                 getVersionDescription(patchComponent),
                                 getHome(),
                                 supersedingPatches,
                                 patch.getPatchUpi());
                     }
                  }

                  // Feature-infos are read once per patch component but do not depend on it, so
                  // the same superseding sessions block every component.
                  List<FeatureInfo> featureInfosForPatch = registryHelper
                           .getFeatureInfosForPatch(getHome().getRegistry(),
                                    patch.getPatchUpi());
                  for (FeatureInfo featureInfo : featureInfosForPatch)
                  {
                     List<String> supersedingPatches = getSupersedingPatches(featureInfo,
                              patch,
                              registryHelper);

                     if (!supersedingPatches.isEmpty())
                     {
                        result = Result.VERSION_MISMATCH;
                        details = NLS.getPublishedMessage("26009",
                                 patchComponent.getName(),
                                 getVersionDescription(patchComponent),
                                 getHome(),
                                 supersedingPatches,
                                 patch.getPatchUpi());
                     }
                  }
               }

               // If no issues were found, set result to PROCESS
               if (result == null)
               {
                  result = Result.PROCESS_COMPONENT;
                  details = NLS.getPublishedMessage("26010",
                           patchComponent.getName(),
                           getVersionDescription(patchComponent),
                           patch.getPatchUpi(),
                           getHome());
               }
            }

            // keep track of whether or not any components will be processed,
            // in avoidance of iterating the check results again and check using
            // isProcessComponent()
            if (!componentsWillBeProcessed && result.isProcessComponent())
               componentsWillBeProcessed = true;

            // set the result for the component
            results.setResult(patchComponent, result, details);
         }

         if (metaDataComponent != null)
         {
            results.setResult(metaDataComponent,
                     componentsWillBeProcessed
                              ? Result.PROCESS_COMPONENT
                              : Result.PROCESSING_NOT_REQUIRED,
                     null);
         }
      }

      return results;
   }

   /**
    * Returns a List of comma-seperated, string formatted patchIds of any
    * patches which supersede the currently evaluated patch, from the specified
    * BaseInfoReference. If BaseInfoReference is a component-info and this
    * return value is non-empty, processing should be stopped and the supersede
    * error returned. If list is empty, processing can continue.
    * 
    * @param baseInfoReference
    * @param patch
    * @param registryHelper
    * @return List containing comma-separated patchIds of any patches which
    *         supersede the current patch
    */
   private List<String> getSupersedingPatches(BaseInfoReference baseInfoReference,
            Patch patch, RegistryHelper registryHelper)
   {
      List<String> supersedingPatches = new ArrayList<>();

      List<SessionInfo> sortedSessionInfos = baseInfoReference.getSortedSessions();
      SessionInfo currentPatchSession = registryHelper.getSessionInfoForPatch(sortedSessionInfos,
               patch.getPatchUpi());

      // do not expect this to be null
      if (currentPatchSession == null)
      {
         throw new IllegalStateException("Unable to locate session info for patch "
                  + patch.getPatchUpi());
      }

      int currentPatchSessionId = currentPatchSession.getId();

      List<SessionInfo> patchSessions = registryHelper
               .filterSessionInfos(sortedSessionInfos, SessionAction.upgrade,
                        SessionAction.patch);
      for (SessionInfo sessionInfo : patchSessions)
      {
         // Session ids are compared as numbers: a later upgrade or patch session has a greater id
         // than the current patch's session. For example, with the current session at 5, sessions
         // 6 and 9 are reported.
         if (sessionInfo.getId() > currentPatchSessionId)
         {
            // add the comma seperated list of patch Ids of the session
            // info
            supersedingPatches.add(sessionInfo.getPatchIds());
         }
      }

      return supersedingPatches;
   }

   /**
    * Compares given patch component and the installed component on custom
    * rule(version/patchlevel) for upgrade patch.
    * 
    * @param patchComponent
    *           Component from the patch to apply.
    * @param installedComponent
    *           Currently installed component.
    * @param upgradePatch
    *           upgradePatch status.
    * @return {@link Result} from the versions check.
    */
   private Result getApplyVersionCompareResult(PatchInventory.Component patchComponent,
            ComponentReference installedComponent, boolean upgradePatch)
   {
      // versions are not the same. this is not allowed for UPGRADE_PATCH
      Result result = Result.VERSION_MISMATCH;
      Version patchesCompVer = new Version(patchComponent.getVersion());
      Version installedVer = new Version(installedComponent.getVersion());
      int versionCompare = patchesCompVer.compareTo(installedVer);
      if (versionCompare == 0)
      {
         int patchLevelCompare = comparePatchLevels(patchComponent
                  .getPatchLevel(), installedComponent.getPatchLevel());

         if (upgradePatch)
         {
            // for an upgrdePatch, must be greater
            if (patchLevelCompare <= 0)
            {
               result = Result.PROCESSING_NOT_REQUIRED;
            }
            else
            {
               result = Result.PROCESS_COMPONENT;
            }
         }
         else
         {
            // must be equal for non upgrade patch
            if (patchLevelCompare == 0)
               result = Result.PROCESS_COMPONENT;
         }
      }
      else if (upgradePatch && versionCompare < 0)
      {
         // installed version is already higher, no processing required.
         result = Result.PROCESSING_NOT_REQUIRED;
      }
      return result;
   }

   /**
    * Compares the patchLevelA String with patchLevelB String by casting
    * it to version and then comparing.
    * 
    * @param patchLevelA
    * @param patchLevelB
    * @return -1 if A is less than B, 0 if A is equal to B, or 1 if A is
    *         greater than B.
    */
   private int comparePatchLevels(String patchLevelA, String patchLevelB)
   {
      // A null or blank patch level compares as "0", so a missing level equals an explicit 0 and
      // sorts below "1".
      Version patchComponentPatchLevelVersion = new Version(StringUtil
               .isNullOrEmpty(patchLevelA, true)
                        ? "0"
                        : patchLevelA);
      Version installedComponentPatchLevelVersion = new Version(StringUtil
               .isNullOrEmpty(patchLevelB, true)
                        ? "0"
                        : patchLevelB);
      return patchComponentPatchLevelVersion
               .compareTo(installedComponentPatchLevelVersion);
   }

   /**
    * Gets the description of the passed ComponentReference's version by
    * aggregating the base version and patch level of the specified component.
    * 
    * @param componentReference
    * @return the description of the passed ComponentReference's version by
    *         aggregating the base version and patch level of the specified
    *         component.
    */
   private String getVersionDescription(
            ComponentReference componentReference)
   {
      return getVersionDescription(componentReference.getVersion(),
               componentReference.getPatchLevel());
   }

   /**
    * Gets the description of the passed PatchInventory.Component's version by
    * aggregating the base version and patch level of the specified component.
    * 
    * @param patchComponent
    * @return the description of the passed PatchInventory.Component's version by
    *         aggregating the base version and patch level of the specified
    *         component.
    */
   private String getVersionDescription(PatchInventory.Component patchComponent)
   {
      return getVersionDescription(patchComponent.getVersion(),
               patchComponent.getPatchLevel());
   }

   /**
    * Gets the description of the passed version information by aggregating the
    * base version and patch level.
    * 
    * @param baseVersion
    * @param patchLevel
    * @return the description of the passed version information by aggregating
    *         the base version and patch level.
    */
   private String getVersionDescription(String baseVersion, String patchLevel)
   {
      String versionDescription = baseVersion;
      // A blank patch level adds nothing. For example, "12.2.1" with level "3" reads "12.2.1
      // <patch level label> 3".
      if (!StringUtil.isNullOrEmpty(patchLevel, true))
      {
         versionDescription = versionDescription + " "
                  + NLS.getString("PatchHandlerImpl.patch.level") + " "
                  + patchLevel;
      }
      return versionDescription;
   }

   @Override
   public void processPatch(Patch patch, boolean rollback,
                            List<File> affectedFiles,
                            PatchCheckResults patchCheckResults)
            throws GdrException
   {
      // Every file of the legacy File list is filed as MODIFIED, because that list has no per-file
      // state.
      Map<FileState, List<Path>> affectedFilePaths = new HashMap<>();
      List<Path> paths = new ArrayList<>();
      affectedFilePaths.put(FileState.MODIFIED, paths);
      for (File file : affectedFiles)
      {
         paths.add(NioHelper.getInstance().getPath(file));
      }
      processPatchUsingPaths(patch,
               rollback,
               affectedFilePaths,
               null,
               patchCheckResults);
   }

   @Override
   public void processPatchUsingPaths(Patch patch, boolean rollback,
                                      Map<FileState, List<Path>> affectedFilePathsMap,
                                      Map<ComponentReference, Map<Path, Path>> overwrittenFilesMap,
                                      PatchCheckResults patchCheckResults)
            throws GdrException
   {
      processPatchUsingPaths(patch,
               rollback,
               affectedFilePathsMap,
               overwrittenFilesMap,
               patchCheckResults,
               false,
               false);
   }

   @Override
   public void processPatchUsingPaths(Patch patch, boolean rollback,
                                      Map<FileState, List<Path>> affectedFilePathsMap,
                                      Map<ComponentReference, Map<Path, Path>> overwrittenFilesMap,
                                      PatchCheckResults patchCheckResults,
                                      boolean metaDataPatch,
                                      boolean disableLibRegen)
            throws GdrException
   {
      processPatchUsingPaths(patch,
               null,
               rollback,
               affectedFilePathsMap,
               overwrittenFilesMap,
               patchCheckResults,
               metaDataPatch,
               disableLibRegen);
   }

   @Override
   public void processPatchUsingPaths(Patch patch,
                                      com.oracle.cie.gdr.dao.pch.Patch daoPatch,
                                      boolean rollback,
                                      Map<FileState, List<Path>> affectedFilePathsMap,
                                      Map<ComponentReference, Map<Path, Path>> overwrittenFilesMap,
                                      PatchCheckResults patchCheckResults,
                                      boolean metaDataPatch,
                                      boolean disableLibRegen)
            throws GdrException
   {
      if (patch == null)
      {
         LocalizedGdrException ex = new LocalizedGdrException("70002");
         _log.throwing(PatchHandlerImpl.class.getName(), "processPatch", ex);
         throw ex;
      }

      // When the caller supplies no check results, they are computed here. Any failure stops the
      // patch before the registry is touched.
      if (patchCheckResults == null)
      {
         patchCheckResults = getPatchCheckResults(patch, rollback);
      }

      Set<ComponentCheckResult> failures = patchCheckResults
               .getFailureResults();
      if (!failures.isEmpty())
      {
         LocalizedGdrException ex = new LocalizedGdrException("70003",
                  null,
                  failures);
         _log.throwing(PatchHandlerImpl.class.getName(), "processPatch", ex);
         throw ex;
      }

      // Copy the current registry
      Registry unmodifiedRegistry = getLockedRegistry().copy();

      // Before the component metadata handlers runs, determine what component
      // definitions have been installed up until this point.
      Map<Reference, Component> previousComponentStates = ComponentMetaDataPatchHandler
               .loadCurrentComponents(this, patchCheckResults);

      // Collect all the affected file paths
      List<Path> affectedFilePaths = new ArrayList<>();
      if (affectedFilePathsMap != null)
      {
         for (List<Path> paths : affectedFilePathsMap.values())
         {
            if (paths != null)
                  affectedFilePaths.addAll(paths);
         }
      }

      try
      {
         boolean registryModified;
         if (metaDataPatch)
         {
            if (!rollback)
            {
               registryModified = ComponentMetaDataPatchHandler
                        .applyUpdatePatchRegistryEntries(this,
                                 patch,
                                 patchCheckResults);
            }
            else
            {
               registryModified = ComponentMetaDataPatchHandler
                        .rollbackUpdatePatchRegistryEntries(this, patch);
            }

            // For a metadata-only patch, changes are persisted only when the registry actually
            // changed.
            unlockRegistry(registryModified);
         }
         else
         {
            // For an update patch, we register metadata and components
            // and generate any required library descriptors
            if (patch.getPatchSubType() != PatchSubType.UPGRADE)
            {
               processUpdatePatch(patch,
                        daoPatch,
                        patchCheckResults,
                        rollback,
                        RegenerationHelper.getInstance());

               // The registry is persisted before product variables and string subs run, so those
               // steps see the new registry. A later failure still triggers revertChanges, which
               // writes the snapshot back.
               unlockRegistry(true);

               updateProductVars(patchCheckResults, previousComponentStates);

               if (!rollback)
               {
                  executeStringSubs(patch, affectedFilePaths, patchCheckResults);
               }
               else
               {
                  // On rollback, restore string subs templates to what they were
                  // originally, by restoring what was backed up during
                  // application of string subs from the specified patch
                  restoreStringSubsTemplateBackup(patch,
                           patchCheckResults,
                           unmodifiedRegistry);
               }

               if (!disableLibRegen)
               {
                  // Regenerate library descriptors as the final stage of update
                  // patch.
                  regenerateLibraries(patch, affectedFilePaths);
               }
            }
            else
            {
               if (!rollback)
               {
                  // -----------------------------------------------
                  // apply distribution replace/remove upgrade patch
                  // -----------------------------------------------
                  try
                  {
                     applyDistributionUpgradePatches(patch);
                  }
                  catch (Exception e)
                  {
                     LocalizedGdrException ex = new LocalizedGdrException("70007", e, getHome());
                     _log.throwing(PatchHandlerImpl.class.getName(), "processPatch", ex);
                     throw ex;
                  }
                  // ---------------------------------------------
                  // apply featureset replace/remove upgrade patch
                  // ---------------------------------------------
                  try
                  {
                     applyFeatureSetUpgradePatches(patch);
                  }
                  catch (Exception e)
                  {
                     LocalizedGdrException ex = new LocalizedGdrException("70008", e, getHome());
                     _log.throwing(PatchHandlerImpl.class.getName(), "processPatch", ex);
                     throw ex;
                  }
                  // -----------------------------------------------
                  // apply component replace/remove upgrade patch
                  // -----------------------------------------------
                  try
                  {
                     applyComponentUpgradePatches(patch,
                              patchCheckResults,
                              affectedFilePaths);
                  }
                  catch (Exception e)
                  {
                     LocalizedGdrException ex = new LocalizedGdrException("70009", e, getHome());
                     _log.throwing(PatchHandlerImpl.class.getName(), "processPatch", ex);
                     throw ex;
                  }
               }
               else
               {
                  // -----------------------------------------------
                  // revert the component changes
                  // -----------------------------------------------
                  try
                  {
                     rollbackComponentUpgradePatches(patch,
                              patchCheckResults,
                              overwrittenFilesMap);
                  }
                  catch (Exception e)
                  {
                     LocalizedGdrException ex = new LocalizedGdrException("70012", e, getHome());
                     _log.throwing(PatchHandlerImpl.class.getName(), "processPatch", ex);
                     throw ex;
                  }
                  // -----------------------------------------------
                  // revert distribution replace/remove upgrade patch
                  // -----------------------------------------------
                  try
                  {
                     rollbackDistributionUpgradePatches(patch);
                  }
                  catch (Exception e)
                  {
                     LocalizedGdrException ex = new LocalizedGdrException("70010", e, getHome());
                     _log.throwing(PatchHandlerImpl.class.getName(), "processPatch", ex);
                     throw ex;
                  }
                  // -----------------------------------------------
                  // revert featureset replace/remove upgrade patch
                  // -----------------------------------------------
                  try
                  {
                     rollbackFeatureSetUpgradePatches(patch);
                  }
                  catch (Exception e)
                  {
                     LocalizedGdrException ex = new LocalizedGdrException("70011", e, getHome());
                     _log.throwing(PatchHandlerImpl.class.getName(), "processPatch", ex);
                     throw ex;
                  }
               }

               unlockRegistry(true);

               updateProductVars(patchCheckResults, previousComponentStates);

               if (!rollback)
               {
                  executeStringSubs(patch, affectedFilePaths, patchCheckResults);
               }
               else
               {
                  // On rollback, restore string subs templates to what they were
                  // originally, by restoring what was backed up during
                  // application of string subs and restoring the templates to
                  // their original state before component changes were made
                  restoreStringSubsTemplateBackup(patch,
                           patchCheckResults,
                           unmodifiedRegistry);
               }

               // Library regeneration is skipped when either the system property or the caller's
               // flag disables it. Update patches honour only the caller's flag.
               if (!Boolean.getBoolean(PatchHandlerImpl._disableSystemLibRegen)
                        && !disableLibRegen)
               {
                  // Regenerate library descriptors as the final stage of upgrade
                  // patch.
                  regenerateLibraries(patch, affectedFilePaths);
               }
            }
         }
      }
      catch (Exception e)
      {
         // Revert errors are only logged, so the original failure is the one that reaches the
         // caller.
         try
         {
            _log.log(Level.SEVERE,
                     "Patch processing failed, attempting to revert changes....",
                     e);

            revertChanges(unmodifiedRegistry);
         }
         catch (Throwable t)
         {
            _log.log(Level.SEVERE, "Failed to revert patching changes.", t);
         }

         // Rethrow the original exception
         throw e;
      }
      finally
      {
         // This runs after any earlier persisting unlock. If the lock was already released, it
         // does nothing further; otherwise the lock is dropped without saving.
         try
         {
            // release the registry lock and don't persist any changes
            unlockRegistry(false);
         }
         catch (GdrException e)
         {
            _log.log(Level.SEVERE, "Failed to unlock registry.", e);
         }
      }

   }

   /**
    * Analyze the Upgrade Patch, and output the changes to be made to the home.
    * 
    * @param distributionsToUpgrade
    *           Distributions set with new versions to upgrade to.
    * @param featureSetsToAdd
    *           Set of FeatureSets needing to be installed. No replacements!
    * @param featureSetsToRemove
    *           Set of FeatureSets needing to be removed. No replacements!
    * @param featureSetsToUpgrade
    *           Set of FeatureSets needing to be upgraded.
    * @param componentsToAdd
    *           Components to install, keyed by their inventory component info
    * @param componentsToRemove
    *           Components to remove. No replacements! No FeatureSet association
    * @param metaDataComponent
    *           Metadata component
    */
   @Override
   public void analyzePatch(Set<Distribution> distributionsToUpgrade,
                            Set<FeatureSet> featureSetsToAdd,
                            Set<FeatureSet> featureSetsToRemove,
                            Set<FeatureSet> featureSetsToUpgrade,
                            Map<InventoryComponentInfo,Component > componentsToAdd,
                            Map<InventoryComponentInfo,Component > componentsToRemove,
                            InventoryComponentInfo metaDataComponent) throws GdrException
    {
        try
        {
           // Call AnalyzeUpgradePatches on each handler
           analyzeDistributionUpgradePatches();
           analyzeFeatureSetUpgradePatches();
           analyzeComponentUpgradePatches();

           //validation: Verify no conflicts between the Home & What's in the distribution, 
           //featureset.xml, or components.xml
           validateMetaData(distributionsToUpgrade, 
                            featureSetsToAdd, 
                            featureSetsToRemove, 
                            featureSetsToUpgrade, 
                            componentsToAdd,  
                            componentsToRemove, 
                            metaDataComponent);
        }
        catch (GdrException e)
        {
           LocalizedGdrException ex = new LocalizedGdrException("70017", e, getHome());
           _log.throwing(PatchHandlerImpl.class.getName(), "analyzePatch", ex);
           throw ex;
        }
        catch (IOException e)
        {
           LocalizedGdrException ex = new LocalizedGdrException("70017", e, getHome());
           _log.throwing(PatchHandlerImpl.class.getName(), "analyzePatch", ex);
           throw ex;
        }
        catch (DataHandlerException e)
        {
           LocalizedGdrException ex = new LocalizedGdrException("70017", e, getHome());
           _log.throwing(PatchHandlerImpl.class.getName(), "analyzePatch", ex);
           throw ex;
        } 
   }

   //Validates the analyzed upgrade metadata against the home and records the
   //check results on the metadata component and the added/removed components
   private void validateMetaData(Set<Distribution> distributionsToUpgrade, 
                                 Set<FeatureSet> featureSetsToAdd, 
                                 Set<FeatureSet> featureSetsToRemove, 
                                 Set<FeatureSet> featureSetsToUpgrade, 
                                 Map<InventoryComponentInfo,Component > componentsToAdd, 
                                 Map<InventoryComponentInfo,Component > componentsToRemove, 
                                 InventoryComponentInfo metaDataComponent) throws GdrException
   {  
      if (null != metaDataComponent)
      {
         // --- Metadata Component ---
         PatchInventoryImpl im = new PatchInventoryImpl(); 
         PatchInventoryImpl.ComponentImpl metaDataPatchComponent = im.new ComponentImpl(metaDataComponent.getName(), 
                                                                                        metaDataComponent.getVersion(), 
                                                                                        metaDataComponent.getPatchLevel(), 
                                                                                        "");
         // create the result object.
         ComponentCheckResult metaDataCompCheckResult = PatchFactoryImpl.instance().createComponentCheckResult(
                                                                                              metaDataPatchComponent);
         metaDataCompCheckResult.setResult(Result.PROCESS_COMPONENT);
         
         // No Singleton check needed for oracle.nextgen.metadata

         // getting FeatureSets to install - and for each of them...
         for (FeatureSet feature : featureSetsToAdd)
         {
            Distribution dist = null;

            for (Map.Entry<Distribution, Set<FeatureSet>> entry : getFeatureSetMetaDataPatchHandler() .getDistributionMap().entrySet())
            {
               if (entry.getValue().contains(feature))
               {
                  dist = entry.getKey();
                  break;
               }
            }
            if (dist != null)
            {
               //FeatureSets found in featuresets.xml
               for (DistributionTarget dt : getHome().getInstalledDistributions())
               {
                  Set<FeatureSet> installedFeatures = dt.getInstalledFeatureSets();
                  //FeatureSets found in a currently installed distributions
                  if (dt.getDistributionName().equals(dist.getName()))
                  {
                     //FeatureSets found in a currently installed distributions featuresets.xml
                     if (installedFeatures.contains(feature))
                     {
                        _log.warning("FeatureSet " + feature.getName() + " " + feature.getVersion() + " is already installed. Skipping.");
                     }
                     else
                     {
                        for (FeatureSet installedFeature : installedFeatures)
                        {
                           if (installedFeature.getName().equals(feature.getName()))
                           {     
                              // Another version of a singleton feature set in the same
                              // distribution blocks the install. For a non-singleton one, the
                              // search simply stops at the first name match.
                              if( feature.isSingleton() )
                              {
                                 metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
                                 String details = "FeatureSet "  +
                                                  installedFeature.getName() + " " + 
                                                  installedFeature.getVersion() + " is already installed in the Home and is singleton. " + 
                                                  "Installation of version " + 
                                                  feature.getVersion() + 
                                                  " can't proceed";
                                 metaDataCompCheckResult.setDetails(details);
                                 _log.severe(details);
                              }

                              break;
                           }
                        }
                     }
                  }  
                  //The FeatureSet Dist and one of the currently Installed Distribution are different
                  else
                  {
                     for (FeatureSet installedFeature : installedFeatures)
                     {
                        if (installedFeature.getName().equals(feature.getName()) )
                        {     
                           //The installed version is higher
                           if (VersionHelper.compare(installedFeature.getVersion(), feature.getVersion()) > 0)
                           {
                              metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
                              String details = "FeatureSet " + 
                                               feature.getName() + " " + 
                                               feature.getVersion() + 
                                               " already has a higher version installed as part of Distribution " +
                                               dt.getDistributionName() + " " + 
                                               dt.getDistributionVersion();
                              metaDataCompCheckResult.setDetails(details);
                              _log.severe(details);

                              break;
                           }
                        }
                     }
                  }
               }
            }
            else
            {
               //FeatureSet not found in featuresets.xml
               metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
               String details = "Distribution not found for FeatureSet " 
                                  + feature.getName() + " " + feature.getVersion();
               metaDataCompCheckResult.setDetails(details);
               _log.severe(details);
               // This break ends the whole add loop, so later feature sets are not checked.
               break;
            }
         }

         // Getting FeatureSets to remove
         for (FeatureSet feature : featureSetsToRemove)
         {
            FeatureSetReference featureRef = new FeatureSetReference(feature.getName(), feature.getVersion());
            Distribution dist = null;

            for (Map.Entry <Distribution,Set<FeatureSet>> entry : getFeatureSetMetaDataPatchHandler().getDistributionMap().entrySet())
            {
               if (entry.getValue().contains(feature))
               {
                  dist = entry.getKey();
                  break;
               }
            }
            if (dist == null)
            {
               _log.warning("Distribution not found for FeatureSet " + feature.getName() + " " + 
                            feature.getVersion() + ", the featureset will be deinstalled from all distributions.");
               // This break leaves the remove loop entirely, skipping all remaining feature sets.
               break;
            }
            
            for(DistributionTarget dt : getHome().getInstalledDistributions())
            {
               if(dt.getDistributionName().equals(dist.getName()))
               {
                  // Check if featureSet is installed in the Home
                  if (null == dt.getFeatureSet(feature.getName(), feature.getVersion()))
                  {
                     _log.warning("FeatureSet " + feature.getName() + " " + feature.getVersion() + " is not currently installed for Distribution " +
                               dt.getDistributionName() + " " + dt.getDistributionVersion() +  
                               ". Skipping deinstallation.");
                     break;
                  }
                  // check if featureset is still referenced by the distribution
                  for (FeatureSetGroup fsGroup : dt.getDistribution().getFeatureSetGroups())
                  {
                     if(fsGroup.getFeatures().contains(featureRef))
                     {
                        // With no distribution upgrades, a feature set that is still referenced by
                        // an installed distribution cannot be removed.
                        if (distributionsToUpgrade.isEmpty())
                        {
                           metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
                           String details = "Reference for FeatureSet " + 
                                            feature.getName() + " " + 
                                            feature.getVersion() + 
                                            " has not been removed from installed distribution " +
                                            dt.getDistributionName() + " " + 
                                            dt.getDistributionVersion();
                           metaDataCompCheckResult.setDetails(details);
                           _log.severe(details);
                           break;
                        }
                        // check if FeatureSet ref is in any group of any distribution to upgrade.
                        for (Distribution distTu : distributionsToUpgrade)
                        {
                           if (distTu.getName().equals(dt.getDistributionName()))
                           {
                              for (FeatureSetGroup fsGroupTu : distTu.getFeatureSetGroups())
                              {
                                 if(fsGroupTu.getFeatures().contains(featureRef))
                                 {
                                    metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
                                    String details = "Reference for FeatureSet " + 
                                                      feature.getName() + " " + 
                                                      feature.getVersion() + 
                                                      " has not been removed from installed distribution " +
                                                      dt.getDistributionName() + " " + 
                                                      dt.getDistributionVersion();
                                    metaDataCompCheckResult.setDetails(details);
                                    _log.severe(details);
                                    break;
                                 }//found matching featureSet ref
                              }//for fsGroupTu
                              if(metaDataCompCheckResult.getResult().equals(Result.METADATA_ERROR)) break;
                           }
                        } //for distTU
                        if(metaDataCompCheckResult.getResult().equals(Result.METADATA_ERROR)) break;
                     }
                  }
               }
            }
         } 

         
         // and for featureSetToUpgrade...
         for (FeatureSet feature : featureSetsToUpgrade)
         {
            boolean found = false;
            Distribution dist = null;
            for (Map.Entry<Distribution, Set<FeatureSet>> entry : 
                 getFeatureSetMetaDataPatchHandler().getDistributionMap().entrySet())
            {
               if (entry.getValue().contains(feature))
               {
                  dist = entry.getKey();
                  break;
               }
            }
            // Singleton feature sets without a distribution are not warned about.
            if (dist == null && !feature.isSingleton())
            {
               _log.warning("Distribution not found for FeatureSet " + 
                            feature.getName() + " " + feature.getVersion());
            }
            for (DistributionTarget dt : getHome().getInstalledDistributions())
            {
               Set<FeatureSet> installedFeatures;
               installedFeatures = dt.getInstalledFeatureSets();
               if (dist != null && dt.getDistributionName().equals(dist.getName()))
               {
                  //check to see whether this FeatureSet to be Upgraded is already installed
                  if (installedFeatures.contains(feature))
                  {
                     found = true;
                     _log.warning("FeatureSet " + feature.getName() + " " + 
                                  feature.getVersion() + " is already installed. Skipping.");
                  }
                  else
                  {
                     //Check to see if version is higher than any currently installed FeatureSet
                     for (FeatureSet installedFeature : installedFeatures)
                     {
                        if (installedFeature.getName().equals(feature.getName()))
                        {
                           found = true;
                           //don't throw exception, just warn and skip, no one can predict the future...      
                           if (VersionHelper.compare(installedFeature.getVersion(), feature.getVersion()) > 0)
                           {
                              _log.warning("FeatureSet " + installedFeature.getName() + " " + 
                                         installedFeature.getVersion() + " is already installed in the Home. " + 
                                         "Upgrade of version " + 
                                         feature.getVersion() + 
                                         " will be skipped.");
                           }
                           break;              
                        }
                     }
                  }

                  if (!found)
                     _log.warning("FeatureSet " + feature.getName() + " not found in the distribution " + dist + ", upgrade can't continue.");
               }//end if distribution matched

               if (found)
                  break;
            }
         }

         //If no errors thus far. Validate a mocked up Home from the Patched contents.
         if(!metaDataCompCheckResult.getResult().isMetaDataError())
         {
                              
            // create existing + new features - to remove
            Set<FeatureSet> installedFeatures = getHome().getInstalledFeatures();
            // Note :Get Upgrade Set of feature contains info on upgrade/patch. Take that of it to mocked up set.
            for(FeatureSet featureToUpgrade : featureSetsToUpgrade)
            {
               Iterator <FeatureSet> it = installedFeatures.iterator();
               while (it.hasNext())
               {
                  FeatureSet installedFeature = it.next();
                  if(installedFeature.getName().equals(featureToUpgrade.getName()))
                  {
                     // Only a strictly newer upgrade replaces an installed feature set of the same
                     // name, and only the first such match is replaced.
                     if (VersionHelper.compare(featureToUpgrade.getVersion(), installedFeature.getVersion()) > 0)
                     {
                        featureToUpgrade.addReplaces(installedFeature);
                        it.remove();
                        break;
                     }
                  }
               }
            }
            installedFeatures.addAll(featureSetsToUpgrade);
            installedFeatures.removeAll(featureSetsToRemove);
   
            // Check against what would be the new assembly
            Set<FeatureSet>  selectionFeatures = new HashSet<FeatureSet>();
            selectionFeatures.addAll(installedFeatures); //post removed, include upgrades
            selectionFeatures.addAll(featureSetsToAdd );    
   
            // get the selectableTarget for the features
            FeatureSelectionTarget selectionTarget = 
                     FeatureSelectionTargetFactory.getFeatureSelectionTarget(selectionFeatures, null);

            // Note: don't need to check for OrderedDependencies..which is done on each entry
            // Only need to verify preRequisites
            List<FeatureSet> ordered = selectionTarget.getOrderedItems();
            // if it throws exception, catch it and create metadata error
            try
            {
               for (FeatureSet feature : ordered)
               {
                  if (!selectionTarget.isInstalled(feature))
                  {
                     if (!selectionTarget.isSelected(feature))
                     {
                        selectionTarget.selectWithPrerequisites(feature, true);
                     }
                  }
               }
            } catch (Exception e) {
               String details = "Error validating the FeatureSet metadata: " + e.getMessage();
               _log.severe(details);
               _log.throwing(getClass().getName(), "validateMetaData", e);
               metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
               metaDataCompCheckResult.setDetails(details);
            }
         }
         // set results 
         ((InventoryComponentInfoImpl) metaDataComponent).setComponentCheckResult(metaDataCompCheckResult);
         
         // --- 
         // getting Components to install - and for each of them...
         for (Map.Entry<InventoryComponentInfo, Component> compEntry : componentsToAdd.entrySet())
         {
            Component comp = compEntry.getValue();
            boolean found = false;

            PatchInventoryImpl.ComponentImpl patchComponent = im.new ComponentImpl(comp.getName(), 
                                                                                   comp.getVersion(), 
                                                                                   comp.getPatchLevel(), "");

            ComponentCheckResult compCheckResult = PatchFactoryImpl.instance().createComponentCheckResult(patchComponent);

            //component could already be installed..
            if(getHome().getInstalledComponent(comp.getName(), comp.getVersion(), comp.getPatchLevel()) != null)
            {
               found = true;
               compCheckResult.setResult(Result.PROCESSING_NOT_REQUIRED);
            }

            //check to see if component is associated to a Featureset in the 
            //getComponentMetaDataPatchHandler() Map  
            if (!found)
            {
               for (Map.Entry <FeatureSet,Set<Component>> entry : 
                    getComponentMetaDataPatchHandler().getFeatureSetMap().entrySet())
               {
                  if (entry.getValue().contains(comp))
                  {
                     found = true;
                     compCheckResult.setResult(Result.PROCESS_COMPONENT);
                     //the component takes the singleton setting of its parent FeatureSet
                     comp.setSingleton(entry.getKey().isSingleton());
                     break;
                  }
               }
            }
            if (found)
            {
               // check for Singleton anomalies where the installed or the new Comp is singleton
               for (ComponentReference installedComp : getHome().getInstalledComponents())
               {
                  if (installedComp.getName().equals(comp.getName())
                           && compCheckResult.getResult() != Result.PROCESSING_NOT_REQUIRED)
                  {
                     // Any installed component with the same name conflicts if either side is
                     // singleton. The already-installed case above is not checked, so it keeps
                     // its processing-not-required result.
                     if( installedComp.isSingleton() || comp.isSingleton() )
                     {
                        found = true;
                        String details = "Component " +
                                         comp + " singleton: " + comp.isSingleton() +
                                         " cannot be installed because component " +
                                         installedComp + " singleton: " + installedComp.isSingleton() +
                                         " is already installed in the Home.";
                        compCheckResult.setResult(Result.METADATA_ERROR);
                        compCheckResult.setDetails(details);
                        _log.severe(details);
                        break;
                     }
                     
                  }
               }
            }
            else
            {
               String details = "Unable to calculate parent FeatureSet for component " + comp;
               compCheckResult.setResult(Result.METADATA_ERROR);
               compCheckResult.setDetails(details);
               _log.severe(details);
            }

            //set result
            ((InventoryComponentInfoImpl) compEntry.getKey()).setComponentCheckResult(compCheckResult);
         }
         
         // --- 
         // removing Components
         for (Map.Entry<InventoryComponentInfo, Component> compEntry : componentsToRemove .entrySet())
         {
            Component comp = compEntry.getValue();
            boolean found = false;

            PatchInventoryImpl.ComponentImpl patchComponent = im.new ComponentImpl(comp.getName(), 
                                                                                   comp.getVersion(), 
                                                                                   comp.getPatchLevel(), "");

            // create the result object.
            ComponentCheckResult compCheckResult = PatchFactoryImpl.instance().createComponentCheckResult(
                                                                                        patchComponent);
            //check to see if component is associated to a Featureset in the 
            //getComponentMetaDataPatchHandler() Map  
            for (Map.Entry <FeatureSet,Set<Component>> entry : 
                              getComponentMetaDataPatchHandler().getFeatureSetMap().entrySet())
            {
               if (entry.getValue().contains(comp))
               {
                  found = true;
                  compCheckResult.setResult(Result.PROCESS_COMPONENT);
                  break;
               }
            }
            //component didn't find its featureset, parent check. Signal warning
            if (!found)
            {
               if (null == getHome().getInstalledComponent(comp.getName(),
                        comp.getVersion()))
               {
                  compCheckResult.setResult(Result.IGNORE_NOT_FOUND);
               }  
               else
               {
                  String details = "Parent FeatureSet for Component " + comp.getName() + " " +
                                   comp.getVersion() + " could not be calculated.";
                  _log.severe(details);
                  compCheckResult.setResult(Result.METADATA_ERROR);
                  compCheckResult.setDetails(details);
               }
            }
            //set result
            ((InventoryComponentInfoImpl) compEntry.getKey()).setComponentCheckResult(compCheckResult);
         }  
      }
   }

   /**
    * Revert any changes made as a result of a failure in processing the patch for
    * a home. This method will:
    * <ul>
    * <li>Reset the registry to it's unmodified state.</li>
    * <li>Revert the registry changes to disk.</li>
    * <li>Delete the files that were created in processing the patch.
    * <ul>
    * 
    * @param unmodifiedRegistry
    * @throws GdrException
    */
   private void revertChanges(Registry unmodifiedRegistry)
            throws GdrException
   {

      // If the registry is not locked, reset any registry updates and persist
      if (!getHome().isRegistryLocked() && unmodifiedRegistry != null)
      {

         // Get the locked registry
         Registry registry = getLockedRegistry();

         // Reset the registry
         registry.setDistributions(unmodifiedRegistry.getDistributions());
         registry.setSessions(unmodifiedRegistry.getSessions());

         // Persist the changes
         unlockRegistry(true);
      }

      // Delete the files that were created during patch processing
      for (Path file : getCreatedFiles())
      {
         try
         {
            Files.delete(file);
         }
         catch (IOException e)
         {
            _log.log(Level.SEVERE, "Failed to delete file: " + file, e);
         }
      }
   }

   /**
    * Process an update patch (apply or rollback) by delegating to
    * ComponentMetaDataHandler and FeatureSetMetaDataHandler, then updates the
    * registry entries for the patch.
    * 
    * @param patch
    * @param daoPatch
    *           Optional DAO representation of the patch.
    * @param patchCheckResults
    * @param rollback
    * @param libraryRegenerationHelper
    *           An object which tracks the modified files
    * @throws GdrException
    */
   @Override
   public void processUpdatePatch(Patch patch,
                                  com.oracle.cie.gdr.dao.pch.Patch daoPatch,
                                  PatchCheckResults patchCheckResults,
                                  boolean rollback,
                                  RegenerationHelper libraryRegenerationHelper)
            throws GdrException
   {
      // Retrieve information about apply or rollback.
      Set<String> patchIDs = new HashSet<>(Arrays.asList(patch.getPatchUpi()));
      processUpdatePatch(daoPatch,
               patchIDs,
               rollback,
               libraryRegenerationHelper,
               true,
               false);

      // Update patch metadata for registry
      if (!rollback)
      {
         ComponentMetaDataPatchHandler
                  .applyUpdatePatchRegistryEntries(this,
                           patch,
                           patchCheckResults);
         FeatureSetMetaDataPatchHandler
                  .applyUpdatePatchRegistryEntries(this,
                           patch,
                           libraryRegenerationHelper.getModifiedFeatureSets());
      }
      else
      {
         ComponentMetaDataPatchHandler
                  .rollbackUpdatePatchRegistryEntries(this,
                           patch);
         FeatureSetMetaDataPatchHandler
                  .rollbackUpdatePatchRegistryEntries(this,
                           patch);
      }
   }

   /**
    * Process an update patch without a DAO patch.
    * 
    * @param patch
    * @param patchCheckResults
    * @param rollback
    *           Set to true if this call corresponds to a rollback.
    * @param libraryRegenerationHelper
    *           An object which tracks the modified files
    * @throws GdrException
    */
   public void processUpdatePatch(Patch patch,
                                  PatchCheckResults patchCheckResults,
                                  boolean rollback,
                                  RegenerationHelper libraryRegenerationHelper)
            throws GdrException
   {
      processUpdatePatch(patch,
               null,
               patchCheckResults,
               rollback,
               libraryRegenerationHelper);
   }

   @Override
   public void processUpdatePatch(String patchID,
                                  boolean rollback,
                                  RegenerationHelper regenerationHelper)
            throws GdrException
   {
      Set<String> patchIDs = new HashSet<>(Arrays.asList(patchID));
      processUpdatePatch(patchIDs, rollback, regenerationHelper, false, false);
   }

   @Override
   public void processUpdatePatch(Set<String> patchIDs,
                                  boolean rollback,
                                  RegenerationHelper regenerationHelper)
            throws GdrException
   {
      // The public set-based entry point backs up the deleted metadata files; the single-id entry
      // point does not.
      processUpdatePatch(patchIDs, rollback, regenerationHelper, false, true);
   }

   private void processUpdatePatch(Set<String> patchIDs,
                                   boolean rollback,
                                   RegenerationHelper regenerationHelper,
                                   boolean internal,
                                   boolean backupFiles)
            throws GdrException
   {
      processUpdatePatch(null,
               patchIDs,
               rollback,
               regenerationHelper,
               internal,
               backupFiles);
   }

   /**
    * Process an update patch by delegating to ComponentMetaDataHandler and
    * FeatureSetMetaDataHandler.
    * 
    * This method populates the RegenerationHelper object which can be used to
    * optimize file processing for library regeneration.
    * 
    * @param daoPatch
    *           Optional DAO representation of the patch.
    * @param patchIDs
    *           Main UPI associated with an update patch (optional reported
    *           patch UPIs that have been superseded).
    * @param rollback
    *           Is this patch being applied or rolled back.
    * @param regenerationHelper
    *           An object which tracks the modified files
    * @param internal
    *           Set to true to skip refreshing the Home after applying the
    *           patch.
    * @param backupFiles
    *           When deleting metadata files corresponding to this patch (e.g.
    *           on rollback), copy the file to a backup folder specific to this
    *           patch.
    * @throws GdrException
    */
   private void processUpdatePatch(com.oracle.cie.gdr.dao.pch.Patch daoPatch,
                                   Set<String> patchIDs,
                                   boolean rollback,
                                   RegenerationHelper regenerationHelper,
                                   boolean internal,
                                   boolean backupFiles)
            throws GdrException
   {
      if (!rollback)
      {
         // ------------------------------------------------------------------------
         // Deploy the contents of the update patch for an apply/reapply
         // operation: feature set updates first, then component updates.
         // ------------------------------------------------------------------------
         try
         {
            // -------------------------------
            // apply all upgrade feature patch
            // -------------------------------
            Map<String,Set<FeatureSet>> affectedFeatures = 
                     FeatureSetMetaDataPatchHandler.processFeatureSetUpdatePatches(this);
            regenerationHelper.addModifiedFeatureSets(affectedFeatures);

            // --------------------------------
            // apply all upgrade component patch
            // --------------------------------
            Map<String,Set<Component>> affectedComponents =
                     ComponentMetaDataPatchHandler.processComponentUpdatePatches(this, daoPatch);
            regenerationHelper.addModifiedComponents(affectedComponents);
            
            // Refresh the Home so the modified metadata is visible, unless
            // this is an internal call
            if ( !internal &&
                 ( !affectedFeatures.isEmpty() ||
                   !affectedComponents.isEmpty() ) )
            {
               _home.refresh();
            }

         }
         catch (Exception e)
         {
            LocalizedGdrException ex = new LocalizedGdrException("70005", e, getHome());
            _log.throwing(PatchHandlerImpl.class.getName(), "processUpdatePatch", ex);
            throw ex;
         }
      }
      else
      {
         // ------------------------------------------------------------------------
         // For rollback operation, we do the inverse of apply, removing the
         // component and feature set updates of the patch.
         // ------------------------------------------------------------------------
         try
         {
            // Always do components before features.
            Map<String,Set<Component>> affectedComponents =
                     ComponentMetaDataPatchHandler.removeComponentUpdatePatch(this,
                              patchIDs,
                              backupFiles);
            regenerationHelper.addModifiedComponents(affectedComponents);
   
            Map<String,Set<FeatureSet>> affectedFeatures =
                     FeatureSetMetaDataPatchHandler.removeFeatureSetUpdatePatch(this,
                              patchIDs);
            regenerationHelper.addModifiedFeatureSets(affectedFeatures);
         }
         catch (Exception e)
         {
            LocalizedGdrException ex = new LocalizedGdrException("70006", e, getHome());
            _log.throwing(PatchHandlerImpl.class.getName(), "processUpdatePatch", ex);
            throw ex;
         }
      }
   }

   /**
    * Delegate to DistributionMetaDataPatchHandler to analyze upgrade patches.
    * 
    * @throws GdrException
    * @throws IOException
    * @throws DataHandlerException
    */
   private void analyzeDistributionUpgradePatches() throws GdrException, IOException,
                                                   DataHandlerException
   {
      _distributionMetaDataPatchHandler.analyzeUpgradePatches();
   }

   /**
    * Delegate to DistributionMetaDataPatchHandler to apply upgrade patches.
    * Note that a patch handler was created in the constructor.
    * 
    * @throws GdrException
    * @throws IOException
    * @throws DataHandlerException
    */
   private void applyDistributionUpgradePatches(Patch patch)
            throws GdrException, IOException, DataHandlerException
   {
      _distributionMetaDataPatchHandler.setPatch(patch);
      _distributionMetaDataPatchHandler.applyUpgradePatches();
   }
   
   /**
    * Delegate to DistributionMetaDataPatchHandler to rollback upgrade patches.
    * 
    * @throws GdrException
    * @throws IOException
    * @throws DataHandlerException
    */
   private void rollbackDistributionUpgradePatches(Patch patch)
            throws GdrException, IOException, DataHandlerException
   {
      // Rollback uses a fresh handler bound to this patch instead of the shared one built in the
      // constructor.
      DistributionMetaDataPatchHandler distributionMetaDataPatchHandler =
               new DistributionMetaDataPatchHandler(this, patch);
      distributionMetaDataPatchHandler.rollbackUpgradePatches();
   }

   /**
    * Delegate to FeatureSetMetaDataPatchHandler to analyze upgrade patches.
    * 
    * @throws GdrException
    * @throws IOException
    * @throws DataHandlerException
    */
   private void analyzeFeatureSetUpgradePatches() throws GdrException, IOException,
                                                   DataHandlerException
   {
      _featureSetMetaDataPatchHandler.analyzeUpgradePatches();
   }

   /**
    * Delegate to FeatureSetMetaDataPatchHandler to apply upgrade patches. Note
    * that a patch handler was created in the constructor.
    * 
    * @throws GdrException
    * @throws IOException
    * @throws DataHandlerException
    */
   private void applyFeatureSetUpgradePatches(Patch patch)
            throws GdrException, IOException, DataHandlerException
   {
      _featureSetMetaDataPatchHandler.setPatch(patch);
      _featureSetMetaDataPatchHandler.applyUpgradePatches();
   }
   
   /**
    * Delegate to FeatureSetMetaDataPatchHandler to rollback upgrade patches.
    * 
    * @throws GdrException
    * @throws IOException
    * @throws DataHandlerException
    */
   private void rollbackFeatureSetUpgradePatches(Patch patch)
                    throws GdrException, IOException, DataHandlerException
   {
      FeatureSetMetaDataPatchHandler featureSetMetaDataPatchHandler =
               new FeatureSetMetaDataPatchHandler(this, patch);
      featureSetMetaDataPatchHandler.rollbackUpgradePatches();
   }

   /**
    * Delegate to ComponentMetaDataPatchHandler to analyze upgrade patches.
    * 
    * @throws GdrException
    * @throws IOException
    * @throws DataHandlerException
    */
   private void analyzeComponentUpgradePatches() throws GdrException, IOException,
                                                 DataHandlerException
   {
      _componentMetaDataPatchHandler.analyzeUpgradePatches();
   }

   /**
    * Delegate to ComponentMetaDataPatchHandler to apply upgrade patches. Note
    * that a patch handler was created in the constructor.
    * 
    * @throws GdrException
    * @throws IOException
    * @throws DataHandlerException
    */
   private void applyComponentUpgradePatches(Patch patch,
            PatchCheckResults patchCheckResults, List<Path> affectedFilePaths)
            throws GdrException, IOException, DataHandlerException
   {
      _componentMetaDataPatchHandler.setPatch(patch);
      _componentMetaDataPatchHandler.setPatchCheckResults(patchCheckResults);
      _componentMetaDataPatchHandler.setAffectedFilePaths(affectedFilePaths);
      _componentMetaDataPatchHandler.applyUpgradePatches();
   }
   
   /**
    * Delegate to ComponentMetaDataPatchHandler to rollback upgrade patches.
    * 
    * @throws GdrException
    * @throws IOException
    * @throws DataHandlerException
    */
   private void rollbackComponentUpgradePatches(Patch patch,
            PatchCheckResults patchCheckResults,
            Map<ComponentReference,Map<Path,Path>> overwrittenFilesMap)
            throws GdrException, IOException, DataHandlerException
   {
      ComponentMetaDataPatchHandler componentMetaDataPatchHandler =
               new ComponentMetaDataPatchHandler(this, patch,
                        patchCheckResults, null);
      componentMetaDataPatchHandler.setOverwrittenFiles(overwrittenFilesMap);
      componentMetaDataPatchHandler.rollbackUpgradePatches();
      // restore any overwritten files
      componentMetaDataPatchHandler.restoreOverwrittenFiles();
   }

   /**
    * Executes string subs according to the string substitution metadata
    * provided by components
    * 
    * @param patch
    * 
    * @param affectedFiles
    *           The List of Path objects representing files that are affected by
    *           the patch
    * @param patchCheckResults
    * @throws GdrException
    */
   @SuppressWarnings("javadoc")
   private void executeStringSubs(Patch patch, List<Path> affectedFiles,
            PatchCheckResults patchCheckResults) throws GdrException
   {
      // No "processed" components or no "affected" files mean we do not have
      // to execute string subs
      Set<ComponentCheckResult> processedComponents =
               patchCheckResults
                        .getComponentCheckResults(Result.PROCESS_COMPONENT);
      // String subs run only when components were processed and files were affected. Even then,
      // only groups that touch affected files are run.
      if (!processedComponents.isEmpty() && affectedFiles != null
               && !affectedFiles.isEmpty())
      {
         boolean globalObjectStoreInitialized = false;

         // Aggregated list of StringsubsGroups for components
         Map<Component, List<StringsubsGroup>> stringSubGroupMap =
                  new LinkedHashMap<Component, List<StringsubsGroup>>();

         // Retrieve default string substitution object store and current home
         Home home = getHome();
         VariableResolverService variableService =
                  VariableResolverService.getVariableResolverService();

         ComponentHelper compHelper =
                  ComponentHelper.getInstance(home.getClassLoader());
         Path componentMetadataHome =
                  home.getMetaDataHome().getComponentMetaDataHomePath();

         for (ComponentCheckResult componentCheckResult : processedComponents)
         {
            PatchInventory.Component patchComponent =
                     componentCheckResult.getComponent();
            if ("oracle.nextgen.metadata".equals(patchComponent.getName()))
               continue;
            Reference compRef =
                     new QuickReference(patchComponent.getName(), patchComponent
                              .getVersion());
            // The cache is shared with updateProductVars, so each component archive is loaded at
            // most once per handler. A component that fails to load is skipped for string subs.
            Component component = _componentCache.get(compRef);
            if (component == null)
            {
               try
               {
                  component =
                           compHelper.getComponentArchiveFromShipHome(
                                    componentMetadataHome, compRef);
                  _componentCache.put(compRef, component);
               }
               catch (Exception e)
               {
                  _log.log(Level.WARNING, "Failed to load component: "
                           + compRef, e);
                  continue;
               }
            }

            Stringsubs componentStringSubs = component.getStringsubs();
            List<StringsubsGroup> stringSubsGroups =
                     (componentStringSubs != null ? componentStringSubs
                              .getGroups() : null);
            if (stringSubsGroups != null && !stringSubsGroups.isEmpty())
            {
               // Initialize the global env variables when we find the first
               // component with string subs
               if (!globalObjectStoreInitialized)
               {
                  if (getStringSubsEnvHandler() != null)
                  {
                     getStringSubsEnvHandler().initVariables(
                              variableService.getGlobalObjectStore());
                  }
                  globalObjectStoreInitialized = true;
               }

               // Populate component location variables.
               component
                        .setComponentTargets(ComponentMetaDataPatchHandler
                                 .getComponentTargets(home, component));

               // Tokens defined in the component should be able to be part of
               // other tokens and/or
               // values. Therefore, when the string substitution properties are
               // initialized, local
               // namespace variable may refer to tokens defined in component
               // metadata. Therefore,
               // we must first obtain an object store for the component to get
               // resolved
               // namespace, and then initialize the variables for the component
               // after this is
               // retrieved so that any component tokens referenced are resolved
               // before string
               // substitution is done.

               IObjectStore componentObjectStore =
                        variableService.getObjectStore(component.getNamespace());
               compHelper.initComponentVariables(Collections
                                .singletonList(component), variableService);

               // for federated homes, we need to add in any string subs
               // properties as we did for the current home.
               Set<Home> fohSet = home.getAllFederatedHomes(true);
               for (Home foh : fohSet)
               {
                  if (!HomeHelper.isLegacyHome(foh.getHomePath()))
                  {
                     for (String productFamily : foh.getProductFamilies())
                     {
                        componentObjectStore
                                 .storeAll(ProductFamilyService
                                          .getInstance()
                                          .generateProductFamilyVariables(
                                                   productFamily, foh.getHome()
                                                            .getAbsoluteFile()));
                     }
                  }
               }

               // detect which string subs properties need to be executed
               for (StringsubsGroup stringsubsGroup : stringSubsGroups)
               {
                  Map<Path, StringsubsFileEntry> patchedStringSubsFileEntries =
                           new LinkedHashMap<Path, StringsubsFileEntry>();

                  List<StringsubsFileEntry> fileEntries =
                           stringsubsGroup.getFileEntries();
                  for (StringsubsFileEntry fileEntry : fileEntries)
                  {
                     // File entry names may contain variables, so they are resolved before being
                     // matched against the affected paths.
                     Path stringSubFile =
                              NioHelper.getInstance().getPath(
                                       componentObjectStore.substitute(fileEntry
                                                .getName()));
                     if (affectedFiles.contains(stringSubFile))
                     {
                        patchedStringSubsFileEntries.put(stringSubFile,
                                 fileEntry);
                     }
                  }

                  // only need to run the string subs file groups that had files
                  // in the affected files list
                  if (!patchedStringSubsFileEntries.isEmpty())
                  {
                     // The group's file entries are replaced by only the affected ones. This
                     // changes the cached component's group too.
                     stringsubsGroup.setFileEntries(new ArrayList<StringsubsFileEntry>(
                              patchedStringSubsFileEntries.values()));
                     List<StringsubsGroup> groups =
                              stringSubGroupMap.get(component);
                     if (groups == null)
                     {
                        groups = new ArrayList<StringsubsGroup>();
                        stringSubGroupMap.put(component, groups);
                     }
                     groups.add(stringsubsGroup);
                  }
               }

            }
         }

         if (!stringSubGroupMap.isEmpty())
         {
            try
            {
               // create the string subs backup directory structure
               Path templatesLoc =
                        home.getInventoryDirectoryPath().toRealPath().resolve(
                                 "Templates");
               Path templatesBackup =
                        home.getInventoryDirectoryPath().toRealPath().resolve(
                                 "Templates-Backup");
               Path originalTemplatesBackup =
                        templatesBackup.resolve("originals");

               // The pristine templates are copied only once, on the first patch that runs string
               // subs. Later patches keep that first copy.
               if (!Files.exists(originalTemplatesBackup)
                        && Files.isDirectory(templatesLoc))
               {
                  Map<Path, Path> filesCopied =
                           copyDirectory(templatesLoc, originalTemplatesBackup);

                  if (getStringSubsEnvHandler() != null)
                  {
                     getStringSubsEnvHandler().fixBackupPermissions(
                              convertFileMapToStringPaths(filesCopied));
                  }
               }

               for (Map.Entry<Component, List<StringsubsGroup>> entry : stringSubGroupMap
                        .entrySet())
               {
                  StringsubsDefinition stringSubsDefinition =
                           ComponentHelper.getInstance(home.getClassLoader())
                                    .getStringsubsDefinition(entry.getKey(),
                                             entry.getValue());
                  IObjectStore componentObjectStore =
                           variableService.getObjectStore(entry.getKey()
                                    .getNamespace());

                  Map<String, String> backupFiles =
                           ComponentHelper
                                    .getInstance(home.getClassLoader())
                                    .stringsub(
                                             stringSubsDefinition,
                                             componentObjectStore,
                                             templatesLoc,
                                             home.getHome().getAbsolutePath());
                  if (getStringSubsEnvHandler() != null)
                  {
                     getStringSubsEnvHandler().fixBackupPermissions(backupFiles);
                  }
                  Path templatesBackupPatchDir =
                           templatesBackup.resolve(patch.getPatchUpi()).resolve(
                                    entry.getKey().getName() + "_"
                                             + entry.getKey().getVersion());
                  Map<String, String> patchBackupFiles =
                           new HashMap<String, String>();
                  for (String backupPath : backupFiles.values())
                  {
                     // Each backup path is assumed to sit under templatesLoc. The prefix plus one
                     // separator is removed to get the relative path; for example, with
                     // templatesLoc "/inv/Templates", "/inv/Templates/a/b.xml" becomes "a/b.xml".
                     Path patchDirBackupFile =
                              templatesBackupPatchDir.resolve(backupPath
                                       .substring(templatesLoc.toString()
                                                .length() + 1));
                     // The first backup of a file for this patch is kept, so it stays the earliest
                     // version.
                     if (!Files.exists(patchDirBackupFile))
                     {
                        Path backupFile =
                                 NioHelper.getInstance().getPath(backupPath);
                        NioCopy.copyFile(backupFile, patchDirBackupFile);
                        patchBackupFiles.put(backupPath, patchDirBackupFile
                                 .toAbsolutePath().toString());
                     }
                  }
                  if (getStringSubsEnvHandler() != null)
                  {
                     getStringSubsEnvHandler()
                              .fixBackupPermissions(patchBackupFiles);
                  }
               }

            }
            catch (Exception e)
            {
               LocalizedGdrException ex =
                        new LocalizedGdrException("70016", e, getHome(),
                                 patch.getPatchUpi());
               _log.throwing(PatchHandlerImpl.class.getName(),
                        "executeStringSubs", ex);
               throw ex;
            }
         }
      }
   }

   /**
    * Restore the string subs templates backup from during the patch UPI. On
    * rollback, we restore what was writted in the backup directory from the
    * patch.
    * 
    * @param patch
    *           The Patch being rolled back
    * @param patchCheckResults
    * @param unmodifiedRegistry
    *           The registry as it was before processing the patch
    */
   private void restoreStringSubsTemplateBackup(Patch patch,
            PatchCheckResults patchCheckResults, Registry unmodifiedRegistry)
   {
      RegistryHelper registryHelper =
               RegistryHelper.getInstance(getHome().getClassLoader());
      // use the component-info entries for this patch, as opposed to the
      // installed
      // component-info for checking rollback
      List<ComponentInfo> componentInfosForPatch =
               registryHelper.getComponentInfosForPatch(unmodifiedRegistry,
                        patch.getPatchUpi());

      // The snapshot from before rollback is used because rollback removes this patch's
      // component-info entries.
      if (!componentInfosForPatch.isEmpty())
      {
         Path templatesLoc =
                  getHome().getInventoryDirectoryPath().resolve("Templates");
         Path templatesBackup =
                  getHome().getInventoryDirectoryPath()
                           .resolve("Templates-Backup");

         Set<ComponentCheckResult> processResults =
                  patchCheckResults
                           .getComponentCheckResults(Result.PROCESS_COMPONENT);
         for (ComponentCheckResult result : processResults)
         {
            Set<String> originalPatchIds = new HashSet<String>();
            PatchInventory.Component component = result.getComponent();
            List<ComponentInfo> matchingCompInfos =
                     registryHelper.getComponentInfos(componentInfosForPatch,
                              component.getName(), component.getVersion(),
                              false);
            for (ComponentInfo matchingCompInfo : matchingCompInfos)
            {
               SessionInfo sessionInfo =
                        registryHelper.getSessionInfoForPatch(matchingCompInfo,
                                 patch.getPatchUpi());
               // Templates are restored from the backup directory of the session's originating
               // patch id. This implies sessionInfo is never null for these component-infos.
               String originalPatchId = sessionInfo.getOriginatingPatchId();
               if (!StringUtil.isNullOrEmpty(originalPatchId, true))
               {
                  originalPatchIds.add(originalPatchId);
               }
            }
            for (String patchId : originalPatchIds)
            {
               Path templatesBackupPatchDir = templatesBackup.resolve(patchId);
               Path templatesBackupPatchCompDir =
                        templatesBackupPatchDir.resolve(component.getName()
                                 + "_" + component.getVersion());
               if (Files.isDirectory(templatesBackupPatchCompDir))
               {
                  try
                  {
                     Map<Path, Path> filesCopied =
                              copyDirectory(templatesBackupPatchCompDir,
                                       templatesLoc);
                     if (getStringSubsEnvHandler() != null)
                     {
                        getStringSubsEnvHandler()
                                 .fixBackupPermissions(convertFileMapToStringPaths(filesCopied));
                     }
                     // The patch backup directory is deleted even if the copy fails.
                     NioDelete.delete(templatesBackupPatchDir);
                  }
                  catch (IOException e)
                  {
                     _log.warning("Failed to restore string subs backup files from "
                              + templatesBackupPatchCompDir
                              + " to "
                              + templatesLoc);
                  }
                  NioDelete.delete(templatesBackupPatchDir);
               }
            }
         }
      }
   }

   /**
    * Update the product variables in the Inventory directory for
    * keeping track of the patched changes.
    * 
    * @param patchCheckResults
    * @param previousComponentStates
    *           The component definitions installed before the patch was
    *           processed
    */
   private void updateProductVars(PatchCheckResults patchCheckResults,
            Map<Reference, Component> previousComponentStates)
   {
      // The update is skipped entirely when the system property is set. Failures below are logged,
      // never thrown.
      if (!Boolean.getBoolean("PatchHandlerImpl.disable.productVars.update"))
      {
         // No need to update product variables if there have been no components
         // processed
         Set<ComponentCheckResult> processedComponents =
                  patchCheckResults
                           .getComponentCheckResults(Result.PROCESS_COMPONENT);
         if (!processedComponents.isEmpty())
         {
            try
            {
               Home home = getHome();
               Collection<DistributionTarget> distTargets =
                        home.getInstalledDistributions();
               ComponentHelper compHelper =
                        ComponentHelper.getInstance(home.getClassLoader());
               Path componentMetadataHome =
                        home.getMetaDataHome().getComponentMetaDataHomePath();
               for (DistributionTarget distTarget : distTargets)
               {
                  Set<ComponentReference> compRefs =
                           distTarget.getInstalledComponents();
                  HashMap<Component, Component> components =
                           new HashMap<Component, Component>();
                  for (ComponentReference compRef : compRefs)
                  {
                     for (ComponentCheckResult componentCheckResult : processedComponents)
                     {
                        PatchInventory.Component patchComponent =
                                 componentCheckResult.getComponent();
                        Reference quickRef =
                                 new QuickReference(
                                          patchComponent.getName(),
                                          patchComponent.getVersion());
                        if (compRef.equals(quickRef))
                        {
                           Component component =
                                    _componentCache.get(quickRef);
                           if (component == null)
                           {
                              try
                              {
                                 component =
                                          compHelper
                                                   .getComponentArchiveFromShipHome(
                                                            componentMetadataHome,
                                                            compRef);
                                 _componentCache.put(quickRef, component);
                              }
                              catch (Exception e)
                              {
                                 _log.log(Level.WARNING,
                                          "Failed to load component: "
                                                   + quickRef, e);
                              }
                           }
                           Component previousComponentState =
                                    previousComponentStates.get(quickRef);
                           // A component is listed when either its new or its previous definition
                           // has product variables. The new definition can be null if loading
                           // failed.
                           if ((component != null && !component
                                    .getProductVariables().isEmpty())
                                    || (previousComponentState != null && !previousComponentState
                                             .getProductVariables().isEmpty()))
                           {
                              components.put(component,
                                       previousComponentState);
                           }
                           break;
                        }
                     }
                  }
                  if (!components.isEmpty())
                  {
                     DistributionHelper.getInstance()
                              .updateProductVariables(
                                       home.getInventoryDirectoryPath(),
                                       components,
                                       distTarget.getDistributionName(),
                                       distTarget.getDistributionVersion());
                  }
               }
            }
            catch (Exception e)
            {
               _log.log(Level.WARNING, "Failed to update product variables.", e);
            }
         }
      }
   }

   public static Map<String, String> convertFileMapToStringPaths(
            Map<Path, Path> map)
   {
      Map<String, String> stringMap = new HashMap<String, String>();
      if (map != null)
      {
         for (Map.Entry<Path, Path> entry : map.entrySet())
         {
            stringMap.put(entry.getKey().toAbsolutePath().toString(), entry
                     .getValue().toAbsolutePath().toString());
         }
      }
      return stringMap;
   }

   /**
    * Copy a directory from one location to another. This method will return a
    * Map of the files copied to where they were copied.
    * 
    * @param from
    *           The directory to copy from.
    * @param to
    *           The directory to copy to. This must be a valid directory to copy
    *           to.
    * @return A Map of the source files to where they were copied.
    * @throws IOException
    */
   public static Map<Path, Path> copyDirectory(Path from, Path to)
            throws IOException
   {
      return copyDirectory(from, to, null);
   }

   /**
    * Copy a directory from one location to another. This method will return a
    * Map of the files copied to where they were copied.
    * 
    * @param from
    *           The directory to copy from.
    * @param to
    *           The directory to copy to. This must be a valid directory to copy
    *           to.
    * @param filter
    *           Currently not applied. May be null.
    * @return A Map of the source files to where they were copied.
    * @throws IOException
    */
   public static Map<Path, Path> copyDirectory(Path from, Path to,
            FileFilter filter) throws IOException
   {
      Map<Path, Path> filesCopied = new HashMap<Path, Path>();
      copyDirectory(from, to, filter, filesCopied);
      return filesCopied;
   }

   /**
    * Copy a directory from one location to another, recording the files
    * copied to where they were copied.
    * 
    * @param from
    *           The directory to copy from.
    * @param to
    *           The directory to copy to. This must be a valid directory to copy
    *           to.
    * @param filter
    *           Currently not applied. May be null.
    * @param filesCopied
    *           Any files copied are added to this map
    * @throws IOException
    */
   public static void copyDirectory(Path from, Path to, FileFilter filter,
            Map<Path, Path> filesCopied) throws IOException
   {
      if (from == null || !Files.isDirectory(from))
      {
         throw new IllegalArgumentException(
                  "You must provide a valid directory to copy from.");
      }
      // If the to directory exists, make sure its a directory and not a file.
      // If the to directory does not exist, create it.
      if (to == null || (Files.exists(to) && !Files.isDirectory(to)))
      {
         throw new IllegalArgumentException(
                  "You must provide a valid directory to copy to.");
      }
      else if (!Files.exists(to))
         Files.createDirectories(to);

      try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(from))
      {
         for (Path aFl : directoryStream)
         {
            // Recurse into sub directories, copy individual files.
            if (Files.isDirectory(aFl))
            {
               // The filter argument is passed along but never applied. Only regular files are
               // recorded in filesCopied.
               copyDirectory(aFl, to.resolve(aFl.getFileName()), filter,
                  filesCopied);
            }
            else
            {
               Path dest = to.resolve(aFl.getFileName());
               NioCopy.copy(aFl, dest);
               if (filesCopied != null)
               {
                  filesCopied.put(aFl, dest);
               }
            }
         }
      }
   }

   /**
    * Regenerates library descriptors if necessary as part of patch processing
    * by calling the {@link LibraryGenerator}
    * 
    * @param patch
    * 
    * @param affectedFiles
    *           The List of Path objects representing files that are affected by
    *           the patch
    * @throws LibraryException
    */
   public void regenerateLibraries(Patch patch, List<Path> affectedFiles)
            throws LibraryException
   {
      Map<Path, Set<String>> affectedFilesMap =
               new LinkedHashMap<Path, Set<String>>();
      for (Path affectedFile : affectedFiles)
      {
         // Each affected path is resolved against the home and then relativized, so absolute and
         // relative inputs both become home-relative keys.
         affectedFilesMap
                  .put(getHome().getHomePath().relativize(
                           getHome().getHomePath().resolve(affectedFile)),
                           new LinkedHashSet<String>());
      }
      LibraryGenerator libraryGenerator =
               new LibraryGeneratorImpl(getHome().getHome());
      String patchUPI = null;
      if (patch != null)
         patchUPI = patch.getPatchUpi();
      libraryGenerator.regenerateLibraryPaths(affectedFilesMap, patchUPI, false);
   }

   @Override
   public DistributionMetaDataPatchHandler getDistributionMetaDataPatchHandler()
   {
      return _distributionMetaDataPatchHandler;
   }

   @Override
   public FeatureSetMetaDataPatchHandler getFeatureSetMetaDataPatchHandler()
   {
     return _featureSetMetaDataPatchHandler;  
   }

   @Override
   public ComponentMetaDataPatchHandler getComponentMetaDataPatchHandler()
   {
      return _componentMetaDataPatchHandler; 
   }
}
