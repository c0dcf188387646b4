/*
 * Gathers files and directories to delete when the JVM exits. The first add registers a shutdown
 * hook, and that hook writes and starts a shell or cmd script that does the deleting. Entries are
 * kept in four static sets, split into files or directories and plain or forced. runHooks takes
 * the sets under the class lock, sets the fields to null, and sorts directories so deeper paths
 * come first. generateDeleteScript then writes one command, built by getDeleteCommand, for each
 * entry that still exists. The script begins with a delay of DELETE_SCRIPT_SLEEP_SECONDS and,
 * outside debug mode, ends by deleting itself.
 */
package com.oracle.glcm.patch.auto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shutdown hook that deletes registered files and directories
 * through a generated delete script.
 */
public class OPatchAutoCleanupShutdownHook
{
   /**
    * True only when the system property OPatchAutoCleanupShutdownHook.debug is "true". It turns on
    * progress output and echoes the script, and it also leaves out the script's self-delete line.
    */
   private static boolean _debug = Boolean.getBoolean("OPatchAutoCleanupShutdownHook.debug");

   /**
    * Matches os.name without regard to case. It selects the .cmd or .sh extension and the command
    * syntax used throughout.
    */
   public static boolean _isWindows = System.getProperty("os.name").toLowerCase().contains("windows");


   public static final String DELETE_SCRIPT_PREFIX = "delete";

   public static final String DELETE_SCRIPT_EXT_WINDOWS = ".cmd";

   public static final String DELETE_SCRIPT_EXT_UNIX = ".sh";

   /**
    * Written into the script unchanged as the argument to sleep, or to ping -n on Windows. The
    * default is "10".
    */
   public static String DELETE_SCRIPT_SLEEP_SECONDS = System.getProperty("oracle.installer.delete_script_sleep_seconds", "10");

   /**
    * Makes sure the hook is registered only once, by the first non-null add.
    */
   private static boolean _hookRegistered = false;
   
   /**
    * Insertion-ordered sets drop duplicate paths, and plain files are deleted in the order they
    * were added.
    */
   private static Set<File> _files = new LinkedHashSet<File>();
   private static Set<File> _directories = new LinkedHashSet<File>();
   private static Set<File> _forceFiles = new LinkedHashSet<File>();
   private static Set<File> _forceDirs = new LinkedHashSet<File>();

   public static String LS = System.getProperty("line.separator");

   /**
    * Returns the live set rather than a copy, so changes a caller makes affect what gets deleted;
    * after runHooks the field is null.
    */
   public static Set<File> getFiles()
   {
      return _files;
   }

   public static Set<File> getDirectories()
   {
      return _directories;
   }

   /**
    * Registers the path for a plain, non-forced delete.
    */
   public static void add(File file)
   {
      add(file, false);
   }

   public static void add(File file, boolean force)
   {
      if (file != null)
      {
         if (!_hookRegistered)
         {
            registerShutdownHook();
         }
         // The kind is decided when the path is added. A path that does not exist yet counts as a
         // file, so it later gets rm or DEL rather than a directory command.
         if (file.isDirectory())
         {
            if (force)
            {
               _forceDirs.add(file);
            }
            else
            {
               _directories.add(file);
            }
         }
         else
         {
            if (force)
            {
               _forceFiles.add(file);
            }
            else
            {
               _files.add(file);
            }
         }
      }
   }

   private static void registerShutdownHook()
   {
      Runtime.getRuntime().addShutdownHook(new Thread()
      {
         @Override
         public void run()
         {
        	// The standard streams are restored before runHooks so that debug output and stack
        	// traces are printed on them.
        	OPatchAutoHelper.restoreStandardStreams();
            runHooks();
         }
      });
      _hookRegistered = true;
   }

