package com.oracle.cie.gdr.patch;

import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchFastInstall;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.HomeOperationsException;

/**
 * Fast install of a patch into a home: the files of the patch (its files folder, laid out as the
 * home) are copied into the home, then the patch handler of the home processes the patch, which
 * takes in the metadata updates it brought. A patch whose components fail their checks against
 * the home is refused before anything is copied.
 */
public class PatchFastInstallImpl implements PatchFastInstall
{
   @Override
   public void apply(String oracleHome, Patch patch) throws HomeOperationsException
   {
      // The patch files are read from the "files" folder under this location, so without it there
      // is nothing to copy.
      if (patch.getPatchLocation() == null)
      {
         throw new HomeOperationsException("The location of patch " + patch.getPatchId() + " is not known.");
      }
      Path home = Paths.get(oracleHome);
      Path files = Paths.get(patch.getPatchLocation(), "files");
      // Both lists are put in up front so the get below never returns null; no other FileState is
      // reported.
      Map<FileState, List<Path>> affected = new EnumMap<FileState, List<Path>>(FileState.class);
      affected.put(FileState.ADDED, new ArrayList<Path>());
      affected.put(FileState.MODIFIED, new ArrayList<Path>());
      try
      {
         InternalPatchHandler patchHandler = PatchHandlerFactory.getPatchHandler(home);
         // Checked before any copy, so a refused patch leaves the home untouched.
         PatchCheckResults results = patchHandler.getPatchCheckResults(patch, false);
         if (!results.getFailureResults().isEmpty())
         {
            throw new HomeOperationsException("Patch " + patch.getPatchId() + " does not fit the home " + oracleHome
                                              + ": " + results.getFailureResults());
         }
         if (Files.isDirectory(files))
         {
            // Collected first and sorted so the copy order does not depend on the walk, and the
            // walk is closed before copying.
            List<Path> sources = new ArrayList<Path>();
            try (Stream<Path> walk = Files.walk(files))
            {
               walk.filter(Files::isRegularFile).sorted().forEach(sources::add);
            }
            for (Path source : sources)
            {
               // Keeps the layout of the patch, e.g. files/lib/a.jar goes to lib/a.jar in the
               // home.
               Path target = home.resolve(files.relativize(source).toString());
               // The state must be read before the copy, which makes every target exist.
               affected.get(Files.exists(target) ? FileState.MODIFIED : FileState.ADDED).add(target);
               NioCopy.copyFile(source, target);
            }
         }
         patchHandler.processPatchUsingPaths(patch, false, affected, null, results);
      }
      catch (IOException | GdrException e)
      {
         throw new HomeOperationsException("Failed to apply patch " + patch.getPatchId() + " to " + oracleHome, e);
      }
   }
}
