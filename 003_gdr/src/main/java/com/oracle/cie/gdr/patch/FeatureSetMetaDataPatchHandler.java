/*
 * Manages the feature set metadata that a patch installs, deinstalls or upgrades. Feature set
 * files from the patch are parsed once and cached by file path and by a name/version reference.
 * analyzeUpgradePatches then maps those cached feature sets to distributions, and that mapping
 * tells the install and deinstall steps which registry distributions get feature entries, sessions
 * and reference count changes. The static methods work on the "patches" directory under the
 * feature set metadata path: they rebuild merged feature set and resource caches from xml diffs
 * and resource jars, and they add or remove patch sessions in the registry. analyzeUpgradePatches
 * only sees feature sets already loaded through getPatchMetaDataRefs or
 * getPatchMetaDataFeatureSets.
 */
package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.xmldiff.XmlDiffApplicator;
import com.oracle.cie.common.xmldiff.XmlDiffException;
import com.oracle.cie.common.xmldiff.XmlDiffTree;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetGroup;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.PatchTrackerService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.Patch;

/**
 * Works on FeatureInfo registry entries. All state lives in the three maps below, filled while a
 * single patch is processed; the static methods share none of it.
 */
public class FeatureSetMetaDataPatchHandler extends PatchMetaDataHandler<FeatureInfo>
{
  private static final Logger _log = Logger.getLogger(FeatureSetMetaDataPatchHandler.class.getName());
  
  /**
   * Obtained from the home's class loader; it supplies the relative feature set metadata path, the
   * file names and the resource bundle locations used by every path built here.
   */
  private FeatureSetHelper _featureSetHelper;

  /**
   * Cache of parsed feature sets keyed by name and version. If two patch files share a name and
   * version, the first one loaded stays in the cache and both paths resolve to it.
   */
  private Map<Reference, FeatureSet> _featureSetMap = new HashMap<Reference, FeatureSet>();
  /**
   * Maps each patch file path already parsed to its reference, so a file is read only once however
   * many times it is looked up.
   */
  private Map<Path, Reference> _featureSetRefMap = new HashMap<Path, Reference>();
  /**
   * Distribution to feature sets it should contain. It is filled only by analyzeUpgradePatches and
   * read by the install and deinstall steps, so an empty map means no distribution gets registry
   * updates.
   */
  private Map<Distribution, Set<FeatureSet>> _distributionMap = new HashMap<Distribution, Set<FeatureSet>>();

  public FeatureSetMetaDataPatchHandler(InternalPatchHandler patchHandler, Patch patch)
  {
    super(patchHandler, patch);
    this._featureSetHelper = FeatureSetHelper.getInstance(patchHandler.getHome().getClassLoader());
  }
  
  /**
   * Gives <gdr metadata home>/<feature set path>/upgrades/<patch UPI>. The install and deinstall
   * directories below follow the same pattern and differ only in the middle segment.
   */
  @Override
  protected Path getPatchUpgradesDirectory() throws GdrException
  {
    // The feature set upgrades directory of the gdr home for this patch
    return this.getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath()
                                                             .resolve(this._featureSetHelper.getPath())
                                                             .resolve("upgrades")
                                                             .resolve(this.getPatch().getPatchUpi());
  }

  @Override
  protected Path getPatchInstallDirectory() throws GdrException
  {
    // The feature set install directory of the gdr home for this patch
    return this.getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath()
                                                             .resolve(this._featureSetHelper.getPath())
                                                             .resolve("install")
                                                             .resolve(this.getPatch().getPatchUpi());
  }

  @Override
  protected Path getPatchDeinstallDirectory() throws GdrException
  {
    // The feature set deinstall directory of the gdr home for this patch
    return this.getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath()
                                                             .resolve(this._featureSetHelper.getPath())
                                                             .resolve("deinstall")
                                                             .resolve(this.getPatch().getPatchUpi());
  }

  /**
   * Parses any file not seen yet, then collects its reference. Because the result is a set,
   * several files with the same name and version add up to a single reference.
   */
  @Override
  protected Set<Reference> getPatchMetaDataRefs(List<Path> patchMetaDataFiles) throws DataHandlerException, GdrException, IOException
  {
    Set<Reference> patchMetaDataRefs = new HashSet<Reference>();
    for (Path patchFeatureSetFile : patchMetaDataFiles)
    {
      if (!this._featureSetRefMap.containsKey(patchFeatureSetFile))
      {
        this.loadFeatureSetToMap(patchFeatureSetFile);
      }
      patchMetaDataRefs.add(this._featureSetRefMap.get(patchFeatureSetFile));
    }
    return patchMetaDataRefs;
  }

  /**
   * Wraps the single file in a list and returns the one feature set that comes back. Loading a
   * file always caches a feature set for its reference, so the set has an element.
   */
  protected FeatureSet getPatchMetaDataFeatureSet(Path patchMetaDataFile) throws IOException, DataHandlerException, GdrException
  {
    List<Path> patchMetaDataFiles = new ArrayList<Path>();
    patchMetaDataFiles.add(patchMetaDataFile);
    return getPatchMetaDataFeatureSets(patchMetaDataFiles).iterator().next();
  }
  
