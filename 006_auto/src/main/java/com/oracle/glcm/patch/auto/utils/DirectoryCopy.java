package com.oracle.glcm.patch.auto.utils;

import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies a directory structure to another directory, keeping file attributes.
 * 
 */
public class DirectoryCopy
{

  public static final Logger _logger =
      Logger.getLogger(DirectoryCopy.class.getName());


  /**
   * Copies the specified StagingDir to the TargetDir
   * 
   * @param StagingDir   The Source Directory
   * @param TargetDir    The Target Directory
   * @exception IOException    IO Exceptions
   */
  public static void copy(File StagingDir, File TargetDir) throws IOException
  {

    // The source must already exist as a directory; a null or plain file is rejected before
    // anything is created.
    if ((StagingDir == null) || (!StagingDir.isDirectory()))
    {
      throw new IllegalArgumentException(
          "You must provide a valid directory to copy from.");
    }


    // The target may be missing, since it is created below, but an existing non-directory is
    // rejected.
    if ((TargetDir == null) || (TargetDir.exists() && (!TargetDir.isDirectory())))
    {
      throw new IllegalArgumentException(
          "You must provide a valid directory to copy to.");
    }

    if (_logger.isLoggable(Level.FINE))
    {
      _logger.fine("Directory copy: " + StagingDir.getPath() + " to " +
                   TargetDir.getPath());
    }

    if (!TargetDir.exists())
    {
      // The result of mkdirs is not checked; a failure shows up later as an IOException from
      // Files.copy.
      TargetDir.mkdirs();
    }

    File[] fileList = StagingDir.listFiles();
    // listFiles returns null on an I/O error or when the directory cannot be read, in which case
    // nothing is copied for it.
    if (fileList != null)
    {
      for (int i = 0; i < fileList.length; i++)
      {
        if (fileList[i].isDirectory())
        {
          // Recurses so that each subdirectory is created and copied with the same rules.
          copy(fileList[i], new File(TargetDir, fileList[i].getName()));
        }
        else
        {

          // Get the Source Paths, including the fully qualified File Name
          Path SourcePath =
              Paths.get(OPatchAutoHelper.getFilePath(fileList[i]));

          // Get the Target Paths, including fully qualified File Name
          Path TargetPath =
              Paths.get(OPatchAutoHelper.getFilePath(new File(TargetDir,
                                                              fileList[i].getName())));

          // Without REPLACE_EXISTING this throws if the target file already exists, so copying
          // onto a populated tree fails partway through.
          Files.copy(SourcePath,
                     TargetPath,
                     StandardCopyOption.COPY_ATTRIBUTES);
        }
      }
    }

  }
    
}
