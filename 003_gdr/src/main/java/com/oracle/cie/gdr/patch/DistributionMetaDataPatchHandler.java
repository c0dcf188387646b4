/*
 * Loads the distribution files a patch ships and keys them by name and version for the patch
 * handler's metadata hooks. getPatchMetaDataRefs fills two maps, one from file to reference and
 * one from reference to distribution. analyzeUpgradePatches then removes from the second map every
 * distribution that is not an upgrade. getMetaDataSource and getMetaDataDest turn a reference back
 * into its patch file and into its place in the home's distribution folder. Registry lookups read
 * the distributions of the locked registry, and the install, deinstall and rollback hooks always
 * throw.
 */
package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.Patch;

/**
 * Patch handler for distribution meta-data. A patch only upgrades distributions: a new version
 * of an installed distribution, shipped under distributions/upgrades/&lt;patch upi&gt;.
 */
public class DistributionMetaDataPatchHandler extends PatchMetaDataHandler<DistributionInfo>
{
   private static final Logger _log = Logger.getLogger(DistributionMetaDataPatchHandler.class.getName());

   /**
    * Built on the home's class loader; it gives the distribution folder, reads distribution files
    * and formats the name-version file names.
    */
   private final DistributionHelper _distributionHelper;

   /**
    * Holds one distribution per name and version. When several files share a reference, only the
    * first one loaded is kept.
    */
   private final Map<Reference, Distribution> _distributionMap = new LinkedHashMap<Reference, Distribution>();
   /**
    * Maps each patch file to the reference it was read as; several files may share a reference.
    */
   private final Map<Path, Reference> _distributionRefMap = new LinkedHashMap<Path, Reference>();

   public DistributionMetaDataPatchHandler(InternalPatchHandler patchHandler, Patch patch)
   {
      super(patchHandler, patch);
      _distributionHelper = DistributionHelper.getInstance(patchHandler.getHome().getClassLoader());
   }

   /**
    * Resolves to the GDR metadata home, then the distribution folder, then kind, then the patch
    * upi. For example, kind upgrades gives this patch's upgrades folder.
    */
   private Path getPatchDirectory(String kind) throws GdrException
   {
      return getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath()
               .resolve(_distributionHelper.getPath()).resolve(kind).resolve(getPatch().getPatchUpi());
   }

   @Override
   protected Path getPatchUpgradesDirectory() throws GdrException
   {
      return getPatchDirectory("upgrades");
   }

   @Override
   protected Path getPatchInstallDirectory() throws GdrException
   {
      return getPatchDirectory("install");
   }

   @Override
   protected Path getPatchDeinstallDirectory() throws GdrException
   {
      return getPatchDirectory("deinstall");
   }

   /**
    * The distribution of the patch file, loaded once per file.
    */
   protected Distribution getPatchMetaDataDistribution(Path patchMetaDataFile)
            throws IOException, DataHandlerException, GdrException
   {
      // Works as a cache by file, so a file seen before is not read again. If
      // analyzeUpgradePatches has since dropped its distribution, the lookup below returns null.
      Reference ref = _distributionRefMap.get(patchMetaDataFile);
      if (ref == null)
      {
         _log.info("Loading patch distribution meta-data file from " + patchMetaDataFile);
         Distribution distribution = (Distribution) _distributionHelper.getRootWrapper(patchMetaDataFile);
         // The reference carries only name and version, so two files with the same name and
         // version share one reference.
         ref = new QuickReference(distribution.getName(), distribution.getVersion());
         _distributionRefMap.put(patchMetaDataFile, ref);
         if (!_distributionMap.containsKey(ref))
         {
            _distributionMap.put(ref, distribution);
         }
      }
      return _distributionMap.get(ref);
   }

   /**
    * The distributions loaded from the patch that upgrade an installed distribution.
    */
   protected Collection<Distribution> getPatchedDistributions()
   {
      return _distributionMap.values();
   }

   @Override
   protected Set<Reference> getPatchMetaDataRefs(List<Path> patchMetaDataFiles)
            throws DataHandlerException, GdrException, IOException
   {
      Set<Reference> refs = new HashSet<Reference>();
      for (Path file : patchMetaDataFiles)
      {
         // Loads the file unless it is already cached, which guarantees the lookup below finds its
         // reference; the set merges duplicate references.
         getPatchMetaDataDistribution(file);
         refs.add(_distributionRefMap.get(file));
      }
      return refs;
   }

