package com.oracle.cie.gdr.orchestration;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.deinstallation.DeInstaller;
import com.oracle.cie.gdr.patch.ComponentMetaDataPatchHandler;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Install actions run outside an action manager.
 */
public class InstallActionHelper
{
   /**
    * Removes the files of a component from the home, as its targets in the home's installed
    * distributions place them; the deinstaller is the one running the component's deinstall.
    * With removeEmptyDirectories, folders left empty are removed too, up to the home.
    */
   public static void deInstallComponent(Component component, DeInstaller deInstaller, Path homePath,
                                         boolean removeEmptyDirectories)
      throws GdrException, IOException, DataHandlerException
   {
      Collection<ComponentTarget> targets =
         ComponentMetaDataPatchHandler.getComponentTargets(Home.getHome(homePath), component);
      // No targets in the home's distributions: nothing is removed.
      if (targets == null)
         return;
      for (ComponentTarget target : targets)
      {
         for (FileTarget fileTarget : target.getFileTargets())
         {
            // Folders are never removed directly, only when emptied below.
            if (!fileTarget.isFile())
               continue;
            Path file = homePath.resolve(fileTarget.getDest());
            // The cleanup only runs when this call really deleted a file.
            if (Files.deleteIfExists(file) && removeEmptyDirectories)
            {
               Path dir = file.getParent();
               // Climbs while folders are empty, stopping at the first one that is not, and never
               // removes the home or anything outside it.
               while (dir != null && !dir.equals(homePath) && dir.startsWith(homePath) && isEmpty(dir))
               {
                  Files.delete(dir);
                  dir = dir.getParent();
               }
            }
         }
      }
   }

   private static boolean isEmpty(Path dir) throws IOException
   {
      // The listing is closed so the folder handle is released before the folder is deleted.
      try (java.util.stream.Stream<Path> entries = Files.list(dir))
      {
         return !entries.findAny().isPresent();
      }
   }
}