   /**
    * Package-private, so it can also be called directly without waiting for JVM exit.
    */
   static void runHooks() 
   {
       Set<File> files;
       Set<File> directories;
       Set<File> forceFiles;
       Set<File> forceDirs;
       // The sets are taken and the fields set to null under the class lock, so the script uses
       // one snapshot.
       synchronized (OPatchAutoCleanupShutdownHook.class)
       {
           files = _files;
           directories = _directories;
           forceFiles = _forceFiles;
           forceDirs = _forceDirs;
           _files = null;
           _directories = null;
           _forceFiles = null;
           _forceDirs = null;
       }

       if (_debug)
       {
           System.out.println("Executing shutdown hook to create delete script");
       }
       ArrayList<File> filesToBeDeleted = new ArrayList<File>(files);
       ArrayList<File> dirsToBeDeleted = new ArrayList<File>(directories);
       ArrayList<File> forceFilesToBeDeleted = new ArrayList<File>(forceFiles);
       ArrayList<File> forceDirsToBeDeleted = new ArrayList<File>(forceDirs);
       // Sorting and then reversing puts children before parents: [/t, /t/x] becomes [/t/x, /t].
       // This matters because a plain directory is removed only if it is empty.
       Collections.sort(dirsToBeDeleted);
       Collections.reverse(dirsToBeDeleted);
       Collections.sort(forceDirsToBeDeleted);
       Collections.reverse(forceDirsToBeDeleted);
       try
       {
           // Generate and invoke the delete script
           File scriptLocation = generateDeleteScript(filesToBeDeleted, forceFilesToBeDeleted, dirsToBeDeleted, forceDirsToBeDeleted);
           if (scriptLocation != null && scriptLocation.exists())
           {
               invokeDeleteScript(scriptLocation);
           }
       }
       catch (IOException e)
       {
           // Failures are only printed, because nothing is left to report them to during shutdown.
           e.printStackTrace();
       }
   }

   /**
    * Commands are written in a fixed order: plain files, forced files, plain directories, forced
    * directories. Returns null when nothing is left to delete.
    */
   private static File generateDeleteScript(List<File> files, List<File> forceFiles, List<File> directories, List<File> forceDirs)
           throws IOException
   {
      if (_debug)
      {
         System.out.println("Generating delete script" + ", files=" + (files == null ? "0" : files.size())
                     + " forceFiles=" + (forceFiles == null ? "0" : forceFiles.size())
                     + " directories=" + (directories == null ? "0" : directories.size())
                     + " forceDirs=" + (forceDirs == null ? "0" : forceDirs.size()));
      }

      // Generate the deletion commands
      List<String> deletes = new ArrayList<String>();
      if (files != null && !files.isEmpty())
      {
         for (File file : files)
         {
            // Existence is checked when the script is written, so paths already gone produce no
            // command.
            if (file.exists())
            {
               if (_debug)
               {
                  System.out.println("Adding file " + file.getPath());
               }
               deletes.add(getDeleteCommand(file, false, false));
            }
         }
      }

      if (forceFiles != null && !forceFiles.isEmpty())
      {
         for (File file : forceFiles)
         {
            if (file.exists())
            {
               if (_debug)
               {
                  System.out.println("Adding file " + file.getPath());
               }
               deletes.add(getDeleteCommand(file, false, true));
            }
         }
      }

      if (directories != null && !directories.isEmpty())
      {
         // The sort is repeated here so deepest-first order holds even when the caller passes
         // unsorted lists.
         Collections.sort(directories);
         Collections.reverse(directories);
         for (File dir : directories)
         {
            if (dir.exists())
            {
               // Relative directories are skipped and get no command, while relative files are
               // still included.
               if (dir.isAbsolute())
               {
                  if (_debug)
                  {
                     System.out.println("Adding directory " + dir.getPath());
                  }
                  deletes.add(getDeleteCommand(dir, true, false));
               }
            }
         }
      }

      if (forceDirs != null && !forceDirs.isEmpty())
      {
         Collections.sort(forceDirs);
         Collections.reverse(forceDirs);
         for (File f : forceDirs)
         {
            if (f.exists())
            {
               if (f.isAbsolute())
               {
                  if (_debug)
                  {
                     System.out.println("Adding force directory " + f.getPath());
                  }
                  deletes.add(getDeleteCommand(f, true, true));
               }
            }
         }
      }

      // If non empty, generate the script
      if (!deletes.isEmpty())
      {
         File tmpDir = new File(System.getProperty("java.io.tmpdir"));
         tmpDir.mkdirs();

         String ext = _isWindows ? DELETE_SCRIPT_EXT_WINDOWS : DELETE_SCRIPT_EXT_UNIX;
         // The name is "delete" plus a minute-resolution timestamp plus the extension. Two runs in
         // the same minute therefore use the same name, and FileWriter overwrites the earlier
         // script.
         String name = DELETE_SCRIPT_PREFIX + OPatchAutoHelper.getCurrentDateTimeStamp("yyMMddHHmm") + ext;
         File deleteScript = new File(tmpDir, name);
         BufferedWriter bw = new BufferedWriter(new FileWriter(deleteScript));

         if (_isWindows)
         {
            bw.write("@ECHO OFF" + LS);
            // Pinging the local host serves as the delay on Windows, with its output thrown away.
            bw.write("ping -n " + DELETE_SCRIPT_SLEEP_SECONDS + " 127.0.0.1 > nul" + LS);
         }
         else
         {
            bw.write("sleep " + DELETE_SCRIPT_SLEEP_SECONDS + LS);
         }
         for (String delete : deletes)
         {
            bw.write(delete + LS);
         }

         if (!_debug)
         {
            if (_isWindows)
            {
               // %~f0 expands to the running script's full path, and the (goto) prefix lets cmd
               // delete the script it is currently running.
               bw.write("(goto) 2>nul & del \"%~f0\"" + LS);
            }
            else
            {
               // The script itself should be deleted.
               bw.write(getDeleteCommand(deleteScript, false, true) + LS);
            }
         }
         bw.flush();
         bw.close();

         if (_debug)
         {
            BufferedReader br = null;
            try
            {
               br = new BufferedReader(new FileReader(deleteScript));
               String line = null;
               while ((line = br.readLine()) != null)
               {
                  System.out.println(line);
               }
            }
            catch (Exception e)
            { // Eat this for now
            }
            finally
            {
               if (br != null)
               {
                  try
                  {
                     br.close();
                  }
                  catch (IOException e)
                  { // Eat this for now
                  }
               }
            }
         }
         // Returned only when at least one command was written.
         return deleteScript;
      }
      else
      {
         if (_debug)
         {
            System.out.println("Shutdownhook delete script unnecessary");
         }
         return null;
      }
   }

