package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.rgy.BaseInfoReference;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.common.api.Patch;

/**
 * Handler of metadata documents that an upgrade patch ships in three folders of the metadata
 * home, each named by the unique patch id: upgrades (new versions of installed documents),
 * install and deinstall. Upgraded documents are copied into the metadata home and their registry
 * entries take the new version, which a rollback gives back.
 */
public abstract class PatchMetaDataHandler<T extends BaseInfoReference> extends SharedPatchMetaDataHandler<T>
{
   protected PatchMetaDataHandler(InternalPatchHandler patchHandler, Patch patch)
   {
      super(patchHandler, patch);
   }

   protected abstract Path getPatchUpgradesDirectory() throws GdrException;

   protected abstract Path getPatchInstallDirectory() throws GdrException;

   protected abstract Path getPatchDeinstallDirectory() throws GdrException;

   /**
    * Loads the documents and returns their references.
    */
   protected abstract Set<Reference> getPatchMetaDataRefs(List<Path> patchMetaDataFiles)
            throws DataHandlerException, GdrException, IOException;

   protected abstract List<T> getAllRegistryInfos() throws GdrException;

   protected abstract List<T> getRegistryInfosForPatch(String patchId) throws GdrException;

   /**
    * The patch document of the reference.
    */
   protected abstract Path getMetaDataSource(Reference patchMetaDataRef) throws GdrException;

   /**
    * Where the document of the reference is kept in the metadata home.
    */
   protected abstract Path getMetaDataDest(Reference patchMetaDataRef) throws GdrException;

   /**
    * Further files that go with the document (source to destination).
    */
   protected abstract Map<Path, Path> getAdditionalMetaDataMappings(Reference patchMetaDataRef) throws GdrException;

   protected abstract void performMetadataInstallation(List<Path> patchMetaDataFiles)
            throws DataHandlerException, GdrException, IOException;

   protected abstract void performMetadataDeinstallation(List<Path> patchMetaDataFiles)
            throws DataHandlerException, GdrException, IOException;

   @Override
   public void applyUpgradePatches() throws GdrException, IOException, DataHandlerException
   {
      // No upgrades folder, or one without regular files, skips this step entirely.
      List<Path> upgradeFiles = listFiles(getPatchUpgradesDirectory());
      if (!upgradeFiles.isEmpty())
      {
         List<T> allRegistryInfos = getAllRegistryInfos();
         for (Reference ref : getPatchMetaDataRefs(upgradeFiles))
         {
            // ".*" takes every installed version of the name; applyPatchRegistryInfo then keeps
            // only entries older than the reference, with no patch level.
            List<T> matchingInfos = getMatchingInstalledRegistryInfos(allRegistryInfos, ref.getName(), ".*");
            Map<SessionInfo, T> upgraded = applyPatchRegistryInfo(matchingInfos, ref.getVersion(), null);
            for (Map.Entry<SessionInfo, T> entry : upgraded.entrySet())
            {
               T info = entry.getValue();
               // The old version goes on the session before the entry takes the new one;
               // rollbackUpgradePatches reads it back from there.
               if (!ref.getVersion().equals(info.getVersion()))
               {
                  entry.getKey().setPreviousVersion(info.getVersion());
                  info.setVersion(ref.getVersion());
               }
            }
            // The document is copied only if at least one installed entry was upgraded to it.
            if (!upgraded.isEmpty())
            {
               savePatchMetaData(ref);
            }
         }
      }

      // Upgrades are applied first, then installs, then deinstalls.
      List<Path> installFiles = listFiles(getPatchInstallDirectory());
      if (!installFiles.isEmpty())
      {
         performMetadataInstallation(installFiles);
      }

      List<Path> deinstallFiles = listFiles(getPatchDeinstallDirectory());
      if (!deinstallFiles.isEmpty())
      {
         performMetadataDeinstallation(deinstallFiles);
      }
   }

   /**
    * Removes the sessions of the patch; an upgraded entry takes back its previous version and
    * the document of the upgraded version is removed from the metadata home.
    */
   @Override
   public void rollbackUpgradePatches() throws GdrException, IOException, DataHandlerException
   {
      // Sessions of the patch are found by its UPI, which applyPatchRegistryInfo stores on them.
      List<RolledBackRegistryInfo> rolledBack =
               rollbackPatchRegistryInfo(getRegistryInfosForPatch(getPatch().getPatchUpi()));
      for (RolledBackRegistryInfo info : rolledBack)
      {
         String previousVersion = info.getSessionInfo().getPreviousVersion();
         T registryInfo = info.getRegistryInfo();
         // An entry whose session holds no previous version, or the same one, keeps its version
         // and files.
         if (previousVersion != null && !previousVersion.equals(registryInfo.getVersion()))
         {
            // Built before the version is reset, so it names the document of the upgraded version.
            Reference upgradedRef = new QuickReference(registryInfo.getName(), registryInfo.getVersion());
            registryInfo.setVersion(previousVersion);
            // Files already gone are no error, so a rollback may run after a partial apply.
            Files.deleteIfExists(getMetaDataDest(upgradedRef));
            for (Path dest : getAdditionalMetaDataMappings(upgradedRef).values())
            {
               Files.deleteIfExists(dest);
            }
         }
      }
   }

   /**
    * Copies the document of the reference, and the files that go with it, into the metadata
    * home; files that did not exist before are recorded as created by the patch.
    */
   protected void savePatchMetaData(Reference patchMetaDataRef) throws GdrException, IOException
   {
      // The main document is always copied; of the files that go with it, only those present in
      // the patch are.
      copy(getMetaDataSource(patchMetaDataRef), getMetaDataDest(patchMetaDataRef));
      for (Map.Entry<Path, Path> entry : getAdditionalMetaDataMappings(patchMetaDataRef).entrySet())
      {
         if (Files.exists(entry.getKey()))
         {
            copy(entry.getKey(), entry.getValue());
         }
      }
   }

   private void copy(Path source, Path dest) throws IOException
   {
      // A document already in place is neither copied onto itself nor recorded as created.
      if (source.toAbsolutePath().normalize().equals(dest.toAbsolutePath().normalize()))
         return;
      // Only new files are recorded, so undoing a failed patch deletes nothing that existed before
      // it.
      if (!Files.exists(dest))
      {
         getPatchHandler().addCreatedFile(dest);
      }
      NioCopy.copyFile(source, dest);
   }

   /**
    * The regular files of the folder, sorted by name; none when it does not exist.
    */
   private static List<Path> listFiles(Path dir) throws IOException
   {
      // A null or missing folder gives an empty list.
      List<Path> files = new ArrayList<Path>();
      if (dir != null && Files.isDirectory(dir))
      {
         try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir))
         {
            for (Path file : stream)
            {
               // Subfolders are skipped, not searched.
               if (Files.isRegularFile(file))
               {
                  files.add(file);
               }
            }
         }
         // Sorted by Path order, so files are handed over in the same order on each run.
         Collections.sort(files);
      }
      return files;
   }
}
