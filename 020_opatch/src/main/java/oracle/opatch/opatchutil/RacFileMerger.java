/*
 * Builds the per-session files that tell remote nodes what to copy, remove and run after several
 * patches are applied or rolled back together. Every public create* method works inside the
 * session's RAC directory, home/patchStorageName/cookedPatchID/racSubdirName, which
 * checkDirectoryForReadWrite creates on demand. The copy, remove and remote-command methods all go
 * through createFile with a numeric code that selects one final file name. createFile gathers that
 * file from each patch's own RAC area where it exists and hands the list to
 * RacFileCreator.mergeFiles. createModeFile writes an empty marker file, and createMakeFile and
 * createMPFinal hand MP file generation to OPatchSessionHelper.
 */
package oracle.opatch.opatchutil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import oracle.opatch.MergedPatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.RacFileCreator;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * This class is responsible for generating RAC configuration files
 * to be copied to remote nodes during NApply/NRollback processing.
 */
public class RacFileMerger
{
   /**
    * Create MP Final Files for all patches given together
    */
   protected static void createMPFinal(String oracleHomePath,
                                    String cookedPatchID,
                                    PatchObject[] patchObjects)
   throws RuntimeException
   {
      StringBuffer tmp = new StringBuffer("RacFileMerger::createMPFinal for all patches");
      OLogger.debug(tmp);

      // validate given arguments
      try
      {
         // A NullPointerException from the null check is rewrapped as RuntimeException with the
         // same message and trace, so this method fails only with unchecked exceptions.
         OPatchSessionHelper.checkArrayForNull("PatchObject", patchObjects);
      }
      catch (NullPointerException e)
      {
         RuntimeException re = new RuntimeException(e.getMessage());
         re.setStackTrace(e.getStackTrace());
         throw re;
      }

      // All the patchObjects exist, generate the MP file for them

      tmp = new StringBuffer("  generate MP file for ");
      tmp.append(patchObjects.length);
      tmp.append(" patches.");

      try
      {
         // An IOException from MP generation is also rewrapped as RuntimeException.
         // createMakeFile, by contrast, lets IOException through and first creates the RAC
         // directory.
         OPatchSessionHelper.createMPFinal(oracleHomePath, cookedPatchID, patchObjects);
      }
      catch (IOException e)
      {
         RuntimeException re = new RuntimeException(e.getMessage());
         re.setStackTrace(e.getStackTrace());
         throw re;
      }
   }

   /**
    * Makes sure whereToCreate exists as a directory, creating missing parents. It checks only
    * existence and type, not permissions.
    */
   private static void checkDirectoryForReadWrite(String caller,
      String whereToCreate) throws IOException
   {
      Path dest = WrapperFactory.getNioServiceWrapper().getPath(whereToCreate);
      // An existing regular file is rejected outright, because createDirectories cannot turn it
      // into a directory.
      if (Files.exists(dest) && Files.isRegularFile(dest))
      {
         throw new IOException(caller+": \""+whereToCreate+"\" is a file");
      }

      if (!Files.exists(dest))  // doesn't exist, try createDirectories
      {
         try
         {
            // A failure here is only logged; the existence check below turns it into the
            // IOException the caller sees.
            Files.createDirectories(dest); // mkdir including parents
         }
         catch (Exception e)
         {
            OLogger.debug(e.getMessage());
         }
      }

      // This second check also catches the case where creation reported no error but the path is
      // still absent.
      if (!Files.exists(dest))
      {
         throw new IOException (caller+": Cannot mkdir \""+whereToCreate+"\"");
      }
   }

   /**
    * Throws only when the path exists and is both not a regular file and not readable. A missing
    * path passes without error.
    */
   private static void checkFileForRead(String caller,
      String whereToRead) throws IOException
   {
      Path dest = WrapperFactory.getNioServiceWrapper().getPath(whereToRead);
      if (Files.exists(dest) && !Files.isRegularFile(dest) && !Files.isReadable(dest))
      {
         throw new IOException(caller+": \""+whereToRead+"\" is not a file");
      }
   }