   /**
    * Builds one delete line. On Windows it uses a backslash path in double quotes: RMDIR /S /Q for
    * forced directories, RMDIR for plain (empty) ones, DEL /F for forced files and DEL otherwise.
    * Elsewhere it uses a single-quoted slash path: rm -rf, rmdir, rm -f or rm.
    */
   private static String getDeleteCommand(File file, boolean dir, boolean force)
   {
      if (_isWindows)
      {
         if (dir)
         {
            if (force)
            {
               return "RMDIR /S /Q \"" + file.getAbsolutePath().replace("/", "\\") + "\"";
            }
            else
            {
               return "CMD /C RMDIR \"" + file.getAbsolutePath().replace("/", "\\") + "\"";
            }
         }
         if (force)
         {
            return "DEL /F \"" + file.getAbsolutePath().replace("/", "\\") + "\"";
         }
         return "DEL \"" + file.getAbsolutePath().replace("/", "\\") + "\"";
      }
      else
      {
         if (dir)
         {
            if (force)
            {
               return "rm -rf " + quoteForShell(file.getAbsolutePath().replace("\\", "/"));
            }
            return "rmdir " + quoteForShell(file.getAbsolutePath().replace("\\", "/"));
         }
         if (force)
         {
            return "rm -f " + quoteForShell(file.getAbsolutePath().replace("\\", "/"));
         }
         return "rm " + quoteForShell(file.getAbsolutePath().replace("\\", "/"));
      }
   }

   /**
    * Quote a path for use as a single word in a POSIX shell command line.
    */
   private static String quoteForShell(String path)
   {
      // Each embedded quote closes the string, adds an escaped quote and reopens it, so /tmp/a'b
      // becomes '/tmp/a'\''b'.
      return "'" + path.replace("'", "'\\''") + "'";
   }

   private static void invokeDeleteScript(File scriptLocation) throws IOException
   {
      if (_debug)
      {
         System.out.println("Invoking delete script: " + scriptLocation.getAbsolutePath());
      }
      // The script runs with its own directory as the working directory, through cmd /C on Windows
      // and sh elsewhere.
      String[] command = _isWindows ? new String[] { "CMD", "/C", scriptLocation.getPath() } : new String[] { "sh",
              scriptLocation.getAbsolutePath() };

      OPatchAutoHelper.runtimeExec(Arrays.asList(command), scriptLocation.getParentFile(), null, true, false);

   }
}