  /**
   * Same lookup as getPatchMetaDataRefs, but it resolves each reference to the cached feature set,
   * so a file whose name and version were loaded earlier gets the earlier file's feature set.
   */
  protected Set<FeatureSet> getPatchMetaDataFeatureSets(List<Path> patchMetaDataFiles) throws IOException, DataHandlerException, GdrException
  {
    Set<FeatureSet> patchMetaDataFeatureSets = new HashSet<FeatureSet>();
    for (Path patchFeatureSetFile : patchMetaDataFiles)
    {
      if (!this._featureSetRefMap.containsKey(patchFeatureSetFile))
      {
        this.loadFeatureSetToMap(patchFeatureSetFile);
      }
      patchMetaDataFeatureSets.add(this._featureSetMap.get(this._featureSetRefMap.get(patchFeatureSetFile)));
    }
    return patchMetaDataFeatureSets;
  }
  
  /**
   * Parses the file and records path to reference. The reference is built from the parsed name and
   * version, not from the file name.
   */
  private void loadFeatureSetToMap(Path patchFeatureSetFile) throws IOException, DataHandlerException, GdrException
  {
    _log.info("Loading patch feature set meta-data file from " + patchFeatureSetFile);
    FeatureSet featureSet = this._featureSetHelper.getFeatureSet(patchFeatureSetFile);
    Reference featureRef = new QuickReference(featureSet.getName(), featureSet.getVersion());
    this._featureSetRefMap.put(patchFeatureSetFile, featureRef);
    // The first feature set loaded for a reference is kept. A later file with the same name and
    // version only adds its path mapping.
    if (!this._featureSetMap.containsKey(featureRef))
    {
      this._featureSetMap.put(featureRef, featureSet);
    }
  }
  
  /**
   * Returns the live values view, so feature sets loaded later also show up in it.
   */
  protected Collection<FeatureSet> getLoadedFeatureSets()
  {
    return this._featureSetMap.values();
  }
  
  /**
   * Returns the map itself, so any change a caller makes is seen by the install and deinstall
   * steps.
   */
  protected Map<Distribution, Set<FeatureSet>> getDistributionMap()
  {
    return this._distributionMap;
  }

  /**
   * Reads from the patch handler's locked registry. The same holds for the per-patch lookup below.
   */
  @Override
  protected List<FeatureInfo> getAllRegistryInfos() throws GdrException
  {
    return this.getRegistryHelper().getAllFeatureInfos(this.getPatchHandler().getLockedRegistry());
  }

  @Override
  protected List<FeatureInfo> getRegistryInfosForPatch(String patchId) throws GdrException
  {
    return this.getRegistryHelper().getFeatureInfosForPatch(this.getPatchHandler().getLockedRegistry(), patchId, true);
  }
  
  /**
   * Precondition: the reference must come from a loaded file, because an unknown reference gets
   * null from the cache before the path is read.
   */
  @Override
  protected Path getMetaDataSource(Reference patchMetaDataRef) throws GdrException
  {
    return this._featureSetMap.get(patchMetaDataRef).getFeatureSetFileLocationPath();
  }
  
  @Override
  protected Path getMetaDataDest(Reference patchMetaDataRef) throws GdrException
  {
    return this.getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath()
                                                             .resolve(this._featureSetHelper.getPath())
                                                             .resolve(this._featureSetHelper.getFeatureSetFileName(patchMetaDataRef.getName(), patchMetaDataRef.getVersion()));
  }
  
  /**
   * Adds the single resource bundle mapping for the feature set. The LinkedHashMap keeps insertion
   * order for callers that iterate it.
   */
  @Override
  protected Map<Path, Path> getAdditionalMetaDataMappings(Reference patchMetaDataRef) throws GdrException
  {
    Map<Path, Path> additionalMetaData = new LinkedHashMap<Path, Path>();
    
    Path destParentDir = this.getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath();
    // For a loaded reference, the source is next to the patch's feature set file. Otherwise it
    // falls back to the metadata home itself, so the source is <home>/<resource location> and the
    // destination is <home>/<feature set path>/<resource location>.
    Path sourceParentDir = !this._featureSetMap.containsKey(patchMetaDataRef) 
                              ? destParentDir
                              : this._featureSetMap.get(patchMetaDataRef).getFeatureSetFileLocationPath().getParent();
    Path resourceSource = sourceParentDir.resolve(this._featureSetHelper.getResourceLocation(patchMetaDataRef.getName(), patchMetaDataRef.getVersion()));
    Path resourceDest = destParentDir.resolve(this._featureSetHelper.getPath()).resolve(this._featureSetHelper.getResourceLocation(patchMetaDataRef.getName(), patchMetaDataRef.getVersion()));
    additionalMetaData.put(resourceSource, resourceDest);
    
    return additionalMetaData;
  }

