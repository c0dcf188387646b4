/*
 * Turns a patch location into an array of PatchObject for applying or rolling back several patches
 * together. The constructor classifies the given path as a directory or a regular file and records
 * the result in code and patchLocation; it refuses anything else. The no-argument
 * initPatchLocations then treats each line of the file, or each subdirectory of the directory, as
 * a patch area and passes the list to validatePatchAreas. That method loads each area through
 * PatchObjectUtil. The overload that takes a home path and patch IDs checks each ID's filemap
 * location and loads the patches by ID. A single failed load aborts the whole list with an
 * InstantiationException that names the entry at fault.
 */
package oracle.opatch.opatchutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import oracle.opatch.MergedPatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * This class is responsible for managing the patches to be
 * subjected to NApply/NRollback.
 */
public class PatchList
{
   /**
    * Kind of location given to the constructor: patchDir (1), patchFile (2) or undefined (0). The
    * constructor throws while it is still 0, so a constructed instance only ever holds 1 or 2,
    * together with the matching patchLocation.
    */
   private int code = 0;
   String patchLocation = "";
   static final int patchDir = 1;
   static final int patchFile = 2;
   static final int undefined = 0;

   /**
    * A null argument, a path that does not exist, or something that is neither a directory nor a
    * regular file leaves code at 0 and ends in an InstantiationException that quotes the argument.
    */
   public PatchList(String patchLocPtr) throws InstantiationException
   {
      Path loc = null;

      if (patchLocPtr != null)
      {
         loc = WrapperFactory.getNioServiceWrapper().getPath(patchLocPtr);
      }
      // Files.exists and the type checks follow symbolic links, so a link to a patch directory is
      // accepted as patchDir.
      if (loc != null && Files.exists(loc))
      {
         if (Files.isDirectory(loc))
         {
            this.code = patchDir;
            patchLocation = patchLocPtr;
         }
         else if (Files.isRegularFile(loc))
         {
            this.code = patchFile;
            patchLocation = patchLocPtr;
         }
      }

      if (this.code == 0)
      {
         StringBuffer msg = new StringBuffer("Cannot initialize PatchList: argument given must be a file or directory: ");
         msg.append("\"" + patchLocPtr + "\"");
         InstantiationException e = new InstantiationException(msg.toString());
         throw e;
      }
   }