   /**
    * Keeps only the loaded distributions that are newer versions of an installed distribution
    * of the same name; the others are dropped with a warning.
    */
   @Override
   protected void analyzeUpgradePatches() throws GdrException, IOException, DataHandlerException
   {
      Collection<DistributionTarget> installed = getPatchHandler().getHome().getInstalledDistributions();
      // Walks the map's values view so that it.remove deletes the entry from _distributionMap
      // itself; the file-to-reference map keeps its entries.
      for (Iterator<Distribution> it = _distributionMap.values().iterator(); it.hasNext();)
      {
         Distribution dist = it.next();
         boolean upgrade = false;
         for (DistributionTarget target : installed)
         {
            // Needs an installed distribution of the same name whose version compares strictly
            // lower. An equal version compares 0 and is not an upgrade, so it is dropped.
            if (target.getDistributionName().equals(dist.getName())
                     && VersionHelper.compare(dist.getVersion(), target.getDistributionVersion()) > 0)
            {
               upgrade = true;
            }
         }
         if (!upgrade)
         {
            _log.warning("Distribution " + dist.getName() + " " + dist.getVersion()
                     + " does not upgrade an installed distribution. Skipping.");
            it.remove();
         }
      }
   }

   @Override
   protected List<DistributionInfo> getAllRegistryInfos() throws GdrException
   {
      return new ArrayList<DistributionInfo>(getPatchHandler().getLockedRegistry().getDistributions());
   }

   @Override
   protected List<DistributionInfo> getRegistryInfosForPatch(String patchId) throws GdrException
   {
      List<DistributionInfo> infos = new ArrayList<DistributionInfo>();
      for (DistributionInfo info : getAllRegistryInfos())
      {
         for (SessionInfo sessionInfo : info.getSessions())
         {
            // Lists a distribution when any of its sessions recorded the patch id; the break keeps
            // it from being added again for later sessions.
            if (sessionInfo.getPatchIdsSet().contains(patchId))
            {
               infos.add(info);
               break;
            }
         }
      }
      return infos;
   }

   @Override
   protected Path getMetaDataSource(Reference patchMetaDataRef) throws GdrException
   {
      // Searches linearly; when several files share the reference, the first one loaded is
      // returned.
      for (Map.Entry<Path, Reference> entry : _distributionRefMap.entrySet())
      {
         if (entry.getValue().equals(patchMetaDataRef))
         {
            return entry.getKey();
         }
      }
      throw new GdrException("Distribution " + patchMetaDataRef + " was not loaded from the patch.");
   }

   @Override
   protected Path getMetaDataDest(Reference patchMetaDataRef) throws GdrException
   {
      // Names the destination from the reference, not from the source file: the formatted
      // name-version plus .xml inside the distribution folder.
      return getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath()
               .resolve(_distributionHelper.getPath())
               .resolve(_distributionHelper.getFormattedNameVersion(patchMetaDataRef.getName(),
                                                                     patchMetaDataRef.getVersion()) + ".xml");
   }

   @Override
   protected Map<Path, Path> getAdditionalMetaDataMappings(Reference patchMetaDataRef) throws GdrException
   {
      // Distributions bring no extra files, so each call returns a new empty map.
      return new LinkedHashMap<Path, Path>();
   }

   @Override
   protected void performMetadataInstallation(List<Path> patchMetaDataFiles) throws GdrException
   {
      // This hook and the three below always throw, because a patch may only upgrade
      // distributions.
      throw new GdrException("A patch cannot install distributions: " + patchMetaDataFiles);
   }

   @Override
   protected void performMetadataDeinstallation(List<Path> patchMetaDataFiles) throws GdrException
   {
      throw new GdrException("A patch cannot deinstall distributions: " + patchMetaDataFiles);
   }

   @Override
   protected void performInstallationRollback(DistributionInfo registryInfo) throws GdrException
   {
      throw new GdrException("A patch cannot install distributions: " + registryInfo);
   }

   @Override
   protected void performDeinstallationRollback(DistributionInfo registryInfo) throws GdrException
   {
      throw new GdrException("A patch cannot deinstall distributions: " + registryInfo);
   }
}
