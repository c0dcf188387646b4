package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class BootstrapUtil
{
  private static final Logger _logger =
    Logger.getLogger(BootstrapUtil.class.getName());

  /**
   * Writes the specified properties to given file name and specifies whether to append to it
   *
   * @param prop
   * @param fileName
   * @param ifAppend
   * @throws OPatchAutoException
   */
  public static void storePropertiesFile(Properties prop, String fileName, boolean ifAppend)
    throws OPatchAutoException
  {
    OutputStream out = null;

    try
    {
      out = new FileOutputStream(fileName, ifAppend);
      prop.store(out, null);
    }
    catch (IOException e)
    {
      _logger.warning("Failed to write properties file " + fileName);
      throw new OPatchAutoException(e.getMessage(), 240, e);
    }
    finally
    {
      if (out != null)
      {
        try
        {
          out.close();
          // restrict the permissions of the property file
          File file = new File(fileName);
          byte[] pwd=null;
          IOUtils.chmodFile(file, "640",pwd); 
        }
        catch (IOException e)
        {
          _logger.warning("Failed to close output stream");
          throw new OPatchAutoException(e.getMessage(), 240, e);
        }
      }
    }
  }

  /**
   * Writes the specified properties to the given file, overwriting it
   *
   * @param prop
   * @param fileName
   * @throws OPatchAutoException
   */
  public static void storePropertiesFile(Properties prop, String fileName)
    throws OPatchAutoException
  {
    storePropertiesFile(prop, fileName, false);
  }

  /**
   * Writes the given information to specified file
   *
   * @param path
   * @param outputPath
   * @throws OPatchAutoException
   */
  public static void writeToFile(final String path, final String outputPath)
    throws OPatchAutoException
  {
    // FileWriter truncates the file, so any existing content is replaced by the given string;
    // createNewFile only matters when the file does not exist yet.
    File f = new File(outputPath);

    BufferedWriter output = null;
    try
    {
      f.createNewFile();
      output = new BufferedWriter(new FileWriter(f));
      output.write(path);
    }
    catch (IOException e)
    {
      _logger.info("Error: IOException: " + e.getMessage());
      throw new OPatchAutoException(e.getMessage(), 234, e);
    }
    finally
    {
      if (output != null)
      {
        try
        {
          output.close();
        }
        catch (IOException e)
        {
          _logger.warning("Failed to close writer");
          throw new OPatchAutoException(e.getMessage(), 240, e);
        }
      }
    }
  }

  /**
   * Loads the properties file from specified location
   *
   * @param location
   * @return prop
   * @throws OPatchAutoException
   */
  public static final Properties loadPropertiesFile(final String location)
    throws OPatchAutoException, IOException
  {
    Properties prop = new Properties();
    if (new File(location).exists())
    {
      InputStream stream = null;
      try
      {
        stream = new FileInputStream(location);
        prop.load(stream);
      }
      finally
      {
        if (stream != null)
        {
          stream.close();
        }
      }
    }
    return prop;
  }

  /**
   * Deletes a directory recursively
   *
   * @param path
   * @return false if the deletion failed
   */
  public static boolean deleteDirRecursively(String path)
  {
    try
    {
      File file = new File(path);

      if (file.isDirectory() && file.listFiles().length != 0)
      {
        // directory is not empty~
        File[] sub_files = file.listFiles();
        for (File subfile : sub_files)
        {
          if (!subfile.isDirectory())
          {
            subfile.delete();
          }
          else
          {
            if (!deleteDirRecursively(subfile.getPath()))
            {
              return false;
            }
          }
        }
      }
      else
      {
        // An empty directory or a plain file is deleted here; the delete just after is then a
        // harmless repeat.
        file.delete();
      }
      file.delete();
    }
    catch (Exception e)
    {
      _logger.info("Exception during deletion of directory : " + e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Removes trailing file separator from the given path
   *
   * @param path
   * @return modifiedPath
   */
  public static String removeTrailingFileSeperator(String path)
  {
    String modifiedPath = path;
    // Strips a single trailing separator only: "/a/b/" gives "/a/b", while "/a/b//" gives "/a/b/".
    if (path.endsWith(File.separator))
    {
      modifiedPath = path.substring(0, path.lastIndexOf(File.separator));
    }
    return modifiedPath;
  }

  /**
   * Creates patchwork directory under the baseLoc
   *
   * @param baseLoc
   * @param configDir
   * @param currentUser
   * @param credential
   * @throws OPatchAutoException
   */
  public static void createPatchWork(String baseLoc, String configDir, String currentUser,
    Credential credential)
    throws OPatchAutoException
  {
    // create a boostrap directory and patchwork
    final String bootStrapPath = configDir + DBCommonPatchingConstants.CONFIG_DBTMP_DIR
      + "bootstrap_" + DBPatchingHelper.getHostNameWithoutDomain(
        OPatchAutoHelper.getOPatchAutoHost());
    final String patchWorkPath = bootStrapPath + File.separator + "patchwork";

    File boostrapDir = new File(bootStrapPath);
    _logger.info("Creating boostrap dir: " + boostrapDir.getAbsolutePath());
    //an existing bootstrap dir is deleted and created again
    mkdir(boostrapDir, true);

    File patchWorkDir = new File(patchWorkPath);
    _logger.info("Creating patchwork dir: " + patchWorkDir.getAbsolutePath());
    //an existing patchwork dir is kept
    mkdir(patchWorkDir, false);
    String homeOwner = DBPatchingHelper.getHomeOwner(baseLoc);
    //When run as root or as a user other than the home owner, hand the dirs over to the home owner.
    if ("root".equalsIgnoreCase(currentUser)
      || !currentUser.equals(homeOwner))
    {
      _logger.info("Changing permission of bootstrap dir and sub-dir");
      if ("root".equalsIgnoreCase(currentUser))
      {
        IOUtils.chmodTo775(boostrapDir,null);
        IOUtils.chmodTo775(patchWorkDir,null);
      }
      else
      {
        IOUtils.chmodTo775(boostrapDir, OPatchAutoHelper.toBytes(credential.getPassword()));
        IOUtils.chmodTo775(patchWorkDir, OPatchAutoHelper.toBytes(credential.getPassword()));
      }
      _logger.info("Changing owner of bootstrap dir and sub-dir");
      changeowner(baseLoc, boostrapDir, credential);
      changeowner(baseLoc, patchWorkDir, credential);
    }
  }


  /**
   * Create the specified directory
   *
   * @param dir
   * @param deleteIfExists
   */
  private static void mkdir(File dir, boolean deleteIfExists)
    throws OPatchAutoException
  {
    boolean isOk = true;
    if (dir.exists() && deleteIfExists)
    {
      isOk = deleteDirRecursively(dir.getAbsolutePath());
      if (!isOk)
      {
        _logger.warning(
          "Exception while deleting directory : " + dir.getAbsolutePath());
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
          Integer.toString(72144),
          new Object[]{dir.getAbsolutePath()}), new Object[0]);
      }
    }
    if (!dir.exists())
    {
      isOk = dir.mkdir();
      if (!isOk)
      {
        _logger.warning(
          "Exception while creating directory : " + dir.getAbsolutePath());
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
          Integer.toString(72143),
          new Object[]{dir.getAbsolutePath()}), new Object[0]);
      }
    }
  }

  private static void changeowner(String baseLoc, File file, Credential cred)
    throws OPatchAutoException
  {
    boolean isOk = DBPatchingHelper.changeOwner(baseLoc, cred, file);
    if (!isOk)
    {
      _logger.warning("Exception while changing owner of : " + file);
      throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
        Integer.toString(72142),
        new Object[]{file.getAbsoluteFile()}), new Object[0]);
    }
  }

  /**
   * Reads the bootstrap properties and returns true if the patch is a PERL patch
   *
   * @return true if the patch is a PERL patch
   * @throws OPatchAutoException
   */
  public static boolean isPerlPatch()
    throws OPatchAutoException
  {
    boolean isPerlPatch = false;
    Properties prop = new Properties();

    try
    {
      String patchingInfoLocation = System.getProperty(
        "OPatch.PATCH_INFO_LOCATION");

      if (!StringUtil.isNullOrEmpty(patchingInfoLocation))
      {
        prop = BootstrapUtil.loadPropertiesFile(patchingInfoLocation);
        if (prop.containsKey(BootstrapConstants.PATCHWORK_DIR.getValue()))
        {
          String patchWorkDirectory = prop.getProperty(
            BootstrapConstants.PATCHWORK_DIR.getValue());

          if (!StringUtil.isNullOrEmpty(patchWorkDirectory))
          {
            String bootstrapPropertiesLocation = patchWorkDirectory + File.separator
              + BootstrapConstants.BOOTSTRAP_PROPERTIES.getValue();

            prop = BootstrapUtil.loadPropertiesFile(bootstrapPropertiesLocation);
            if (prop.containsKey(BootstrapConstants.IS_PERL_PATCH.getValue()))
            {
              String isPerlPatchValue = prop.getProperty(
                BootstrapConstants.IS_PERL_PATCH.getValue());

              if (!StringUtil.isNullOrEmpty(isPerlPatchValue))
              {
                // Boolean.valueOf accepts only "true", ignoring case; any other value means not a
                // Perl patch.
                if (Boolean.valueOf(isPerlPatchValue))
                {
                  isPerlPatch = true;
                }
              }
            }
          }
        }
      }
    }
    catch (IOException ex)
    {
      throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
        Integer.toString(72154),
        new Object[]{ex.getMessage()}), new Object[0]);
    }

    return isPerlPatch;
  }
}