   /**
    * Initialize a set of PatchObject from the given patch IDs
    * installed in the Oracle Home (used for NRollback).
    */
   public PatchObject[] initPatchLocations(String oracleHomePath, String[] givenPatchIDs)
      throws InstantiationException
   {
      StringBuffer msg = new StringBuffer("initPatchLocations()");
      OLogger.debug(msg);
      String[] givenPatchAreas = new String[0];

      // Every ID must have its filemap info file under the home. The first missing one throws
      // before anything is loaded, so a partly valid ID list never reaches validatePatchAreas.
      if (givenPatchIDs != null)
      {
         givenPatchAreas = new String[givenPatchIDs.length];

         for (int i=0; i < givenPatchIDs.length; i++)
         {
            String eachPatch = givenPatchIDs[i];
            String path = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, eachPatch);
            Path file = WrapperFactory.getNioServiceWrapper().getPath(path);
            if (Files.exists(file))
            {
               givenPatchAreas[i] = path;
            }
            else
            {
               msg = new StringBuffer("The given patch ID ");
               msg.append("\"" + eachPatch + "\"");
               msg.append(" does not have a valid patch area under ");
               msg.append("\"" + path + "\"");
               InstantiationException e = new InstantiationException(msg.toString());
               throw e;
            }
         }

         // Loading goes by ID through the two-argument validatePatchAreas. A RuntimeException from
         // it is rewrapped as the checked InstantiationException and keeps the original stack
         // trace.
         try
         {
            PatchObject[] patchObjects = validatePatchAreas(oracleHomePath, givenPatchIDs);
            return patchObjects;
         }
         catch (RuntimeException e)
         {
            msg = new StringBuffer("N-Rollback initPatchLocations(): cannot load patch. ");
            msg.append(e.getMessage());
            InstantiationException ne = new InstantiationException(msg.toString());
            ne.setStackTrace(e.getStackTrace());
            throw ne;
         }
      }
      else
      {
         // A null ID array is rejected here. An empty but non-null array passes the loop and
         // yields a zero-length result.
         InstantiationException e = new InstantiationException("Empty patch IDs specified.");
         throw e;
      }
   }

   /**
    * Initialize a set of PatchObject from the patch location given
    * to the constructor (used for NApply).
    */
   public PatchObject[] initPatchLocations()
      throws InstantiationException
   {
      PatchObject[] patchObjects = null;
      String[] givenPatchAreas = new String[0];

      // Because code is always patchFile or patchDir after construction, one of these branches
      // always runs. For a file, every line read, blank ones included, becomes a patch area; for a
      // directory, every subdirectory does.
      if (code == patchFile)
      {
         // read given file into an array of String
         try
         {
            givenPatchAreas = getFileEntry(patchLocation);
         }
         catch (IOException e)
         {
            // The IOException keeps its message and stack trace but is turned into
            // InstantiationException, so callers handle one checked type.
            InstantiationException ne = new InstantiationException(e.getMessage());
            ne.setStackTrace(e.getStackTrace());
            throw ne;
         }

      }
      else if (code == patchDir)
      {
         // read given directory into an array of String
         try
         {
            givenPatchAreas = getDirEntry(patchLocation);
         }
         catch (IOException e)
         {
            InstantiationException ne = new InstantiationException(e.getMessage());
            ne.setStackTrace(e.getStackTrace());
            throw ne;
         }
      }

      try
      {
         // The areas are loaded in the order read; for a directory that is the sorted order from
         // getDirEntry.
         patchObjects = validatePatchAreas(givenPatchAreas);
         return patchObjects;
      }
      catch (RuntimeException e)
      {
         StringBuffer msg = new StringBuffer("N-Apply initPatchLocations(): cannot load patch. ");
         msg.append(e.getMessage());
         InstantiationException ne = new InstantiationException(msg.toString());
         ne.setStackTrace(e.getStackTrace());
         throw ne;
      }
   }

   /**
    * This method attempts to convert String[] containing all patch IDs
    * into PatchObject[].
    * If any of the input is invalid, a RuntimeException is thrown.
    */
   public PatchObject[] validatePatchAreas(String oracleHomePath, String[] patchIDs)
   {
      // Loads in input order and fails fast: the first ID whose load throws aborts with a
      // RuntimeException that quotes that ID, and patches already loaded are dropped. A null
      // patchIDs array throws NullPointerException at the length check.
      ArrayList patchList = new ArrayList();
      for (int i=0; i < patchIDs.length; i++)
      {
         String eachPatchArea = patchIDs[i];
         try
         {
            PatchObject po = PatchObjectUtil.loadPatch(oracleHomePath, patchIDs[i]);
            patchList.add(po);
         }
         catch (RuntimeException e)
         {
            StringBuffer msg = new StringBuffer("Patch area ");
            msg.append("\"" + eachPatchArea + "\"");
            msg.append(" is not valid and cannot be loaded as PatchObject: ");
            msg.append(e.getMessage());
            RuntimeException ne = new RuntimeException(msg.toString());
            ne.setStackTrace(e.getStackTrace());
            throw ne;
         }
      }

      // Copies the list into a typed array in the same order, so index i of the result matches
      // index i of the input.
      int len = patchList.size();
      PatchObject[] patchObjects = new PatchObject[len];
      for (int idx=0; idx < len; idx++)
      {
         patchObjects[idx] = (PatchObject) patchList.get(idx);
      }
      return patchObjects;
   }

   /**
    * This method attempts to convert String[] containing all patch areas
    * into PatchObject[].
    * If any of the input is invalid, a RuntimeException is thrown.
    */
   public PatchObject[] validatePatchAreas(String[] givenPatchAreas)
   throws RuntimeException
   {
      // Same fail-fast, order-keeping contract as the ID overload, but each entry is a patch area
      // path passed alone to loadPatch.
      ArrayList patchList = new ArrayList();
      for (int i=0; i < givenPatchAreas.length; i++)
      {
         String eachPatchArea = givenPatchAreas[i];
         try
         {
            PatchObject po = PatchObjectUtil.loadPatch(eachPatchArea);
            patchList.add(po);
         }
         catch (RuntimeException e)
         {
            StringBuffer msg = new StringBuffer("Patch area ");
            msg.append("\"" + eachPatchArea + "\"");
            msg.append(" is not valid and cannot be loaded as PatchObject: ");
            msg.append(e.getMessage());
            RuntimeException ne = new RuntimeException(msg.toString());
            ne.setStackTrace(e.getStackTrace());
            throw ne;
         }
      }

      int len = patchList.size();
      PatchObject[] patchObjects = new PatchObject[len];
      for (int idx=0; idx < len; idx++)
      {
         patchObjects[idx] = (PatchObject) patchList.get(idx);
      }
      return patchObjects;
   }

   /**
    * read specified file to return an array of String
    */
   public String[] getFileEntry(String file) throws IOException
   {
      // Reads the file as UTF-8, one array element per line, with line terminators removed. An
      // empty file gives a zero-length array, and bytes that are not valid UTF-8 make readLine
      // throw an IOException.
      String[] array = null;

      ArrayList list = new ArrayList();
      BufferedReader br;

      try
      {
         // An open failure, such as a missing or unreadable file, reaches the caller unchanged
         // through the rethrow below.
         br = Files.newBufferedReader(WrapperFactory.getNioServiceWrapper().getPath(file),
                             Charset.forName("UTF-8"));
      }
      catch (IOException e)
      {
         throw e;
      }

      String line = "";
      line = br.readLine();
      while (line != null)
      {
         list.add(line);
         line = br.readLine();
      }

      int len = list.size();
      array = new String[len];
      for (int i=0; i < len; i++)
      {
         array[i] = (String) list.get(i);
      }
      // The reader is closed only after the whole file has been read into the array.
      br.close();
      return array;
   }

   /**
    * List all directory entries under the given directory.
    */
   public String[] getDirEntry(String dir) throws IOException
   {
      // Only subdirectories become entries; regular files in the directory are ignored. For
      // example, children 20, 1, 100 and notes.txt become the absolute paths ending in 1, 100 and
      // 20, in that string order.
      String[] array = new String[0];
      ArrayList list = new ArrayList();
      StringBuffer tmp = new StringBuffer("getDirEntry()");
      OLogger.debug(tmp);

      try
      {
         Path file = WrapperFactory.getNioServiceWrapper().getPath(dir);

         // A path that is not a directory fails here with an IOException, before any listing is
         // tried.
         if (Files.isDirectory(file) == false)
         {
            StringBuffer msg = new StringBuffer("Given path is not a directory: ");
            msg.append("\"" + dir + "\"");
            IOException e = new IOException(msg.toString());
            throw e;
         }

         // An IOException from the stream is only logged and not rethrown, so the method returns
         // whatever subdirectories it collected, none if the stream could not be opened.
         try (DirectoryStream<Path> fileList = Files.newDirectoryStream(file))
         {
            for (Path child : fileList)
            {
               // Both checks follow symbolic links, so a link that points to a directory counts as
               // a patch area.
               if (child != null && (Files.exists(child) && Files.isDirectory(child)))
               {
                  list.add(child);
               }
            }
         }
         catch (IOException e)
         {
            OLogger.debug(e.getMessage());
         }

         int len = list.size();
         array = new String[len];
         for (int i=0; i < len; i++)
         {
            Path f = (Path) list.get(i);
            array[i] = f.toAbsolutePath().toString();
         }
      }
      catch (IOException e)
      {
         throw e;
      }

      // The sort is lexicographic on the full path, so a directory named 100 comes before one
      // named 20.
      if (array.length > 0)
      {
         Arrays.sort(array);
      }

      return array;
   }

   /**
    * Prints one line per patch with its ID and location, in array order.
    */
   public static void dumpPatchObjects(PatchObject[] list)
   {
      for (int i=0; i < list.length; i++)
      {
         String id = list[i].getPatchID();
         String loc = list[i].getPatchLocation();
         OLogger.println("Patch \"" + id + "\" at \"" + loc + "\"");
      }
   }

   /**
    * Manual driver with fixed paths. It merges two patches into a session object and prints it,
    * then lists patches for NApply from the directory and for NRollback by ID. Only
    * InstantiationException is caught; a RuntimeException from the direct loadPatch calls escapes.
    */
   public static void main(String[] args)
   {
      Properties prop = new Properties();
      prop.setProperty("OPatch.DEBUG","TRUE");

      StringBuffer tmp = new StringBuffer("PatchList::main()");
      OLogger.debug(tmp);

      String patchLocPtr = "/scratch/user1/OracleHome/10.2/home1/inventory/oneoffs";
      String oracleHomePath = "/scratch/user1/OracleHome/10.2/home1";
      String[] patchIDs = { "1", "100", "20", "614" };

      tmp = new StringBuffer(" instantiating a PatchList object");
      OLogger.debug(tmp);

      try
      {
         MergedPatchObject mpo = new MergedPatchObject(OPatchEnv.getNApplySessionName());
         PatchObject p1 = PatchObjectUtil.loadPatch(
               patchLocPtr + File.separator + "1");
         PatchObject p20 = PatchObjectUtil.loadPatch(
               patchLocPtr + File.separator + "20");
         mpo.merge(oracleHomePath, p1, true);
         mpo.merge(oracleHomePath, p20, true);
         OLogger.println(mpo.toString());
         PatchList pl = new PatchList(patchLocPtr);
         OLogger.println("N-Apply the following patches using file ");
         OLogger.println("   " + patchLocPtr);
         PatchObject[] patchObjects = pl.initPatchLocations();
         dumpPatchObjects(patchObjects);
         OLogger.println("N-Rollback the following patches ");
         for (int i=0; i < patchIDs.length; i++)
         {
            OLogger.println("   " + patchIDs[i]);
         }
         // The ID overload does not use the location given to the constructor, so the same
         // instance can serve both listings.
         patchObjects = pl.initPatchLocations(oracleHomePath, patchIDs);
         dumpPatchObjects(patchObjects);
      }
      catch (InstantiationException e)
      {
         OLogger.println("main() fails:");
         e.printStackTrace();
      }
   }

}
