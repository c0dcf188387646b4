/*
 * Support routines for the opatchdiag tool: they record warnings and errors while raising the
 * process exit code, print help text, and compare the checksums recorded in the Oracle Home
 * inventory with the files now on disk. getChecksumsList reads active and inactive patches through
 * PrereqSession. It keeps only those checksum entries whose file is the target of a copy action
 * owned by the same patch, and it calls getChecksum for each file's current value. The static
 * level field and warningList are shared state that the logging calls update.
 */
package oracle.opatch.diagtool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import oracle.opatch.ChecksumEntity;
import oracle.opatch.CopyAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PrereqSession;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchDiagHelper
{
   public enum LEVEL
   {
    FINE, WARNING, ERROR
   };

   /**
    * Level of the most recent logged message. logres raises the exit code only when a new message
    * ranks above this level, and then overwrites the field with the new message's level, even when
    * that level is lower.
    */
   public static LEVEL level = LEVEL.FINE;

   private static final int WARNING_CODE = 205;

   private static final int ERROR_CODE = 1;

   private static final String UNDEFINED_CHECKSUM = "-1";

   /**
    * Collects each warning in call order, already prefixed with a newline and "opatchdiag Warning
    * : ". Errors are not added here; they are printed to standard error.
    */
   public static ArrayList<String> warningList = new ArrayList<String>();

   /**
    * Returns "-1" instead of throwing when the path is absent or is a directory, so callers can
    * still build a comparison for a deleted file. Any failure while computing is rethrown as an
    * unchecked exception that carries only the original message.
    */
   public static String getChecksum(String absoluteFileName) throws RuntimeException
   {
      String checksum = UNDEFINED_CHECKSUM;

      try
      {
         Path f = WrapperFactory.getNioServiceWrapper().getPath(absoluteFileName);
         boolean check = !Files.exists(f) || (Files.exists(f) && Files.isDirectory(f));

         if (check)
         {
            return UNDEFINED_CHECKSUM;
         }

         checksum = OPatchSessionHelper.computeChecksum(absoluteFileName);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e.getMessage());
      }

      return checksum;
   }

   public static void diagPrint(String msg)
   {
      System.out.println(msg);
   }

   public static void diagWarn(String msg)
   {
      logres(LEVEL.WARNING, msg);
   }

   public static void diagError(String msg)
   {
      logres(LEVEL.ERROR, msg);
   }

   public static void diagError(String key, Object[] objs)
   {
      logres(LEVEL.ERROR, key, objs);
   }

   public static void diagWarn(String key, Object[] objs)
   {
      logres(LEVEL.WARNING, key, objs);
   }


   private static void logres(LEVEL level, String msg)
   {
      if (level == LEVEL.WARNING)
      {
         msg = "\nopatchdiag Warning : " + msg;
         warningList.add(msg);
      }
      else if (level == LEVEL.ERROR)
      {
         System.err.println(msg);
      }
      // Example: starting from FINE, a warning sets exit code 205 and a following error sets 1. A
      // warning after that error leaves the code alone, because WARNING ranks below ERROR, but it
      // still lowers the stored level to WARNING.
      if (level.ordinal() > OPatchDiagHelper.level.ordinal())
      {
         switch (level)
         {
            case WARNING:
               OPatchDiagEnv.setExitCode(WARNING_CODE);
               break;
            case ERROR:
               OPatchDiagEnv.setExitCode(ERROR_CODE);
         }

      }
      OPatchDiagHelper.level = level;
   }

   private static void logres(LEVEL level, String key, Object[] objs)
   {
      String msg = OLogger.getString(key, objs);
      // Catalog messages name the tool OPatch, so they are renamed before they are printed or
      // stored.
      msg = msg.replace("OPatch", "opatchdiag");

      if (level == LEVEL.WARNING)
      {
         msg = "\nopatchdiag Warning : " + msg;
         warningList.add(msg);
      }
      else if (level == LEVEL.ERROR)
      {
         System.err.println(msg);
      }
      // Keys that do not start with OUI-67, or that are shorter than nine characters, never change
      // the exit code, though the stored level is still updated below.
      String strP = key;
      int OPatchExitCode = 0;
      // message keys of the form OUI-67nnn map to exit code nnn
      if ((key != null) && key.startsWith("OUI-67") && (key.length() >= 9))
      {
         // Example: key "OUI-67108" gives "67108" and exit code 108. Only five characters are
         // read, so "OUI-671234" yields 123. A non-numeric tail, or a value of 67000 or less,
         // leaves the code at 0, and that 0 is still set if the level rose.
         strP = key.substring(4, 9);
         try
         {
            int i = Integer.parseInt(strP);
            if (i > 67000)
            {
               OPatchExitCode = i - 67000;
            }
         }
         catch (Throwable t)
         {

         }
            if(level.ordinal() > OPatchDiagHelper.level.ordinal())
            {
               OPatchDiagEnv.setExitCode(OPatchExitCode);
            }


      }
      OPatchDiagHelper.level = level;
   }

   public static void displayHelp()
   {
      // The resource name is resolved relative to this class's package.
      String msg, helpfile = "opatchdaig_help.txt";
      StringBuffer helpMsg = new StringBuffer();
      //load resources
      try
      {
         InputStream is = OPatchDiagHelper.class.getResourceAsStream(helpfile);
         BufferedReader br = new BufferedReader(new InputStreamReader(is));
         String line;
         while ((line = br.readLine()) != null)
         {
            helpMsg.append(line);
            helpMsg.append("\n");
         }

         diagPrint(helpMsg.toString());

         // Close the input stream

         br.close();
         is.close();
      }
      catch (Exception e)
      {
         // Any failure while loading, such as the resource being absent, prints catalog message
         // OUI-67108 with the file name instead of the help text.
         msg = OLogger.getString("OUI-67108", new Object[]{helpfile});
         diagPrint(msg);
      }

   }

   /**
    * Maps each patch ID to the set of comparisons for files that the patch both checksummed and
    * copied. Patches with no such files are left out, so an empty map means there is nothing to
    * compare.
    */
   public static HashMap<String, HashSet<DiagChecksumComparision>> getChecksumsList(String oracleHomePath) throws RuntimeException
   {
      IIPMReadServices readServices = null;

      try
      {
         readServices = PrereqSession.getReadServices(oracleHomePath);
      }
      catch (Throwable e)
      {
         throw new RuntimeException("Cannot access inventory of the Oracle Home..", e);
      }

      OneOffEntry[] actives = readServices.getInstalledPatches();
      OneOffEntry[] inactive = readServices.getInactivePatches();

      // Both lists must be present. A missing list aborts with an unchecked exception rather than
      // being treated as empty.
      if ((actives == null) || (inactive == null))
      {
         throw new RuntimeException("Can't get valid installed patches.");
      }

      OneOffEntry[] oneoffs = new OneOffEntry[actives.length + inactive.length];
      System.arraycopy(actives, 0, oneoffs, 0, actives.length);
      System.arraycopy(inactive, 0, oneoffs, actives.length, inactive.length);
      // The order comes from OneOffEntry's natural ordering, and the loop below depends on it.
      Arrays.sort(oneoffs);

      HashMap actionsMap = new HashMap();
      // The walk runs from the last sorted patch to the first. If two patches hold CopyAction keys
      // that are equal, the earlier patch's put comes last, so its ID is the one kept.
      for (int i = oneoffs.length - 1; i >= 0; i--)
      {
         PatchAction[] actions = oneoffs[i].getPatchActions();
         for (int j = 0; j < actions.length; j++)
         {
            if (actions[j] instanceof CopyAction)
            {
               actionsMap.put(actions[j], oneoffs[i].getID());
            }
         }
      }

      HashMap<String, HashSet<DiagChecksumComparision>> allChecksums = new HashMap<String, HashSet<DiagChecksumComparision>>();

      for (int i = 0; i < oneoffs.length; i++)
      {
         String patchID = oneoffs[i].getID();
         ChecksumEntity[] checksums = oneoffs[i].getChecksumList();
         HashSet<DiagChecksumComparision> checksumArr = new HashSet<DiagChecksumComparision>();
         for (int j = 0; j < checksums.length; j++)
         {
            ChecksumEntity checksum = checksums[j];
            // How the path is built depends on whether the patch lists any current application
            // version directories.
            String filePath = checksum.getComputeFilePath(oracleHomePath, oneoffs[i].getCurrentAppVerDirs().size() > 0, OPatchEnv.getApplicationVersion(),
               oneoffs[i].getCurrentAppVerDirs());
            String checksumKey = "";
            Path checksumFile = WrapperFactory.getNioServiceWrapper().getPath(filePath);
            // Normalizing removes "." and ".." segments so this key can match the copy action's
            // path, which is built the same way below. If normalizing fails, the plain absolute
            // path is used.
            try{
              checksumKey = checksumFile.toAbsolutePath().normalize().toString();
            }catch(Exception e){
              checksumKey = checksumFile.toAbsolutePath().toString();
            }

            // The on-disk value comes from getChecksum, so a deleted file yields "-1". A
            // RuntimeException from reading a file aborts the whole listing.
            DiagChecksumComparision compare = new DiagChecksumComparision(patchID, checksumKey, getChecksum(checksumKey), checksum.getChecksum());

            // Each checksum entry scans every copy action. The entry is kept only when an action
            // targets the same file and actionsMap assigned that action to this patch.
            Iterator keys = actionsMap.keySet().iterator();
            while (keys.hasNext())
            {
               CopyAction action = (CopyAction) keys.next();
               String latestPatchID = (String) actionsMap.get(action);
               Path f = WrapperFactory.getNioServiceWrapper().getPath(action.getParentFilePath(oracleHomePath));
               String path="";
               try{
                 path = f.toAbsolutePath().normalize().toString();
               }catch(Exception e){
                 path = f.toAbsolutePath().toString();
               }
               if (checksumKey.equals(path) && patchID.equals(latestPatchID))
               {
                  // Equality uses only the file path, so a second matching action for the same
                  // file leaves a single entry.
                  checksumArr.add(compare);
               }
            }
         }
         if (checksumArr.size() > 0)
         {
            allChecksums.put(patchID, checksumArr);

         }
      }

      return allChecksums;
   }

   /**
    * Copies with a 1 KB buffer, and Files.newOutputStream by default creates or truncates the
    * destination. Any failure becomes a RuntimeException that keeps the original message and stack
    * trace but has no cause attached.
    */
   public static void copy(Path src, Path dst) throws RuntimeException
   {

      try
      {
         InputStream in = Files.newInputStream(src);
         OutputStream out = Files.newOutputStream(dst);

         // Transfer bytes from in to out
         byte[] buf = new byte[1024];
         int len;
         while ((len = in.read(buf)) > 0)
         {
            out.write(buf, 0, len);
         }
         in.close();
         out.close();

      }
      catch (Throwable e)
      {
         RuntimeException re = new RuntimeException(e.getMessage());
         re.setStackTrace(e.getStackTrace());
         throw re;
      }
   }
   /**
    * Pairs one file's recorded checksum with its current checksum for a given patch.
    */
   static class DiagChecksumComparision implements Comparable<DiagChecksumComparision>
   {
      private String filePath;

      private String patchID;

      private String currentChecksum;

      private String installedChecksum;

      public DiagChecksumComparision(String patchID, String filePath, String currentChecksum,
         String installedChecksum)
      {
         this.filePath = filePath;
         this.currentChecksum = currentChecksum;
         this.installedChecksum = installedChecksum;
         this.patchID = patchID;
      }

      public String getPatchID()
      {
         return patchID;
      }

      public void setPatchID(String patchID)
      {
         this.patchID = patchID;
      }

      public String getFilePath()
      {
         return this.filePath;
      }

      public String getCurrentChecksum()
      {
         return this.currentChecksum;
      }

      public String getInstalledChecksum()
      {
         return this.installedChecksum;
      }

      public boolean isDiff()
      {
         // Example: a missing file has a current value of "-1", so it differs from any recorded
         // checksum except "-1" itself.
         return !(this.currentChecksum.equals(this.installedChecksum));
      }

      /**
       * Identity is the file path alone; patch ID and checksums are ignored. This is what lets a
       * HashSet keep one comparison per file.
       */
      public boolean equals(Object compare)
      {
         if (compare instanceof DiagChecksumComparision)
         {
            String filePath = this.getFilePath();
            String otherFilePath = ((DiagChecksumComparision) compare).getFilePath();

            return filePath.equals(otherFilePath);
         }

         return false;
      }

      public int hashCode()
      {

         int result = 17;
         result = 37 * result + this.filePath.hashCode();

         return result;

      }

      /**
       * Sorts changed files ahead of unchanged ones. Any two entries in the same state compare as
       * 0, even when they are for different files.
       */
      public int compareTo(DiagChecksumComparision compare)
      {
         boolean different = this.isDiff();
         boolean isDiffForOther = compare.isDiff();
         // The XOR is false when both flags match, so entries in the same state return 0 here.
         if (!(different ^ isDiffForOther))
         {
            return 0;
         }
         else
         {
            if (different && !isDiffForOther)
            {
               return -1;
            }
            else
            {
               return 1;
            }
         }
      }

   }

}