   /**
    * This method create various RAC-related files using code as the determinant.
    * Codes: 20 copy file, 21 remove file, 22 copy dir, 23 remove dir,
    * 24 remote command.
    */
   private static void createFile(String oracleHomePath,
                               String cookedPatchID,
                               PatchObject[] patchObjects,
                               int code)
   throws IOException
   {
      // verify the given arguments for Null
      if (oracleHomePath != null && cookedPatchID != null)
      {
         try
         {
            OPatchSessionHelper.checkArrayForNull("PatchObject", patchObjects);
         }
         catch (NullPointerException e)
         {
            // Null entries in the patch array are reported as IOException, so every failure of
            // this method has one checked type.
            StringBuffer msg = new StringBuffer("RacFileMerger::createFile(): the PatchObect[] contains null entry: ");
            msg.append(e.getMessage());
            IOException io = new IOException(msg.toString());
            io.setStackTrace(e.getStackTrace());
            throw io;
         }

         // Codes outside 20 to 24 are rejected before the RAC directory is created, so a bad code
         // leaves no trace on disk.
         if (code != 20 && code != 22 &&
             code != 21 && code != 23 &&
             code != 24)
         {
            throw new IOException("RacFileMerger::createFile() was called with wrong code.");
         }

         StringBuffer rac = new StringBuffer(oracleHomePath);
         rac.append(File.separator);
         rac.append(OPatchEnv.getPatchStorageName());
         rac.append(File.separator);
         rac.append(cookedPatchID);
         rac.append(File.separator);
         rac.append(OPatchEnv.getRacSubdirName());

         // The session RAC directory is created even when no patch turns out to have a matching
         // file, so the directory can exist while holding no final file for this code.
         try
         {
            checkDirectoryForReadWrite("RacFileMerger::createFile()", rac.toString());
         }
         catch (IOException e)
         {
            throw e;
         }

         // derive the name of each target file from the code and use it to scan
         // through each PatchObject
         String name = "";
         // Each valid code maps to exactly one final file name from RacFileCreator. The default
         // branch cannot be reached, because the code was validated above.
         switch (code)
         {
            case 20:
               name = RacFileCreator.getFPFinalName();
               break;
            case 21:
               name = RacFileCreator.getFRFinalName();
               break;
            case 22:
               name = RacFileCreator.getDPFinalName();
               break;
            case 23:
               name = RacFileCreator.getDRFinalName();
               break;
            case 24:
               name = RacFileCreator.getRCFinalName();
               break;
            default:
               name = "";
         } // switch

         // locate the RAC files relevant to this code

         ArrayList list = new ArrayList();
         // Patches are scanned in array order. A patch whose RAC area is missing or not a
         // directory is skipped without error, since not every patch carries RAC files.
         for (int i=0; i < patchObjects.length; i++)
         {
            PatchObject po = patchObjects[i];
            String racArea = po.getRacFileArea(oracleHomePath);

            // if racArea exists and it is a directory, proceed on
            Path racDir = WrapperFactory.getNioServiceWrapper().getPath(racArea);
            if (Files.exists(racDir) && Files.isDirectory(racDir))
            {
               // PatchObject does have a RAC configuration sub-area
               // check if there is a file with the name we want inside this
               // area
               StringBuffer targetFile = new StringBuffer(racArea);
               // Adds a separator only when the area path lacks one, so paths with and without a
               // trailing separator give the same target name.
               if (!racArea.endsWith(File.separator))
               {
                  targetFile.append(File.separator);
               }
               targetFile.append(name);
               Path f = WrapperFactory.getNioServiceWrapper().getPath(targetFile.toString());
               // Only existing, readable files are collected. For example, if only the second of
               // four patches has the file, sourceFiles ends up with length 1.
               if (Files.exists(f) && Files.isReadable(f))
               {
                  // then add this file to the list of file to be processed
                  list.add(targetFile.toString());
               }
            }
         }

         // Every list entry is a String, so every slot of sourceFiles is filled and no nulls reach
         // mergeFiles.
         int len = list.size();
         String[] sourceFiles = new String[len];
         for (int i=0; i < len; i++)
         {
            Object obj = list.get(i);
            if (obj instanceof String)
            {
               String file = (String) obj;
               sourceFiles[i] = file;
            }
         }

         try
         {
            // If no patch has the file, mergeFiles is not called, so no final file is written for
            // this code.
            if (sourceFiles.length != 0)
            {
               RacFileCreator.mergeFiles(oracleHomePath, cookedPatchID, sourceFiles, code);
            }
         }
         catch (IOException e)
         {
            throw e;
         }
      }
      else
      {
         throw new IOException("RacFileMerger::createFile() was called with Null argument");
      }
   }

