/*
 * Filesystem helpers for bootstrap: store and load Properties files, write one string to a file,
 * and delete a directory tree. Store and write failures become OPatchAutoException with a numeric
 * code usable as an exit status; loading lets IOException escape, and deletion reports failure by
 * returning false.
 */
package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.glcm.patch.auto.OPatchAutoException;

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

public class BootstrapUtil {

  private static final Logger _logger = Logger.getLogger(BootstrapUtil.class.getName());

  /**
   * Writes prop in Properties text format without a header comment, replacing fileName; write or
   * close failures become code 240.
   */
  public static void storePropertiesFile(Properties prop, String fileName) throws 
  OPatchAutoException {

    OutputStream out = null;
    try{

      out = new FileOutputStream(fileName);
      prop.store(out, null);

    }catch (IOException e) {
      _logger.warning("Failed to write properties file");
      throw new OPatchAutoException(e.getMessage(), 240, e);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          _logger.warning("Failed to close output stream");
          throw new OPatchAutoException(e.getMessage(), 240, e);
        }
      }
    }    

  }

  /**
   * path is the text written and outputPath the destination; existing content is replaced, write
   * failures give code 234 and close failures 240.
   */
  public static void writeToFile(String path, String outputPath) throws OPatchAutoException {
    File f = new File(outputPath);
    BufferedWriter output = null;
    try{
      f.createNewFile();
      output = new BufferedWriter(new FileWriter(f));
      output.write(path);
    } catch(IOException e) {
      _logger.info("Error: IOException: " + e.getMessage());
      throw new OPatchAutoException(e.getMessage(), 234, e);
    } finally {
      if (output != null) {
        try {
          output.close();
        } catch (IOException e) {
          _logger.warning("Failed to close writer");
          throw new OPatchAutoException(e.getMessage(), 240, e);
        }
      }
    }
  }
  
  /**
   * A missing file yields an empty Properties, so absence and an empty file look the same to
   * callers.
   */
  public static final Properties loadPropertiesFile(String location) throws
  OPatchAutoException,IOException {
    Properties prop = new Properties();
    if(new File(location).exists()) {
      InputStream stream = null;
      try {
        stream = new FileInputStream (location);

        prop.load(stream);
      } finally {
        if(stream != null) {
          stream.close();
        }
      }
    }
    return prop;
  }

  /**
   * Deletes children depth first, then the entry itself; false comes only from a failed nested
   * call or a caught exception, as individual delete results are ignored.
   */
  public static boolean deleteDirRecursively(String path) {
    try {
      File file = new File(path);
      if (file.isDirectory())
      {  
        // listFiles returns null on an I/O error; the resulting NullPointerException is caught
        // below, giving false.
        if (file.listFiles().length == 0)
        {
          //directory is empty
          file.delete();
          return true;
        }
        else
        {
          //list all the directory contents
          File files[] = file.listFiles();

          for (File f : files)
          {
            //recursive delete
            if (f.isDirectory())
            {
              if (deleteDirRecursively(f.getPath()) == false)
              {
                return false;
              }
            }
            else
            {
              f.delete();
            }
          }
        }
      }
      else
      {
        file.delete();
      }

      file.delete();

      return true;
    } catch (Exception e) {
      _logger.info("Exception during deletion of directory : " + e.getMessage());
      return false;
    }
  }
}