  /**
   * Scans each directory under <metadata home>/<feature set path>/patches and rebuilds the caches
   * only where its patch tracker reports a status change. Returns patch id to the original feature
   * sets it affects, in discovery order; the map is empty when nothing changed.
   */
  public static Map<String, Set<FeatureSet>> processFeatureSetUpdatePatches(final InternalPatchHandler patchHandler) throws GdrException, IOException, DataHandlerException
  {
    FeatureSetHelper featureSetHelper = FeatureSetHelper.getInstance(patchHandler.getHome().getClassLoader());
    
    Map<String, Set<FeatureSet>> affectedFeatureSets = new LinkedHashMap<String, Set<FeatureSet>>();
    
    MetaDataHome metaDataHome = patchHandler.getHome().getMetaDataHome();
    Path patchesDir = metaDataHome.getGdrMetaDataHomePath().resolve(featureSetHelper.getPath())
                                                           .resolve("patches");
    
    if (Files.isDirectory(patchesDir))
    {
      // Only subdirectories count; each one holds the patches of one feature set name and version.
      DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
        public boolean accept(Path pathname) {
          return Files.isDirectory(pathname);
        }
      };
      
      try (DirectoryStream<Path> featureSetPatchDirs = Files.newDirectoryStream(patchesDir, filter))
      {
        for (Path featureSetPatchDir : featureSetPatchDirs)
        {
          // Each feature set directory has its own tracker. It holds the per-patch statuses and
          // the per-patch subdirectories.
          PatchTrackerService tracker = PatchTrackerService.getPatchApplicationTrackerService(featureSetPatchDir);
          if (tracker.statusChanged())
          {
            // The patch statuses changed, so the merged feature set and its merged resource bundle are rebuilt
            // from scratch: both are deleted, then the xml diffs of all patches that are still present are
            // merged and applied to the original feature set, and their resource bundle jars are merged.
              
            // Determine the feature set name and version from the directory name, and create paths for both
            // the original feature set file and the merged cache files
            String featureSetDirName = featureSetPatchDir.getFileName().toString();
            // Splits at the last underscore, so "core_util_12.1" gives name "core_util" and
            // version "12.1". A name without an underscore gives index -1, and substring(0, -1)
            // throws.
            int index = featureSetDirName.lastIndexOf("_");
            String featureName = featureSetDirName.substring(0, index);
            String featureVersion = featureSetDirName.substring(index + 1);
            Path mergedFeatureSet = featureSetPatchDir.resolve(featureSetHelper.getFeatureSetFileName(featureName, featureVersion));
            Path mergedFeatureSetResources = featureSetPatchDir.resolve(featureSetHelper.getResourceLocation(featureName, featureVersion));
            // The original, unpatched feature set is read from the metadata home. The diffs are
            // applied to this in-memory copy, which is also the object placed in the returned map.
            Path featureFile = featureSetHelper.getFileLocatorService(metaDataHome.getGdrMetaDataHomePath()).getPath(featureSetHelper.getPath(), featureSetHelper.getFeatureSetFileName(featureName, featureVersion));
            FeatureSet originalFeatureSet = featureSetHelper.getFeatureSet(featureFile);
            
            // Record every patch id that is not marked as applied as affecting this feature set
            for (Map.Entry<String, PatchTrackerService.PatchStatus> entry : tracker.getPatchStatuses().entrySet())
            {
              // Statuses are read here, before resetStatuses clears them, so every patch id not
              // yet marked as applied lands in the result for this feature set.
              if (!entry.getValue().isApplied())
              {
                String patchId = entry.getKey();
                Set<FeatureSet> affected = affectedFeatureSets.get(patchId);
                if (affected == null)
                {
                  // A LinkedHashSet per patch id keeps feature sets in the order their directories
                  // were visited and drops duplicates.
                  affected = new LinkedHashSet<FeatureSet>();
                  affectedFeatureSets.put(entry.getKey(), affected);
                }
                affected.add(originalFeatureSet);
              }
            }
            
            // Reset the patch tracker's statuses so these updates are not processed again
            tracker.resetStatuses();
          
            // Delete the merged feature set and feature set resources (if they exist)
            if (Files.exists(mergedFeatureSet))
            {
              // The old cache is removed before rebuilding. If it still exists after the delete,
              // an IOException stops processing instead of leaving a stale merged file beside new
              // output.
              Files.delete(mergedFeatureSet);
              if (Files.exists(mergedFeatureSet))
              {
                throw new IOException("Unable to delete patched feature set cache xml file " + mergedFeatureSet);
              }
            }
            if (Files.exists(mergedFeatureSetResources))
            {
              Files.delete(mergedFeatureSetResources);
              if (Files.exists(mergedFeatureSetResources))
              {
                throw new IOException("Unable to delete patched feature set cache resource file " + mergedFeatureSetResources);
              }
            }

            // Collect the xmldiffs and resource jars of all patches that are not removed for this feature set
            Collection<Path> xmlDiffs = new ArrayList<Path>();
            Collection<Path> resourcePatchJars = new ArrayList<Path>();
            // Removed patches are skipped, so the rebuilt cache holds only the contributions of
            // patches still present.
            Set<String> patchIds = tracker.getPatchIds();
            for (String patchId : patchIds)
            {
              if (!tracker.isPatchRemoved(patchId))
              {
                Path patchIdDir = tracker.getPatchIdDirPath(patchId);
                if (Files.exists(patchIdDir))
                {
                  // Add any xmldiffs
                  try (DirectoryStream<Path> xmlDiffFiles = Files.newDirectoryStream(patchIdDir, new DirectoryStream.Filter<Path>(){
                    @Override
                    public boolean accept(Path entry) throws IOException
                    {
                      // Only regular files ending in ".xdiff" count as diffs; other files in the
                      // patch directory are ignored.
                      return Files.isRegularFile(entry) && (entry.getFileName().toString().endsWith(".xdiff"));
                    }
                  }))
                  {
                    for (Path xmlDiffFile : xmlDiffFiles)
                    {
                      xmlDiffs.add(xmlDiffFile);
                    }
                  }
                  
                  // Add any resource patches
                  Path resourceJar = patchIdDir.resolve(featureSetHelper.getResourceLocation(featureName, featureVersion));
                  if (Files.exists(resourceJar))
                  {
                    resourcePatchJars.add(resourceJar);
                  }
                }
              }
            }
  
            // Load, merge and apply the xmldiff trees, then save the merged feature set
            if (!xmlDiffs.isEmpty())
            {
              // The array is sized to the collected diffs, and x advances once per loaded tree, so
              // it ends full.
              XmlDiffTree[] xmlDiffTrees = new XmlDiffTree[xmlDiffs.size()];
              int x=0;
              for (Path xmlDiffFile : xmlDiffs)
              {
                try (InputStream is = Files.newInputStream(xmlDiffFile))
                {
                  xmlDiffTrees[x] = XmlDiffTree.load(is, patchHandler.getHome().getClassLoader());
                  x++;
                }
              }
              
              try
              {
                // One tree is applied as is; with two or more, XmlDiffTree.merge combines them
                // into one tree first.
                XmlDiffTree mergedDiffTree = xmlDiffTrees.length == 1 
                                               ? xmlDiffTrees[0] 
                                               : XmlDiffTree.merge(xmlDiffTrees);
                
                if (_log.isLoggable(Level.FINEST))
                {
                  _log.finest("Applying merged diff tree to " + originalFeatureSet.toString(false) + " feature : " + mergedDiffTree);
                }
                
                // No tree filter is used. Missing elements are tolerated, so a diff that targets
                // an element absent from the original does not fail the apply.
                XmlDiffApplicator xmlDiff = new XmlDiffApplicator(originalFeatureSet.getDataHandler(), mergedDiffTree, (XmlDiffTreeFilter)null);
                xmlDiff.setTolerateMissingElements(true);
                xmlDiff.apply();
              }
              catch (XmlDiffException e)
              {
                // Diff failures are wrapped in GdrException with the original feature file path,
                // which keeps the method's checked exception set unchanged.
                throw new GdrException("Failed to apply xml diff to feature set " + featureFile, e);
              }
  
              // Save the merged results
              featureSetHelper.save(originalFeatureSet, mergedFeatureSet);
            }
            
            if (!resourcePatchJars.isEmpty())
            {
              List<Path> resourceJars = new ArrayList<Path>();
              // The original bundle, when present, goes first and so becomes the merge base; patch
              // jars follow in tracker order.
              Path origResourceJar = featureSetHelper.getResourceBundleFilePath(featureName, featureVersion, metaDataHome.getGdrMetaDataHomePath());
              if (origResourceJar != null && Files.exists(origResourceJar))
              {
                resourceJars.add(origResourceJar);
              }
              resourceJars.addAll(resourcePatchJars);
              
              // With one jar nothing needs merging. For example, no original bundle and one patch
              // jar means that jar is copied to the cache path.
              if (resourceJars.size() == 1)
              {
                // No merge necessary
                NioCopy.copyFile(resourceJars.get(0), mergedFeatureSetResources);
              }
              else
              {
                // Merge
                Path destResourcesJar = resourceJars.remove(0); // the first jar is the base destination of the merge
                for (Path resourceJar : resourceJars)
                {
                  JarHelper destJar = new JarHelper(destResourcesJar.toFile(), 3);
                  JarHelper mergedJar = new JarHelper(resourceJar.toFile());
                  destJar.merge(mergedJar, mergedFeatureSetResources.toFile(), new JarHelper.DefaultMergeConflictResolver(){
                    @Override
                    public InputStream resolve(JarFile destJar, JarFile mergeJar, String jarEntry) throws IOException
                    {
                      // For a .properties entry present in both jars, keys are unioned and the jar
                      // being merged in wins. For example, dest {a=1, b=2} and merge {a=9} give
                      // {a=9, b=2}.
                      if (jarEntry.endsWith(".properties"))
                      {
                        // Load the dest jar entry into memory
                        Properties destProperties = new Properties();
                        destProperties.load(destJar.getInputStream(new JarEntry(jarEntry)));
                        
                        // Load the merge jar entry into memory
                        Properties mergeProperties = new Properties();
                        mergeProperties.load(mergeJar.getInputStream(new JarEntry(jarEntry)));
                        
                        // Merge the dest into the merge - dest entries missing from the merge file are added,
                        // entries present in the merge file keep their merge values
                        for (String name : destProperties.stringPropertyNames())
                        {
                          // Only keys missing from the merge side are copied over, so patch values
                          // are never replaced by base values.
                          if (!mergeProperties.containsKey(name))
                          {
                            mergeProperties.setProperty(name, destProperties.getProperty(name));
                          }
                        }
                        
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The merged properties are serialized in memory and returned as the
                        // resolved entry content for the output jar.
                        mergeProperties.store(baos, null);
                        return new ByteArrayInputStream(baos.toByteArray());
                      }
                      else
                      {
                        // Conflicts on entries that are not .properties files are left to the
                        // default resolver.
                        return super.resolve(destJar, mergeJar, jarEntry);
                      }
                    }
                  });
                  // Both jars are closed after each step, before the output path is reused as the
                  // next base.
                  destJar.close();
                  mergedJar.close();
                  
                  destResourcesJar = mergedFeatureSetResources;
                }
              }
            }
            
            // Marks the tracked patches as applied, so the next scan skips this directory unless a
            // status changes again.
            tracker.patchesApplied();
          }
        }
      }
    }
    