   /**
    * Create an empty mode file in the RAC area of the session.
    * All arguments must be non-null.
    */
   public static void createModeFile(String oracleHomePath,
                                  String cookedPatchID,
                                  String mode)
   throws IOException
   {
      // All three arguments must be non-null; otherwise no directory or file is created.
      if (oracleHomePath != null &&
          cookedPatchID != null &&
          mode != null)
      {
         try
         {
            StringBuffer whereToCreate = new StringBuffer(oracleHomePath);
            whereToCreate.append(File.separator);
            whereToCreate.append(OPatchEnv.getPatchStorageName());
            whereToCreate.append(File.separator);
            whereToCreate.append(cookedPatchID);
            whereToCreate.append(File.separator);
            whereToCreate.append(OPatchEnv.getRacSubdirName());
            checkDirectoryForReadWrite("RacFileMerger::createModeFile()", whereToCreate.toString());

            StringBuffer fileName = new StringBuffer(whereToCreate.toString());
            if (!fileName.toString().endsWith(File.separator))
            {
               fileName.append(File.separator);
            }
            String modetxt = OPatchEnv.getModeFileName();
            fileName.append(modetxt);

            // newBufferedWriter creates the file or truncates an existing one, and closing it at
            // once leaves it empty. The mode value is only checked for null, not written into the
            // file.
            BufferedWriter bw = Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(fileName.toString()),
                            Charset.forName("UTF-8"));
            bw.close();
         }
         catch (IOException e)
         {
            throw e;
         }
      }
      else
      {
         throw new IOException("RacFileMerger::createModeFile: Null value in argument.");
      }
   }

   /**
    * Create the file that contains all relevant files to be copied
    * to each remote node
    */
   public static void createCopyFile(String oracleHomePath,
                                  String cookedPatchID,
                                  PatchObject[] patchObjects)
   throws IOException
   {
      try
      {
         // Code 20 selects the file-copy final name.
         createFile(oracleHomePath, cookedPatchID, patchObjects, 20);
      }
      catch (IOException e)
      {
         throw e;
      }
   }

   /**
    * Create the file that contains all relevant dirs to be copied
    * to each remote node
    */
   public static void createCopyDir(String oracleHomePath,
                                 String cookedPatchID,
                                 PatchObject[] patchObjects)
   throws IOException
   {
      try
      {
         // Code 22 selects the directory-copy final name.
         createFile(oracleHomePath, cookedPatchID, patchObjects, 22);
      }
      catch (IOException e)
      {
         throw e;
      }
   }

   /**
    * Create the file that contains all relevant removing files
    * to be copied to each remote node
    */
   public static void createRemoveFile(String oracleHomePath,
                                    String cookedPatchID,
                                    PatchObject[] patchObjects)
   throws IOException
   {
      try
      {
         // Code 21 selects the file-removal final name.
         createFile(oracleHomePath, cookedPatchID, patchObjects, 21);
      }
      catch (IOException e)
      {
         throw e;
      }
   }

   /**
    * Create the file that contains all relevant remove dirs
    * to be copied to each remote node
    */
   public static void createRemoveDir(String oracleHomePath,
                                   String cookedPatchID,
                                   PatchObject[] patchObjects)
   throws IOException
   {
      try
      {
         // Code 23 selects the directory-removal final name.
         createFile(oracleHomePath, cookedPatchID, patchObjects, 23);
      }
      catch (IOException e)
      {
         throw e;
      }
   }

   /**
    * Create the file that contains all relevant remote commands
    * to be copied to each remote node
    */
   public static void createRemoteCommandFile(String oracleHomePath,
                                           String cookedPatchID,
                                           PatchObject[] patchObjects)
   throws IOException
   {
      try
      {
         // Code 24 selects the remote-command final name.
         createFile(oracleHomePath, cookedPatchID, patchObjects, 24);
      }
      catch (IOException e)
      {
         throw e;
      }
   }

   /**
    * Create the MP file that will be executed on the remote node at the
    * end of the copy operation.
    */
   public static void createMakeFile(String oracleHomePath,
                                  String cookedPatchID,
                                  PatchObject[] patchObjects)
   throws IOException
   {
      try
      {
         // Builds the same RAC directory path as createFile and creates it before the MP file is
         // generated, so the target directory exists when OPatchSessionHelper writes.
         StringBuffer whereToCreate = new StringBuffer(oracleHomePath);
         whereToCreate.append(File.separator);
         whereToCreate.append(OPatchEnv.getPatchStorageName());
         whereToCreate.append(File.separator);
         whereToCreate.append(cookedPatchID);
         whereToCreate.append(File.separator);
         whereToCreate.append(OPatchEnv.getRacSubdirName());
         checkDirectoryForReadWrite("RacFileMerger::createModeFile()", whereToCreate.toString());

         OPatchSessionHelper.createMPFinal(oracleHomePath, cookedPatchID, patchObjects);
      }
      catch (IOException e)
      {
         throw e;
      }
   }

   /**
    * Manual driver with fixed paths. It loads four patches and then writes the mode file, the copy
    * and removal lists and the MP file for one apply session.
    */
   public static void main(String[] args)
      throws IOException, InstantiationException
   {
      Properties prop = new Properties();
      prop.setProperty("OPatch.DEBUG","TRUE");
      StringBuffer tmp = new StringBuffer("PatchList::main()");
      OLogger.debug(tmp);

      String patchLocPtr = "/scratch/user1/OracleHome/10.2/home1/inventory/oneoffs";
      String oracleHomePath = "/scratch/user1/OracleHome/10.2/home1";
      String cookedPatchID = "nApply";
      String[] patchIDs = { "1", "100", "20", "614" };

      tmp = new StringBuffer(" instantiating a PatchList object");
      OLogger.debug(tmp);
      PatchObject p1 = null;
      PatchObject p20 = null;
      PatchObject p100 = null;
      PatchObject p614 = null;
      String sessionName = OPatchEnv.getNApplySessionName();
      try
      {
         MergedPatchObject mpo = new MergedPatchObject(sessionName);
         p1 = PatchObjectUtil.loadPatch(
               patchLocPtr + File.separator + "1");
         p20 = PatchObjectUtil.loadPatch(
               patchLocPtr + File.separator + "20");
         p100 = PatchObjectUtil.loadPatch(
               patchLocPtr + File.separator + "100");
         p614 = PatchObjectUtil.loadPatch(
               patchLocPtr + File.separator + "614");
      }
      catch (RuntimeException e)
      {
         // Load failures come back as RuntimeException and are rewrapped as IOException, matching
         // the declared throws clause.
         IOException io = new IOException(e.getMessage());
         io.setStackTrace(e.getStackTrace());
         throw io;
      }

      // Array order sets the order in which each patch's RAC files are gathered and merged.
      PatchObject[] patchObjects = new PatchObject[]{ p1, p20, p100, p614 };
      String mode = "apply";
      try
      {
         // The mode file and the directory are created first; the list files and finally the MP
         // file follow in the same session RAC directory.
         RacFileMerger.createModeFile(oracleHomePath, cookedPatchID, mode);
         RacFileMerger.createCopyFile(oracleHomePath, cookedPatchID, patchObjects);
         RacFileMerger.createCopyDir(oracleHomePath, cookedPatchID, patchObjects);
         RacFileMerger.createRemoveFile(oracleHomePath, cookedPatchID, patchObjects);
         RacFileMerger.createRemoveDir(oracleHomePath, cookedPatchID, patchObjects);

         RacFileMerger.createMakeFile(oracleHomePath, cookedPatchID, patchObjects);
      }
      catch (IOException e)
      {
         throw e;
      }
   }
}