    return affectedFeatureSets;
  }
  
  /**
   * Convenience overload that wraps the single id in a set.
   */
  public static Map<String, Set<FeatureSet>> removeFeatureSetUpdatePatch(final InternalPatchHandler patchHandler, String patchId) throws GdrException, IOException, DataHandlerException
  {
    Set<String> patchIds = new HashSet<String>(Arrays.asList(patchId));
    return removeFeatureSetUpdatePatch(patchHandler, patchIds);
  }
  
  public static Map<String, Set<FeatureSet>> removeFeatureSetUpdatePatch(final InternalPatchHandler patchHandler, Set<String> patchIds) throws GdrException, IOException, DataHandlerException
  {
    // A null or empty set is rejected before any directory is touched.
    if ((patchIds == null) || patchIds.isEmpty())
    {
      GdrException ex = new GdrException("The patch ids specified were null or empty.");
      _log.throwing(PatchHandlerImpl.class.getName(), "removeFeatureSetUpdatePatch", ex);
      throw ex;
    }

    boolean patchRemoved = false;
    
    Path patchesDir = patchHandler.getHome().getMetaDataHome().getGdrMetaDataHomePath().resolve(FeatureSetHelper.getInstance(patchHandler.getHome().getClassLoader()).getPath())
                                                                                       .resolve("patches");
    if (Files.isDirectory(patchesDir))
    {
      DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
        public boolean accept(Path pathname) {
          return Files.isDirectory(pathname);
        }
      };
      
      try (DirectoryStream<Path> featureSetPatchDirs = Files.newDirectoryStream(patchesDir, filter))
      {
        for (Path featureSetPatchDir : featureSetPatchDirs)
        {
          // Every id is tried in every feature set directory. A blank id is rejected only when it
          // is reached, so it goes unnoticed if no directory exists.
          for (String patchId : patchIds)
          {
            if (StringUtil.isNullOrEmpty(patchId,true))
            {
              GdrException ex = new GdrException("One of the patch ids specified was null or empty.");
              _log.throwing(PatchHandlerImpl.class.getName(), "removeFeatureSetUpdatePatch", ex);
              throw ex;
            }
            
            // The patch's directory for this feature set is <featureSetPatchDir>/<patchId>. Ids
            // with no directory here are skipped.
            Path patchDir = featureSetPatchDir.resolve(patchId);
            if (Files.exists(patchDir))
            {
              NioDelete.delete(patchDir);
              patchRemoved = true;
            }
          }
        }
      }
    }
    
    // Returns null when no patch directory was deleted. Otherwise the caches are rebuilt and the
    // affected feature sets map is returned.
    Map<String, Set<FeatureSet>> allUndoPatches = null;
    if (patchRemoved)
    {
      allUndoPatches = processFeatureSetUpdatePatches(patchHandler);
    }
    
    return allUndoPatches;
  }
  
  /**
   * For each affected feature set, every registry FeatureInfo with its name and version gets a
   * copy of the handler's patch session, tagged with the patch UPI and set to the feature set's
   * version. Null or empty input changes nothing.
   */
  public static void applyUpdatePatchRegistryEntries(final InternalPatchHandler patchHandler, Patch patch, Set<FeatureSet> affectedFeatures) throws GdrException
  {
    if ((affectedFeatures != null) && (!affectedFeatures.isEmpty()))
    {
      RegistryHelper registryHelper = RegistryHelper.getInstance(patchHandler.getHome().getClassLoader());
      // Works on a copy of the registry's list, so later changes to the registry's own list do not
      // affect the loop.
      List<FeatureInfo> allFeatureInfos = new ArrayList<FeatureInfo>(registryHelper.getAllFeatureInfos(patchHandler.getLockedRegistry()));
      for (FeatureSet featureSet : affectedFeatures)
      {
        List<FeatureInfo> featureInfos = registryHelper.getFeatureInfos(allFeatureInfos,  featureSet.getName(), featureSet.getVersion(), false);
        for (FeatureInfo featureInfo : featureInfos)
        {
          // A fresh copy per FeatureInfo, so no two entries share one session object.
          SessionInfo sessionInfo = patchHandler.getRegistrySession(SessionAction.patch).copy();
          sessionInfo.addPatchId(patch.getPatchUpi());
          sessionInfo.setVersion(featureSet.getVersion());
          featureInfo.addSession(sessionInfo, false);
        }
      }
    }
  }
  
  /**
   * Strips from every FeatureInfo tied to the patch each session whose action is patch and that
   * lists the patch UPI. Install or deinstall sessions for the same patch are kept.
   */
  public static void rollbackUpdatePatchRegistryEntries(final InternalPatchHandler patchHandler, Patch patch) throws GdrException
  {
    RegistryHelper registryHelper = RegistryHelper.getInstance(patchHandler.getHome().getClassLoader());
    List<FeatureInfo> patchFeatureInfos = new ArrayList<FeatureInfo>(registryHelper.getFeatureInfosForPatch(patchHandler.getLockedRegistry(), patch.getPatchUpi()));
    for (FeatureInfo featureInfo : patchFeatureInfos)
    {
      List<SessionInfo> sessionInfos = featureInfo.getSessions();
      // The size is compared after the iterator removals, so setSessions is called only when
      // something was actually removed.
      int originalSize = sessionInfos.size();
      Iterator<SessionInfo> it = sessionInfos.iterator();
      while (it.hasNext())
      {
        SessionInfo sessionInfo = it.next();
        if ((sessionInfo.getAction() == SessionAction.patch) && sessionInfo.getPatchIdsSet().contains(patch.getPatchUpi()))
        {
          it.remove();
        }
      }
      if (originalSize != sessionInfos.size())
      {
        featureInfo.setSessions(sessionInfos);
      }
    }
  }
  
  /**
   * For each patch feature set, finds the registry distributions that analyzeUpgradePatches mapped
   * it to and adds or updates its FeatureInfo in each with an install session. The home reference
   * count rises once per FeatureInfo that becomes installed; for example, a count of 1 with the
   * feature new in two distributions ends at 3.
   */
  @Override
  protected void performMetadataInstallation(List<Path> patchMetaDataFiles) throws DataHandlerException, GdrException, IOException
  {
    Set<Reference> patchMetaDataRefs = getPatchMetaDataRefs(patchMetaDataFiles);
    if (!patchMetaDataRefs.isEmpty())
    {
      for (Reference patchMetaDataRef : patchMetaDataRefs)
      {
        String patchMetaDataVersion = patchMetaDataRef.getVersion();
        // The feature set loaded from the patch meta-data
        FeatureSet feature = this._featureSetMap.get(patchMetaDataRef);
        // Reference count at the home location
        ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(this.getPatchHandler().getHome().getHomePath(), ReferenceCounter.RefType.featuresets, feature.getName(), feature.getVersion());
        int count = refCounter.getRefCount();
        
        Registry registry = this.getPatchHandler().getLockedRegistry();
        List<DistributionInfo> distributionsToRegister = this.getDistributionsToUpdateOnInstall(feature, registry);
        for (DistributionInfo dinfo : distributionsToRegister)
        {
          // A distribution missing from the registry comes back as null and is skipped.
          if (dinfo != null)
          {
            SessionInfo sessionInfo = this.getPatchHandler().getRegistrySession().copy();
            sessionInfo.setAction(SessionAction.install);
            sessionInfo.addPatchId(this.getPatch().getPatchUpi());
  
            FeatureInfo featureInfo = null;
            for (FeatureInfo finfo : dinfo.getFeatures())
            {
              // Names match case-insensitively and versions exactly; this is the same rule
              // getFeatureInfosToDeinstall uses.
              if (patchMetaDataRef.getName().equalsIgnoreCase(finfo.getName()) && patchMetaDataVersion.equals(finfo.getVersion()))
              {
                featureInfo = finfo;
                break;
              }
            }
  
            if (featureInfo == null)
            {
              // The originating patch id is set only when this patch creates the FeatureInfo.
              // Sessions added to existing entries do not claim it.
              sessionInfo.setOriginatingPatchId(this.getPatch().getPatchUpi());
              featureInfo = new FeatureInfo(this.getPatchHandler().getHome().getClassLoader(), feature.getName(), feature.getVersion());
              dinfo.addFeature(featureInfo);
              if (feature.isSingleton())
              {
                featureInfo.setSingleton(true);
              }
              featureInfo.setStatus(Status.installed);
              featureInfo.addSession(sessionInfo);
              count++;
              // Metadata files are copied only when the feature becomes installed. An entry that
              // was already installed just gains the session, and the count does not change.
              this.savePatchMetaData(patchMetaDataRef);
            }
            else
            {
              if (featureInfo.getStatus().isNotInstalled())
              {
                featureInfo.setStatus(Status.installed);
                featureInfo.addSession(sessionInfo,false);
                count++;
                this.savePatchMetaData(patchMetaDataRef);
              }
              else
              {
                featureInfo.addSession(sessionInfo,false);
              }
            }
          }
        }
        // Store the updated count
        if (refCounter.getRefCount() != count)
        {
          refCounter.setRefCount(count);
        }
        //Now release refCounter
        ReferenceCounter.releaseReferenceCounter(refCounter);
      }
    }    
  }

  /**
   * For each patch feature set, marks its registry entries not installed with a deinstall session.
   * Each entry that was installed also has its files removed and lowers the home reference count
   * by one.
   */
  @Override
  protected void performMetadataDeinstallation(List<Path> patchMetaDataFiles) throws DataHandlerException, GdrException, IOException
  {
    DeInstallInfoHelper deinstallInfoHelper = DeInstallInfoHelper.getInstance();
    Set<Reference> patchMetaDataRefs = getPatchMetaDataRefs(patchMetaDataFiles);
    if (!patchMetaDataRefs.isEmpty())
    {
      for (Reference patchMetaDataRef : patchMetaDataRefs)
      {
        DeInstallInfo deInstallInfo;
        try
        {
          // The deinstall info is read fresh for every reference, so it reflects files removed for
          // earlier references in this loop.
          deInstallInfo = deinstallInfoHelper.getDeInstallInfoFromHome(this.getPatchHandler().getHome().getHomePath());
        }
        catch (DataHandlerException e)
        {
          throw new GdrException("Problem processing deinstallInfo",e );
        }
        // The feature set loaded from the patch meta-data
        FeatureSet feature = this._featureSetMap.get(patchMetaDataRef);
        // Reference count at the home location
        ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(this.getPatchHandler().getHome().getHomePath(), ReferenceCounter.RefType.featuresets, feature.getName(), feature.getVersion());
        int count = refCounter.getRefCount();
        
        Registry registry = this.getPatchHandler().getLockedRegistry();
        List<FeatureInfo> featuresToRegister = this.getFeatureInfosToDeinstall(feature, registry);
        // When no mapped distribution has an entry, it falls back to the installed registry
        // entries matching the reference's name and version.
        if (featuresToRegister.isEmpty())
        {
          List<FeatureInfo> allRegistryInfos = this.getAllRegistryInfos();
          String patchMetaDataVersion = patchMetaDataRef.getVersion();
          featuresToRegister = this.getMatchingInstalledRegistryInfos(allRegistryInfos, patchMetaDataRef.getName(), patchMetaDataVersion);
        }
        for (FeatureInfo finfo : featuresToRegister)
        {
          SessionInfo sessionInfo = this.getPatchHandler().getRegistrySession().copy();
          sessionInfo.setAction(SessionAction.deinstall);
          sessionInfo.addPatchId(this.getPatch().getPatchUpi());
          // Only entries still installed remove files, save the deinstall info and decrement the
          // count. Entries already not installed just get the status and a session.
          if (!finfo.getStatus().isNotInstalled())
          {
            deinstallInfoHelper.removeFeatureSetFiles(deInstallInfo, this.getPatchHandler().getHome(), feature);
            deinstallInfoHelper.saveDeInstallInfoToHome(deInstallInfo, this.getPatchHandler().getHome().getHomePath());
            sessionInfo.setOriginatingPatchId(this.getPatch().getPatchUpi());
            count--;
          }
          finfo.setStatus(Status.notinstalled);
          finfo.addSession(sessionInfo);
        }
        // Store the updated count
        if (refCounter.getRefCount() != count)
        {
          refCounter.setRefCount(count);
        }
        //Now release refCounter
        ReferenceCounter.releaseReferenceCounter(refCounter);
      }
    }
  }
  
  /**
   * Undoes a deinstall by raising the home reference count for the feature set by one. Metadata
   * files are not restored here.
   */
  @Override
  protected void performDeinstallationRollback(FeatureInfo registryInfo) throws GdrException
  {
    //Increment reference count at home location  
    ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(this.getPatchHandler().getHome().getHomePath(), ReferenceCounter.RefType.featuresets, registryInfo.getName(), registryInfo.getVersion());
    refCounter.increment();
    
    //Now release refCounter
    ReferenceCounter.releaseReferenceCounter(refCounter);
  }

  /**
   * Undoes an install: removes the feature set's files recorded in the home deinstall info, then
   * lowers its reference count by one.
   */
  @Override
  protected void performInstallationRollback(FeatureInfo registryInfo) throws GdrException
  {
    // Remove the feature set files recorded in the home's deinstall info
    DeInstallInfoHelper deinstallInfoHelper = DeInstallInfoHelper.getInstance();
    try
    {
      DeInstallInfo deInstallInfo = deinstallInfoHelper.getDeInstallInfoFromHome(this.getPatchHandler().getHome().getHomePath());
      deinstallInfoHelper.removeFeatureSetFiles(deInstallInfo, this.getPatchHandler().getHome(), FeatureSetHelper.getInstance().getFeatureSet(this.getPatchHandler().getHome().getMetaDataHome(), registryInfo.getName(), registryInfo.getVersion()));
      deinstallInfoHelper.saveDeInstallInfoToHome(deInstallInfo,this.getPatchHandler().getHome().getHomePath());
    }
    catch (DataHandlerException | IOException e)
    {
      // Read or save failures are wrapped in GdrException.
      throw new GdrException("Problem processing deinstallInfo",e );
    }
        
    //Decrement the reference count
    ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(this.getPatchHandler().getHome().getHomePath(), ReferenceCounter.RefType.featuresets, registryInfo.getName(), registryInfo.getVersion());
    refCounter.decrement();
    
    //Now release refCounter
    ReferenceCounter.releaseReferenceCounter(refCounter);
  }
  
  /**
   * Builds _distributionMap from the loaded feature sets. The handler must be a PatchHandlerImpl,
   * because the patched distributions are reached through that cast.
   */
  @Override
  protected void analyzeUpgradePatches() throws GdrException, IOException, DataHandlerException
  {
    // First pass: match the loaded feature sets to the patched distributions, falling back
    // to the installed distributions, to populate the initial map
    for (Map.Entry<Reference, FeatureSet> featureEntry : this._featureSetMap.entrySet())
    {
      // Set when any group of any patched distribution contains the feature set; only then is the
      // installed-distribution search skipped.
      boolean found = false;
      
      // Check against patched distributions
      for (Distribution dist : ((PatchHandlerImpl)this.getPatchHandler()).getDistributionMetaDataPatchHandler().getPatchedDistributions())
      {
        for (FeatureSetGroup featureGroup : dist.getFeatureSetGroups())
        {
          if (featureGroup.getFeatures().contains(featureEntry.getKey()))
          {
            addFeatureSetToDistMap(dist, featureEntry.getValue());
            found = true;
          }
        }
      }
      if (!found)
      {
        // Check against installed distributions
        for (DistributionTarget distTarget : this.getPatchHandler().getHome().getInstalledDistributions())
        {
          // Every installed feature set with the same name and a version that compares equal is
          // used, across all installed distributions.
          for (FeatureSet feature : distTarget.getFeatureSets())
          {
            // All matching feature sets are used
            if (featureEntry.getValue().getName().equals(feature.getName()) && 
                (VersionHelper.compare(featureEntry.getValue().getVersion(), feature.getVersion(), 4) == 0))
            {
              Distribution dist = distTarget.getDistribution();
              // Prefer the patched distribution of the same name, if there is one
              for (Distribution upgradeDist : ((PatchHandlerImpl)this.getPatchHandler()).getDistributionMetaDataPatchHandler().getPatchedDistributions())
              {
                // If several patched distributions share the name, the last one in iteration order
                // is used.
                if (upgradeDist.getName().equals(dist.getName()))
                {
                  dist = upgradeDist;
                }
              }
              addFeatureSetToDistMap(dist, featureEntry.getValue());
            }
          }
        }
      }
    }
    
    // Second pass: for each loaded feature set, find the other loaded feature sets that depend on it and add it
    // to the distributions containing those, repeating until no more distributions are added
    for (Map.Entry<Reference, FeatureSet> featureEntry : this._featureSetMap.entrySet())
    {
      int foundDistributions;
      do
      {
        // Counts additions in one round over all parents. Only a round with zero additions ends
        // the loop for this feature set.
        foundDistributions = 0;
        for (Map.Entry<Reference, FeatureSet> parentFeatureEntry : this._featureSetMap.entrySet())
        {
          // A feature set is not checked against its own dependencies.
          if (!featureEntry.getKey().equals(parentFeatureEntry.getKey()))
          {
            for (DependencyRef depRef : FeatureSetHelper.getInstance().getFeatureDependencies(parentFeatureEntry.getValue()))
            {
              if (depRef.getName().equals(featureEntry.getKey().getName()))
              {
                for (Map.Entry<Distribution, Set<FeatureSet>> entrySet : this._distributionMap.entrySet())
                {
                  if ( entrySet.getValue().contains(parentFeatureEntry.getValue()))
                  {
                    if (addFeatureSetToDistMap(entrySet.getKey(), featureEntry.getValue()))
                    {
                      foundDistributions++;
                    }
                  }
                } 
              }
            }
          }
        }
      }
      while (foundDistributions != 0);
    }
  }
  
  /**
   * Returns true only when the feature set was not already in the distribution's set; the second
   * pass relies on this to decide when to stop looping.
   */
  private boolean addFeatureSetToDistMap(Distribution dist, FeatureSet feature)
  {
    boolean added = false;
    
    if (this._distributionMap.containsKey(dist))
    {
      if (!this._distributionMap.get(dist).contains(feature))
      {
        this._distributionMap.get(dist).add(feature);
        added = true;
      }
    }
    else
    {
      HashSet<FeatureSet> features = new HashSet<FeatureSet>();
      features.add(feature);
      this._distributionMap.put(dist, features);
      added = true;
    }
    
    return added;
  }
  
  /**
   * Returns one registry lookup per mapped distribution that contains the feature set;
   * distributions absent from the registry come back as null entries.
   */
  private List<DistributionInfo> getDistributionsToUpdateOnInstall(FeatureSet feature, Registry registry)
  {
    List<DistributionInfo> distributions = new ArrayList<DistributionInfo>();
    
    for (Distribution dist : this._distributionMap.keySet())
    {
      if (this._distributionMap.get(dist).contains(feature))
      {
        distributions.add(getPatchHandler().getHome().getRegistryHelper().getDistributionInfo(registry, dist.getName(), dist.getVersion()));
      }
    }
    
    return distributions;
  }
  
  /**
   * Collects at most one matching FeatureInfo per mapped distribution. Distributions missing from
   * the registry are skipped.
   */
  private List<FeatureInfo> getFeatureInfosToDeinstall(FeatureSet feature, Registry registry)
  {
    List<FeatureInfo> featureInfos = new ArrayList<FeatureInfo>();
    
    FeatureSetReference reference = new FeatureSetReference(feature.getName(), feature.getVersion());

    for (Distribution dist : this._distributionMap.keySet())
    {
      if (this._distributionMap.get(dist).contains(feature))
      {
        DistributionInfo distributionInfo = getPatchHandler().getHome().getRegistryHelper().getDistributionInfo(registry, dist.getName(), dist.getVersion());
        if (distributionInfo == null)
        {
          continue;
        }
        
        for (FeatureInfo finfo : distributionInfo.getFeatures())
        {
          // Same name and version rule as the install lookup: names case-insensitive, versions
          // exact, first match only.
          if (reference.getName().equalsIgnoreCase(finfo.getName()) && reference.getVersion().equals(finfo.getVersion()))
          {
            featureInfos.add(finfo);
            break;
          }
        }
        
      }
    }
    
    return featureInfos;
  }
}
