/*
 * Applies one patch to a home, from loading its metadata through conflict resolution, backups,
 * file changes and the inventory update, and can then propagate the result to remote nodes.
 * process(patchLocation, home) picks the patch object, calls processLocal for the local home, and
 * calls processRemote when the Rac type says the patch should be propagated. The process overloads
 * that take a PatchObject set the static calledFromUtil flag first, which switches processLocal to
 * a shorter utility path. processLocal works in fixed stages: checks and conflict detection,
 * backup for restore, auto-rollback of conflicting patches, backup for rollback, pre-script,
 * apply, post-script, delayed actions, then SQL and startup. Most failures after the home is
 * marked modified surface as Error rather than RuntimeException, and process uses that to skip
 * cleanup.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import oracle.glcm.opatch.common.api.Result;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.util.perfmonitor.MethodTracker;
import oracle.opatch.util.perfmonitor.MethodTrackerObj;
import oracle.opatch.util.perfmonitor.TrackerTags;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Represents an OPatch -apply session.
 */
public class ApplySession extends OPatchSession implements Help
{
    /**
     * Label used for this session in log messages, prompts and error texts, and passed to the
     * backup calls and to remote patching as the session name.
     */
    private static String sessionName = "ApplySession";
    /**
     * Static and shared by every instance. It is true only while one of the process overloads that
     * receive a PatchObject is running. While it is set, processLocal skips the interactive
     * prerequisite, init-script, OCM and session-property steps and takes the utility path for the
     * component check and the auto-rollback list. process also skips cleanup while it is set.
     */
    private static boolean calledFromUtil = false;

    /**
     * Inventory read/write services. processLocal replaces them with the instance returned by
     * loadInventory, which locks and loads the home. That instance then flows into apply, the
     * auto-rollback sessions and the returned LocalInfo.
     */
    IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();

    /**
     * Patches rolled back as part of this apply. The array stays empty until processLocal
     * auto-rolls back conflicting patches. modifySystem then feeds them to make together with this
     * patch, and process hands them to processRemote.
     */
    private PatchObject[] rolledBackPatcheObjects = new PatchObject[0];

    /**
     * Patch stored by loadPatchObject. process reuses it instead of loading from the patch
     * location, but only when no N-Apply patch is set.
     */
    private PatchObject APPLY_PATCHOBJECT = null;
    /**
     * Patch handed in by the process overloads. While it is non-null it takes priority over
     * APPLY_PATCHOBJECT and turns off the interim inventory file. The overloads set it back to
     * null after the inner process returns.
     */
    private PatchObject NAPPLY_PATCHOBJECT = null;
    /**
     * Patch actions to leave out. verify skips them when checking files on disk, and processLocal
     * passes the set to the jar-tree and archive-action helpers. It is static, so the set is
     * shared across sessions until resetCompositeFilteredActions or the process overload that
     * takes a set replaces it.
     */
    private static HashSet COMPOSITE_FILTEREDPATCHACTIONS = new HashSet();

    protected ApplySession(String name, boolean readOnly)
    {
        super(name, readOnly);
    }

    /**
     * Debug helper that writes each entry of a prerequisite set to standard output rather than
     * through OLogger.
     */
    public static void printPrereqSet(PrereqSet set)
    {
        OneOffEntry[] entries = set.getAllElements();
        System.out.println("printPrereqSet");
        for (int i = 0; i < entries.length; ++i)
        {
            System.out.println("entry is: " + entries[i]);
        }
    }

    /**
     * Returns only the patch set by loadPatchObject, so a patch supplied through the N-Apply
     * overloads is not returned here.
     */
    protected PatchObject getActivePatchObject()
    {
        return APPLY_PATCHOBJECT;
    }

    /**
     * Returns the live array rather than a copy. It is empty before any auto-rollback has run.
     */
    private PatchObject[] getAutoRolledBackPatchObjects()
    {
        return rolledBackPatcheObjects;
    }

    /**
     * Swaps in a fresh empty set, so exclusions left by an earlier composite run no longer affect
     * verify or the jar-tree construction.
     */
    public static void resetCompositeFilteredActions()
    {
        COMPOSITE_FILTEREDPATCHACTIONS = new HashSet();
    }

    /**
     * Create a rollback file for this patch
     */
    private void createRollbackFile(String oracleHomePath, String cookedPatchID, PatchAction[] patchActions) throws IOException
    {
        StringBuffer buff = new StringBuffer("ApplySession::createRollbackFile()");
        OLogger.debug(buff);

        try
        {
            // A null element in patchActions comes back from the check as a NullPointerException.
            // It is rethrown as IOException, which is the only checked type this method declares,
            // and keeps the original stack trace, so callers handle every failure in one catch.
            OPatchSessionHelper.checkArrayForNull("PatchAction", patchActions);
        }
        catch(NullPointerException e)
        {
            IOException ioe = new IOException(e.getMessage(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }

        // The script follows the platform: rollback.bat in cmd syntax on Windows, rollback.sh in
        // sh syntax elsewhere. It is written into the patch-storage directory for this cooked
        // patch ID.
        boolean isWindow = OPatchEnv.isWindows();
        String rbFileLoc = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID);
        StringBuffer rbFilePath = new StringBuffer(rbFileLoc);
        rbFilePath.append(File.separator);
        if(isWindow)
        {
            rbFilePath.append("rollback.bat");
        }
        else
        {
            rbFilePath.append("rollback.sh");
        }
        buff = new StringBuffer("Creating script " + '"' );
        buff.append(rbFilePath.toString());
        buff.append('"');
        buff.append("...");
        OLogger.log(OLogger.FINE, buff.toString());

        Path rbFile = WrapperFactory.getNioServiceWrapper().getPath(rbFilePath.toString());
        try {
             // Files.newBufferedWriter with no options creates the file or truncates an existing
             // one, so a rollback script left by an earlier run with the same cooked ID is
             // overwritten. The text is written as UTF-8.
             BufferedWriter fw = Files.newBufferedWriter(rbFile, Charset.forName("UTF-8"));

            // The header prints a warning banner and reads the home from the ORACLE_HOME
            // environment variable into OH. It exits when OH is empty. Unless the first argument
            // is -silent, it asks for Y or y; any other answer exits with status 0 before a single
            // file is touched.
            if(isWindow)
            {
                buff = new StringBuffer("@echo off\n");
                buff.append("REM ");
                buff.append(OLogger.getString("OUI-67213", new Object[] {StringResource.COPY_RIGHT_YEAR}));
                buff.append("\n\n");
                buff.append("echo This script is going to rollback the changes made to system files on\n");
                buff.append("echo this Oracle Home only. It does not perform any of the following:\n");
                buff.append("echo - Inventory update\n");
                buff.append("echo - Running init/pre/post scripts\n");
                buff.append("echo - Customized steps performed manually by user\n");
                buff.append("echo Please use this script with supervision from Oracle Technical Support.\n");
                buff.append("echo To rollback a patch, please use 'opatch rollback'.\n");
                buff.append("\n echo NOTE: JDK should be present in the Oracle Home to rollback Java Archives.\n\n");
                buff.append("REM # Get ORACLE_HOME from environment variable \"ORACLE_HOME\"\n");
                buff.append("set OH=%ORACLE_HOME%\n");
                buff.append("\n");
                buff.append("REM # Error out if OH is not set\n");
                buff.append("if NOT \"%OH%\" == \"\"  goto MODIFY_FILES\n");
                buff.append("    echo Oracle Home is not set.\n");
                buff.append("    echo Please set env. variable ORACLE_HOME and try again.\n");
                buff.append("    echo Script failed to proceed.\n");
                buff.append("    set %ERROR_LEVEL% = 1\n");
                buff.append("    exit %ERROR_LEVEL%\n");
                buff.append("\n");
                buff.append(":MODIFY_FILES\n");
                buff.append("\n");
                buff.append("echo About to modify Oracle Home( %OH% )\n");
                buff.append("echo Do you want to proceed? [Y/N]\n");
                buff.append("if \"%1\" == \"-silent\" goto PROCEED\n");
                buff.append("set /p response= ^>\n");
                buff.append("\n");
                buff.append("if \"%response%\" == \"Y\" goto PROCEED\n");
                buff.append("if \"%response%\" == \"y\" goto PROCEED\n");
                buff.append("echo User responded with : %response%\n");
                buff.append("exit 0;\n");
                buff.append("\n");
                buff.append(":PROCEED\n");
                buff.append("echo User responded with : Y");
                buff.append("\n\n");
            }
            else
            {
                // The shell header works like the batch one. In addition, its banner lists
                // relinking among the steps the script does not perform.
                buff = new StringBuffer("#!/bin/sh\n");
                buff.append("# ");
                buff.append(OLogger.getString("OUI-67213", new Object[] {StringResource.COPY_RIGHT_YEAR}));
                buff.append("\n\n");
                buff.append("echo This script is going to rollback the changes made to system files on\n");
                buff.append("echo this Oracle Home only. It does not perform any of the following:\n");
                buff.append("echo - Inventory update\n");
                buff.append("echo - Oracle binary re-link\n");
                buff.append("echo - Running init/pre/post scripts\n");
                buff.append("echo - Customized steps performed manually by user\n");
                buff.append("echo Please use this script with supervision from Oracle Technical Support.\n");
                buff.append("echo To rollback a patch, please use \"'opatch rollback'\".\n ");
                buff.append("echo NOTE: JDK should be present in the Oracle Home to rollback Java Archives.\n\n");
                buff.append("# Get ORACLE_HOME from environment variable \"ORACLE_HOME\"\n");
                buff.append("OH=${ORACLE_HOME}\n");
                buff.append("\n");
                buff.append("# Error out if OH is not set\n");
                buff.append("if [ \"$OH\" = \"\" ]; then\n");
                buff.append("    echo Oracle Home is not set.\n");
                buff.append("    echo Please set env. variable ORACLE_HOME and try again.\n");
                buff.append("    echo Script failed to proceed.\n");
                buff.append("    exit 1\n");
                buff.append("fi\n");
                buff.append("\n");
                buff.append("echo \"About to modify Oracle Home( $OH )\"\n");
                buff.append("echo \"Do you want to proceed? [Y/N]\"\n");
                buff.append("if [ \"$1\" = \"-silent\" ]; then\n");
                buff.append("   response=\"Y\"\n");
                buff.append("else\n");
                buff.append("    read response;\n");
                buff.append("fi\n");
                buff.append("\n");
                buff.append("if [ $response = \"y\" ] || [ $response = \"Y\" ]; then\n");
                buff.append("    echo \"User responded with : Y\"\n");
                buff.append("else\n");
                buff.append("    echo \"User responded with : $response\"\n");
                buff.append("    exit 0\n");
                buff.append("fi\n");
                buff.append("\n");
            }
            fw.write(buff.toString());


            // Three lines are appended to opatch_history.txt under the central log directory of
            // the home. The date, home and command name are written as shell variables or
            // commands, so they are expanded when the script runs, not now.
            String ohLiteral = "";
            StringBuffer dateAndTime = new StringBuffer("Date   Time : ");
            StringBuffer ohPath = new StringBuffer("Oracle Home : ");
            StringBuffer commandLine = new StringBuffer("Command     : ");
            if (OPatchEnv.isWindows())
            {
                ohLiteral = "%OH%";
                ohPath.append(ohLiteral);
                commandLine.append("rollback.bat");
                dateAndTime.append("%date% %time%");
            }
            else
            {
                ohLiteral = "$OH";
                ohPath.append(ohLiteral);
                commandLine.append("rollback.sh");
                dateAndTime.append("`date`");
            }

            // On Unix the history path has the form $OH/<CENTRAL_LOG_DIR>/opatch_history.txt. On
            // Windows it uses %OH% and the platform separator.
            StringBuffer historyFilename = new StringBuffer();
            historyFilename.append(ohLiteral);
            historyFilename.append(File.separator);
            historyFilename.append(StringResource.CENTRAL_LOG_DIR);
            historyFilename.append(File.separator);
            historyFilename.append("opatch_history.txt");

            buff = new StringBuffer("\necho ");
            buff.append(dateAndTime);
            buff.append(" >> ");
            buff.append(historyFilename.toString());
            buff.append("\necho ");
            buff.append(ohPath);
            buff.append(" >> ");
            buff.append(historyFilename.toString());
            buff.append("\necho ");
            buff.append(commandLine);
            buff.append(" >> ");
            buff.append(historyFilename.toString());
            buff.append("\n\n");

            fw.write(buff.toString());

            // Only actions that implement Rollbackable and report isAppliedOK add an entry, so an
            // action that failed or was skipped during apply is not undone by the script. Entries
            // appear in the order of patchActions.
            for(int i=0; i < patchActions.length; ++i)
            {
                PatchAction pa = patchActions[i];

                if(pa instanceof Rollbackable && pa.isAppliedOK())
                {
                     Rollbackable ra = (Rollbackable) pa;

                     StringBuffer rollbackEntry = new StringBuffer(ra.getRollbackScriptEntry(oracleHomePath,cookedPatchID));
                     String varOH = null;

                     if (isWindow)
                     {
                         varOH = "%OH%";
                     }
                     else
                     {
                         varOH = "$OH";
                     }

                     // Drops one trailing separator so the path matches occurrences that are
                     // followed by a subpath. For example, "/h/" becomes "/h". The shortened value
                     // stays in the parameter for the remaining iterations.
                     if (oracleHomePath.endsWith("/") || oracleHomePath.endsWith("\\"))
                     {
                         oracleHomePath = oracleHomePath.substring(0, oracleHomePath.length()-1);
                     }

                     // Escaping runs before the home path is replaced. As a result, the $OH
                     // inserted below stays unescaped and expands when the script runs, while
                     // dollars that were already in the entry stay literal. For example, "cp a$b
                     // /h/x" becomes "cp a\$b /h/x" here.
                     if (!isWindow)
                     {
                         // If this is non-Windows, escape "$" to avoid $OH
                         int dollarIndex = rollbackEntry.indexOf("$");
                         while (dollarIndex != -1)
                         {
                             rollbackEntry.insert(dollarIndex, "\\");
                             // The search resumes two characters on, past the inserted backslash
                             // and the dollar itself, so the same dollar is never escaped twice.
                             dollarIndex = rollbackEntry.indexOf("$", dollarIndex+2);
                         }
                     }

                     // The first occurrence of the home path is always replaced. Later occurrences
                     // are replaced only when a space or newline comes right before them. With
                     // home "/h", the entry "cp /h/a /h/b" becomes "cp $OH/a $OH/b".
                     int index = rollbackEntry.indexOf(oracleHomePath);

                     if (index != -1)
                     {
                         rollbackEntry.replace(index, index+oracleHomePath.length(), varOH);
                         index = rollbackEntry.indexOf(oracleHomePath, index);
                     }

                     // The loop stops at the first later occurrence that does not follow a space
                     // or newline, so any occurrences after that one are also left as they are.
                     while (index != -1 && (rollbackEntry.charAt(index-1) == ' ' || rollbackEntry.charAt(index-1) == '\n'))
                     {
                         rollbackEntry.replace(index, index+oracleHomePath.length(), varOH);
                         index = rollbackEntry.indexOf(oracleHomePath, index);
                     }

                     fw.write(rollbackEntry.toString());
                     // Flushing after each entry keeps the file complete up to the last written
                     // action if a later write fails.
                     fw.flush();
                }
            }

            fw.write("\necho Rollback script completed.\n");
            fw.flush();
            // The closing echo is written after the last entry, so a script that ends without it
            // was cut short while it was being generated.
            fw.close();
            // 0710 gives the owner read, write and execute permission, gives the group execute
            // only, and gives others nothing.
            OUIReplacer.changePermission(rbFilePath.toString(), 0710);
        }
        catch(IOException e)
        {
            throw e;
        }
    }


    /**
     * Locks the home's inventory and then loads it. Any failure, even an Error, sets error code
     * 22, logs the home path and is rethrown as RuntimeException with the original cause and stack
     * trace. The services come fresh from IPM into a local that shadows the field; processLocal
     * stores the result.
     */
    protected IIPMRWServices loadInventory(String oracleHomePath) throws RuntimeException
    {
        RuntimeException re = null;

        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        try
        {
            // The lock is taken first; if it throws, the load is not attempted and the same error
            // handling applies.
            rwServices.lock(oracleHomePath);
            rwServices.loadInventory(oracleHomePath);
        }
        catch (NullPointerException e)
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(22);
            OLogger.error("OUI-67064", new Object[] {oracleHomePath});
            re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        catch (IllegalArgumentException e)
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(22);
            OLogger.error("OUI-67064", new Object[] {oracleHomePath});
            re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        catch (SecurityException e)
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(22);
            OLogger.error("OUI-67064", new Object[] {oracleHomePath});
            re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        catch (Throwable t)
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(22);
            OLogger.error("OUI-67064", new Object[] {oracleHomePath});
            re = new RuntimeException(t.getMessage(), t);
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        return rwServices;
    }


    /**
     * Runs the patch's delayed-execution actions after the main apply. Failures are collected
     * rather than stopping at the first one. If any action failed, the user is asked whether to go
     * on, with no as the default, and a refusal throws a RuntimeException that lists each failed
     * message on its own line. The finally block shuts down every database of the home on all
     * paths, even when the patch object is null.
     */
    private static void applyDelayedActions(PatchObject apPatchObject, String oracleHomePath) throws RuntimeException, Exception
    {
            StringBuffer errorBuff = new StringBuffer();
            StringBuffer msg = new StringBuffer();

            StringBuffer buff = new StringBuffer("ApplySession::applyDelayedActions()");
            OLogger.debug(buff);
            boolean errorFlag = false;
            String mode = "apply";

            try
            {
                if(apPatchObject == null)
                {
                    throw new RuntimeException("Apply Patch Object is null");
                }
                // Every delayed action receives the same home and patch location. The header line
                // below is printed only when at least one delayed action exists.
                ArrayList pActions = apPatchObject.getDelayedExecutionActions();
                String patchLocation = apPatchObject.getPatchLocation();

                if (pActions.size() != 0)
                {
                    String printMsg = OLogger.getString("OUI-67269", new Object[] {mode});
                    OLogger.println(printMsg);
                }

                for(int j=0;j<pActions.size(); ++j)
                {
                    PatchAction pa = (PatchAction) pActions.get(j);
                    // Actions that are not Applicable are skipped and are not marked in any way.
                    if((pa instanceof PatchAction) && ((pa instanceof Applicable) ))
                    {
                        Applicable aa = (Applicable) pa;

                        msg = new StringBuffer();
                        msg.append(  aa.getApplyDescription(oracleHomePath));
                        OLogger.onlyLogInfo("OUI-67124", new Object[] {msg.toString()});
                        try
                        {
                            buff = new StringBuffer("   Process Delayed Action ");
                            buff.append(pa.toString());
                            OLogger.debug(buff);
                            aa.apply(oracleHomePath, patchLocation);
                        }
                        catch (RuntimeException e)
                        {
                            // The action is marked as failed, its message is added to the list,
                            // and the loop moves on to the next delayed action.
                            pa.setApplyFailed();
                            errorBuff.append(e.getMessage());
                            errorBuff.append("\n");
                            errorFlag = true;
                        }
                    }
                }

                if (errorFlag)
                {
                    OLogger.println("\nThe following actions have failed:");
                    OLogger.warn("OUI-67124", new Object[] {errorBuff.toString()});
                    StringBuffer emptyBuff = new StringBuffer("");
                    // The prompt is built from an empty message and defaults to no, so a run that
                    // cannot be answered interactively stops on the RuntimeException below.
                    if (!OPatchEnv.proceedWithOperationDefaultNo(emptyBuff))
                    {
                          RuntimeException e = new RuntimeException(errorBuff.toString());
                          throw e;
                    }
                }
            }
            catch (Exception e)
            {
                throw e;
            }
            finally
            {
                // Runs whether the actions succeeded, failed or never started.
                OLogger.debug(new StringBuffer("Shutting down database after " + mode + " of delayed actions"));
                SQLUtilities.shutdownAllDB(oracleHomePath);
            }
    }


   /*
    * Create one-off entry into inventory, perform file update
    */
    private IIPMRWServices apply(String oracleHomePath, PatchObject patchObject, IIPMRWServices rwServices) throws RuntimeException
    {
        // Does the central apply in three steps: add the patch's entry to the inventory session,
        // change files through modifySystem, then regenerate libraries and save the entry. The two
        // inventory steps run only when Rules.OUIWrite_continue held at entry; the file changes
        // always run. Any Throwable is wrapped in a RuntimeException unless
        // Rules.shouldIgnoreErrorToContinue holds. In that case it is only warned about, and the
        // method returns with the remaining steps skipped.
        StringBuffer buff = new StringBuffer("ApplySession::apply()");
        OLogger.debug(buff);

        // The rule is read once, so the add and the save below always agree even if the rule's
        // inputs change during modifySystem.
        boolean cont = Rules.OUIWrite_continue();
        try
        {
             if(cont)
             {
                  buff = new StringBuffer("ApplySession::apply() creates one-off entry");
                  OLogger.debug(buff);

                  /*
                   * First, create one off entry and add into inventory session
                   */
                  buff = new StringBuffer("  calling IIPMRWServices::add()");
                  // The entry is added to the session before any file changes, and it is saved to
                  // disk only after those changes succeed.
                  rwServices.add(patchObject);
             }
             else
             {
                  buff = new StringBuffer(" skip creating the oneOff entry");
                  OLogger.debug(buff);
             }

             /*
              * Then, modify the system
              */
             OLogger.debug("ApplySession::Apply(): " + "starting system modification");
             OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Starting to modify the system for patch " + patchObject.getPatchID());
             // A failure here skips runPatchgen and the inventory save, so the entry added above
             // is never saved.
             modifySystem(oracleHomePath, patchObject);
             OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Finished modifying the system for patch " + patchObject.getPatchID());
          
             // runPatchgen is skipped in the CAS flow. Otherwise it runs after the file changes
             // and before the inventory save.
             if(!OPatchEnv.isCASFlow())
             {
                 runPatchgen(oracleHomePath, patchObject.getPatchID() , true, false);
             }

             /*
              * If good, then save to inventory, if we can
              */
             if(cont)
             {
                  OPatchStateManagerFactory.getInstance().setCurrentState("Update inventory for apply");
                  OLogger.debug(new StringBuffer("ApplySession::Apply(): " + "save one-off entry to inventory"));
                  // Only the log message differs for mini patch sets; the save below is the same.
                  if (patchObject.getPatchInventory().isMiniPatchSet())
                  {
                      OLogger.info("OUI-67612", new Object[] {sessionName, patchObject.getPatchID()});
                  }
                  else
                  {
                      OLogger.justlog(OLogger.INFO, OLogger.getString("OUI-67085", new Object[] {sessionName, patchObject.getPatchID()}));
                  }
                  String compsXMLEntry = patchObject.getOneOffEntryInCompsXML();
                  StringBuffer msg = new StringBuffer("About to use OUI API to add the following entry to inventory:\n");
                  msg.append(compsXMLEntry);
                  OLogger.justlog(OLogger.FINEST, msg.toString());

                  /*
                   * Now save one-off entry to inventory via IIPMRWServices
                   */
                  OPatchSessionHelper.runLibraryRegeneration(patchObject, oracleHomePath, false);
                  OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Saving patch " + patchObject.getPatchID() + " to inventory");
                  MethodTrackerObj savePatchTracker = MethodTracker.getTracker(TrackerTags.SAVE_PATCH_TO_INVENTORY);
                  savePatchTracker.start();
                  rwServices.savePatch(patchObject); 
                  savePatchTracker.end(); 
                  OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Patch " + patchObject.getPatchID() + " saved to inventory");

             }
             else
             {
                  buff = new StringBuffer(" skip saving oneOff entry to inventory");
                  OLogger.debug(buff);

                  // When inventory writes are not allowed, files are still changed but the
                  // inventory is left as it was, and the user is told so.
                  OLogger.info("OUI-67165", new Object[] {sessionName});
             }
        }
        catch( Throwable t)
        {
             buff = new StringBuffer("ApplySession::apply failed");
             String msg = t.getMessage();
             if(msg != null)
             {
                  buff.append(": ");
                  buff.append(msg);
             }
             else
             {
                  buff.append(" (no detail available).");
             }
             OLogger.debug(buff);

             // The wrapper keeps the original stack trace, so the failing frame stays visible to
             // the callers that sort failures by the modified state.
             if(!Rules.shouldIgnoreErrorToContinue())
             {
                  RuntimeException re = new RuntimeException(buff.toString(), t);
                  re.setStackTrace(t.getStackTrace());
                  throw re;
             }
             else
             {
                  OLogger.warn("OUI-67124", new Object[] {buff.toString()});
             }
        }


        return rwServices;
    }


    /**
     * Executes apply logics.
     * @param oracleHomePath the home that will be patched
     * @param patchObject the patch to apply
     */
    private void modifySystem(String oracleHomePath, PatchObject patchObject) throws RuntimeException
    {

        // Copies and links the patch files through the action executor, runs make for this patch
        // together with the auto-rolled-back patches, and writes the manual rollback script. make
        // runs only when the patch asks for it. The script is written only when
        // Rules.SystemWrite_continue holds, and a failure to write it is logged as a warning that
        // points the user to the tool's rollback command.
        MethodTrackerObj copyBitTrackerObj = MethodTracker.getTracker(TrackerTags.COPYBIT);
        copyBitTrackerObj.start();

        patchObject.getPatchLocation();
        String patchID = patchObject.getPatchID();
        String cookedPatchID = patchObject.getCookedPatchID();
        StringBuffer buff = new StringBuffer("ApplySession::modifySystem(): ");
        OLogger.debug(buff);

        // runApply makes the actual file changes for every action of the patch; the steps below
        // depend on it having finished.
        OPatchActionExecutor.getInstance().runApply(oracleHomePath, patchObject);

       if(patchObject.shouldInvokeMakeAction())
       {
            /*
             * Shut down the DB so that make can succeed.
             */
            if (OPatchEnv.isRunSql())
            {
                  SQLUtilities.shutdownAllDB(oracleHomePath);
            }

            PatchObject[] rbPObjs = getAutoRolledBackPatchObjects();                   // get autorb patch objects...
            // The array holds every auto-rolled-back patch, followed by this patch in the last
            // slot. With two auto-rolled-back patches it has length 3 and this patch at index 2;
            // before any auto-rollback it has a single element.
            PatchObject[] patchObjectsTouched = new PatchObject[rbPObjs.length + 1];

            int pIter = 0;

            for(pIter = 0; pIter < rbPObjs.length; pIter++)
                {
                    patchObjectsTouched[pIter] = rbPObjs[pIter];    // the autorbs...
                }

            patchObjectsTouched[pIter] = patchObject;               // plus the apply P

            runMake("ApplySession", oracleHomePath, patchObjectsTouched);
        }

        if (Rules.SystemWrite_continue())
        {
            try
            {
                PatchAction[] applicablePatchActions = patchObject.getPatchActions();
                // Every patch action is passed in, but the script includes only the Rollbackable
                // ones that applied without error.
                createRollbackFile(oracleHomePath, cookedPatchID, applicablePatchActions);
            }
            catch(IOException e)
            {
                buff = new StringBuffer("ApplySession cannot create rollback file.  ");
                buff.append("You will have to use OPatch to roll back the patch ");
                buff.append(patchID);
                OLogger.warn("OUI-67124", new Object[] {buff.toString()});
            }
        }

        buff = new StringBuffer("ApplySession::modifySystem() returns");
        OLogger.debug(buff);
        copyBitTrackerObj.end();
    }

    protected void loadPatchObject(String patchLocation)
    {
        StringBuffer buff = new StringBuffer("ApplySession::loadPatchObject()");
        OLogger.debug(buff);

        // Stores the loaded patch so that a later process call reuses it instead of loading it
        // again.
        APPLY_PATCHOBJECT = loadAndInitPatchObject(patchLocation);
    }

    /*
     * Load a patch and attach its readme and script actions
     */
    private PatchObject loadAndInitPatchObject(String patchLocation) throws RuntimeException
    {
         // Loads patch metadata and attaches readme and script actions for the init, pre and post
         // stages, all with paths inside the patch location. A patch that lists no bugs is
         // rejected with a RuntimeException. The bug list is logged verbosely, one line per bug in
         // the form "   <bug id>: <description>". Any RuntimeException, including one from the
         // loader, is logged and rethrown unchanged.
         StringBuffer buff = new StringBuffer("ApplySession::loadAndInitPatchObject()");
         OLogger.debug(buff);

         PatchObject patchObject = null;

         try
         {
              /*
               * load up the patch's meta info
               */
              patchObject = PatchObjectUtil.loadPatch(patchLocation);

              /*
               * print bug number and description and continue...
               */
              Bug[] bugsToFix = patchObject.getBugsToFix();
              // The zero-bug check runs before any action is attached, so a rejected patch never
              // reaches processLocal.
              if(bugsToFix.length == 0)
              {
                   String msg = OLogger.getString("OUI-67132");
                   RuntimeException re = new RuntimeException(msg);
                   throw re;
              }

              StringBuffer tBuf = new StringBuffer();
              int nBugs=0;
              for(; nBugs<bugsToFix.length; ++nBugs)
              {
                   Bug b = bugsToFix[nBugs];
                   tBuf.append("   ");
                   tBuf.append(b.getBugID());
                   tBuf.append(": ");
                   tBuf.append(b.getDesc());
                   tBuf.append("\n");
              }
              String msg = OLogger.getString("OUI-67216", new Object[] {patchObject.getPatchID(), tBuf.toString()});
              OLogger.verbose(this, new StringBuffer(msg));

              String patchLoc = patchObject.getPatchLocation();
              String preReadMeLoc = PatchObject.getPreReadMeFilePath(patchLoc);
              String postReadMeLoc = PatchObject.getPostReadMeFilePath(patchLoc);
              String initReadMeLoc = PatchObject.getInitReadMeFilePath(patchLoc);
              String initScriptLoc = PatchObject.getInitScriptFilePath(patchLoc);
              String preScriptLoc = PatchObject.getPreScriptFilePath(patchLoc);
              String postScriptLoc = PatchObject.getPostScriptFilePath(patchLoc);

              // All six actions are built from paths alone; the existence of the files is not
              // checked here.
              PreReadMeAction preRead = new PreReadMeAction(preReadMeLoc);
              PreScriptAction preScript = new PreScriptAction(preScriptLoc);

              PostReadMeAction postRead = new PostReadMeAction(postReadMeLoc);
              PostScriptAction postScript = new PostScriptAction(postScriptLoc);

              InitReadMeAction initRead = new InitReadMeAction(initReadMeLoc);
              InitScriptAction initScript = new InitScriptAction(initScriptLoc);

              patchObject.setPreReadMeAction(preRead);
              patchObject.setPreScriptAction(preScript);

              patchObject.setPostReadMeAction(postRead);
              patchObject.setPostScriptAction(postScript);

              patchObject.setInitReadMeAction(initRead);
              patchObject.setInitScriptAction(initScript);

              return patchObject;
         }
         catch(RuntimeException e)
         {
              buff = new StringBuffer("ApplySession::process() cannot load PatchObject: ");
              buff.append(e.getMessage());
              OLogger.debug(buff);
              throw e;
         }
    }


    private void setupPatchStorage(String oracleHomePath, String cookedPatchID) throws RuntimeException
    {
        // Prepares per-patch storage for the cooked patch ID. It registers the ID with OPatchEnv,
        // creates the storage directory and then the backup area for the original patch, and
        // throws a RuntimeException naming the failing path if either cannot be created. Last, it
        // deletes any manual make file at the path OPatchEnv gives, so no file of that name from
        // an earlier run remains; a failed delete is only logged.
        StringBuffer buff = new StringBuffer("ApplySession::setupPatchStorage()");
        OLogger.debug(buff);

        String msg = "";

        /*
         * Set up the Patch_storage area for apply
         */
        OPatchEnv.initCookedPatchID(cookedPatchID);
        boolean patchStorageCreated = OPatchEnv.setupPatchStorage(oracleHomePath, cookedPatchID);

        if (!patchStorageCreated)
        {
            msg = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID);
            buff = new StringBuffer("ApplySession was not able to create the patch_storage area: ");
            buff.append(msg);
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }

        // The backup area is created here only after the storage directory succeeded, since the
        // first failure throws.
        boolean patchStoragePatchSaveArea = OPatchEnv.setupPatchBackup(oracleHomePath, cookedPatchID);

        if (!patchStoragePatchSaveArea)
        {
            msg = OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, cookedPatchID);
            buff = new StringBuffer("ApplySession was not able to create the patch_storage to save the org. patch: ");
            buff.append(msg);
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }

        String makeFile = OPatchEnv.getManualMakeFile(oracleHomePath, cookedPatchID);
        Path tmpF = WrapperFactory.getNioServiceWrapper().getPath(makeFile);
        try {
                 Files.deleteIfExists(tmpF);
              } catch (IOException e) {
              OLogger.debug(e.getMessage());
              }

    }


    /*
     * Save original patch to patch storage
     */
    private void saveOriginalPatch(String oracleHomePath, String cookedPatchID, String patchLocation) throws RuntimeException
    {
        Path src;
        // Copies the patch directory into its backup area. Any earlier backup for the same cooked
        // ID is deleted first and the area is recreated. The payload directories "files" and
        // "files_online" are left out, matched case-insensitively, and an entry whose path ends in
        // "/custom" goes through customRecurse. IOExceptions while listing or copying are only
        // logged, so a partial copy does not stop the apply; a RuntimeException is logged with the
        // backup path and rethrown.
        StringBuffer buff = new StringBuffer("ApplySession::saveOriginalPatch()");
        OLogger.debug(buff);

        try
        {
            /*
             * Set up patch_storage sub-dir
             */
            src = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);

            String patchBackupDir = OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, cookedPatchID);
            Path dst = WrapperFactory.getNioServiceWrapper().getPath(patchBackupDir);

            StringBuffer dstPath;
            boolean debug = true;

            // Deleting before recreating means the backup holds only this run's copy.
            if(Files.exists(dst))
            {
                SystemCall.deleteRecurse(oracleHomePath, cookedPatchID, dst, debug);
            }

            OPatchEnv.setupPatchBackup(oracleHomePath, cookedPatchID);

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(src))
            {

                for (Path originalFile: stream)
                {
                        // Only top-level names are filtered; a "files" directory nested deeper is
                        // copied along with its parent.
                        if (!originalFile.getFileName().toString().equalsIgnoreCase("files") && !originalFile.getFileName().toString().equalsIgnoreCase("files_online"))
                        {
                        dstPath = new StringBuffer(patchBackupDir);
                        dstPath.append(File.separator);
                        dstPath.append(originalFile.getFileName().toString());
                        Path tempDst = WrapperFactory.getNioServiceWrapper().getPath(dstPath.toString());
                                // Directories are created before the copy so copyRecurse writes
                                // into an existing target. A plain file is copied straight to its
                                // own path under the backup area.
                                if(Files.isDirectory(originalFile)) {
                        Files.createDirectories(tempDst);
                                }
                                // The test is made on the whole path string ending in "/custom";
                                // any other directory is copied whole by copyRecurse.
                                if (originalFile.toString().endsWith("/custom")) {
                                        customRecurse(originalFile, tempDst, debug);
                                } else {
                        SystemCall.copyRecurse(originalFile, tempDst, debug);
                    }
                }
            }
            } catch (IOException  e) {
               OLogger.debug(e.getMessage());
            }
        }
        catch(RuntimeException e)
        {
                String msg = OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, cookedPatchID);
                buff = new StringBuffer("ApplySession was not able to save the orginal patch to ");
                buff.append(msg);
                buff.append(e.getMessage());
                OLogger.debug(buff);
                throw e;
        }
    }

        /**
         * Walks a scripts tree, skipping every directory named "bi" and every file ending in
         * ".diff". Each remaining file is copied into scriptsDst under the subpath that follows
         * the first "/scripts" in its parent path. For a file in ".../custom/scripts/a/b", the
         * subpath is "/a/b" and the copy lands in scriptsDst/a/b. An IOException stops the walk of
         * the current directory and is only logged.
         */
        private void scriptsRecurse(Path scriptsDir, Path scriptsDst, boolean debug) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(scriptsDir)) {
                        for (Path scripts: stream) {
                                if (Files.isDirectory(scripts) == true) {
                                        if (scripts.getFileName().toString().equals("bi")) {
                                                continue;
                                        }
                                        scriptsRecurse(scripts, scriptsDst, debug);
                                } else {
                                        if (scripts.getFileName().toString().endsWith(".diff")) {
                                                continue;
                                        } else {
                                                int pos = scripts.getParent().toString().indexOf("/scripts");
                                                // For a file directly under ".../scripts" the
                                                // subpath is empty, so the file goes into scriptsDst
                                                // itself.
                                                String temDir = scripts.getParent().toString().substring(pos+"/scripts".length());
                                                Path temScriptsDst = WrapperFactory.getNioServiceWrapper().getPath(scriptsDst.toString(), temDir);
                                                Files.createDirectories(temScriptsDst);
                                                SystemCall.copyRecurse(scripts, temScriptsDst, debug);
                                        }
                                }
                        }
                 } catch (IOException   e) { OLogger.debug(e.getMessage()); }

        }

        /**
         * Copies a custom directory into tempDst one entry at a time. A subdirectory named
         * "scripts" goes through scriptsRecurse into tempDst/scripts, any other subdirectory is
         * copied whole into a directory of the same name, and plain files are copied into tempDst.
         * IOExceptions are only logged.
         */
        private void customRecurse(Path customDir, Path tempDst, boolean debug) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(customDir)) {
                        for (Path custom: stream) {
                                if (Files.isDirectory(custom) == true) {
                                        if (custom.getFileName().toString().equals("scripts")) {
                                                Path scriptsDst = WrapperFactory.getNioServiceWrapper().getPath(tempDst.toString()+File.separator+custom.getFileName().toString());
                                                Files.createDirectories(scriptsDst);
                                                scriptsRecurse(custom, scriptsDst, debug);
                                        } else {
                                                Path dst = WrapperFactory.getNioServiceWrapper().getPath(tempDst.toString()+File.separator+custom.getFileName().toString());
                                                Files.createDirectories(dst);
                                                SystemCall.copyRecurse(custom, dst, debug);
                                        }
                                } else {
                                        SystemCall.copyRecurse(custom, tempDst, debug);
                                }
                        }
                } catch (IOException   e) {
                        OLogger.debug(e.getMessage());
                }
        }
    /*
     * Generate auto rac files (autoFp, autoDp, autoRc, autoFr, autoDr).
     * These files will be used only if there is a need
     * to roll back "conflict" patches along with current
     * patch.  autoFp, autoDp, autoRc, autoFr and autoDr will
     * be generated/merged with Fp, Dp, Rc, Fr and Dr.resp. later on.
     */
    private void generateAutoRacFile(String oracleHomePath, PatchObject patchObject, PatchObject[] autorbPatches) throws IOException
    {
        // Writes the file, directory and make lists used to propagate an apply that includes
        // auto-rollback. It needs a patch and a non-empty array without null elements, else it
        // throws IOException. With RAC file creation disabled it returns after those checks.
        // Otherwise it writes FP, DP and RC for this patch, then autoFp, autoFr, autoDr and autoRc
        // for each patch being rolled back, merges everything into the final lists, and writes a
        // mode file marked apply, not rollback, with auto-rollback.
        boolean autoRB = true;

        StringBuffer buff = new StringBuffer("generateAutoRacFile()" + " (there is auto-rb)");
        OLogger.debug(buff);

        // These checks run before the createRacFile test, so bad input fails even when no files
        // would be written.
        if(patchObject == null || autorbPatches == null || autorbPatches.length == 0)
        {
            buff = new StringBuffer("generateAutoRacFile(auto-rb)");
            buff.append(": null patch object, ");
            buff.append("null or empty auto-rollback patch object list.");
            OLogger.debug(buff);
            throw new IOException(buff.toString());
        }

        /*
         * First, check for null
         */
        try
        {
            OPatchSessionHelper.checkArrayForNull("PatchObject", autorbPatches);
        }
        catch(NullPointerException e)
        {
            IOException ioe = new IOException(e.getMessage(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }

        boolean createRacFile = OPatchEnv.isCreateRacFile();
        if (!createRacFile)
        {
            buff = new StringBuffer("Users request no RAC file generation.  Do not create files.");
            OLogger.verbose(this, buff);
            return;
        }

        String applyPatchID = patchObject.getPatchID();
        String cookedPatchID = patchObject.getCookedPatchID();
        boolean apply = true;
        boolean rollback = false;

        boolean auto_rb = true;

        /* Now we create FP file list
         */
        try
        {
            // the inventory records the patches of the home in comps.xml
            String ouiPatchXML = IPMUtil.getCompsXMLLocation(StringResource.getLiteralOracleHome());
            buff = new StringBuffer("ApplySession:: calling PatchObject to create the FP list: ");
            buff.append("compsXML=" + '"' + ouiPatchXML + '"');
            OLogger.debug(buff);

            // Failures in the FP, DP and RC stages set error codes 72, 75 and 75 respectively
            // before the IOException is rethrown with a prefix naming the stage.
            patchObject.createFP(this, oracleHomePath, cookedPatchID, applyPatchID, ouiPatchXML);
        }
        catch(IOException e)
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(72);
            buff = new StringBuffer("   PatchObject::createFP() throws IOException: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);

            IOException ioe = new IOException(buff.toString(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }


        /*
         * Assertion: we know the file list has been successfully generated/saved
         *
         * Now work on DP
         */
        try
        {
            // These locations are built from StringResource.getLiteralOracleHome() rather than
            // oracleHomePath; oracleHomePath is passed to createDP as a separate argument.
            String oneOffs = OPatchEnv.getPatchFilemapInfoLoc(StringResource.getLiteralOracleHome(), applyPatchID);
            String patchStorage = OPatchEnv.getPatchStorageDirectoryPath(StringResource.getLiteralOracleHome(), cookedPatchID);

            buff = new StringBuffer("ApplySession:: calling PatchObject to create the DP list: ");
            buff.append("oneOffs=" + '"' + oneOffs + '"');
            buff.append(", patchStorage=" + '"' + patchStorage + '"');
            OLogger.debug(buff);

            patchObject.createDP(this, oracleHomePath, cookedPatchID, applyPatchID, oneOffs, patchStorage);
        }
        catch(IOException e)
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(75);
            buff = new StringBuffer("   PatchObject::createRacDP() throws IOException: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);

            IOException ioe = new IOException(buff.toString(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }

        /*
         * Assertion: DP list was successfully created/saved
         *
         * Now create the RC list
         */

        try
        {
            patchObject.createRC(this, oracleHomePath, cookedPatchID, applyPatchID);
        }
        catch(IOException e)
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(75);
            buff = new StringBuffer("   PatchObject::createRC() throws IOException: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            IOException ioe = new IOException(buff.toString(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }
        catch(RuntimeException e)
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(75);
            buff = new StringBuffer("   PatchObject::createRC() throws RuntimeException: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            RuntimeException rte = new RuntimeException(buff.toString(), e);
            rte.setStackTrace(e.getStackTrace());
            throw rte;
        }

        /*
         * Assertion applyPatchObject's FP/DP/RC list is successfully generated/saved.
         *
         * Now loop thru all auto-rb
         */
        buff = new StringBuffer(" Loop thru all auto-rb patches to generate prop. files");
        OLogger.debug(buff);

        // Each rolled-back patch's lists are keyed by its own cooked ID, passed as
        // patchBeingRollbackWithTimeStamp, but are written for the applying patch's cookedPatchID.
        // A failure on one patch stops the loop: an IOException sets error code 76 and is
        // rethrown, and any other exception becomes an IOException.
        for(int i=0; i<autorbPatches.length; ++i)
        {
            PatchObject eachPatch = autorbPatches[i];
            String patchID = eachPatch.getPatchID();
            String patchBeingRollbackWithTimeStamp = eachPatch.getCookedPatchID();

            buff = new StringBuffer(" generate files for patch ");
            buff.append(patchID);
            OLogger.debug(buff);

            try
            {
                String oneOffs = OPatchEnv.getPatchFilemapInfoLoc(StringResource.getLiteralOracleHome(), patchID);
                String patchStorage = OPatchEnv.getPatchStorageDirectoryPath(StringResource.getLiteralOracleHome(), patchBeingRollbackWithTimeStamp);

                buff = new StringBuffer("   generating autoFp");
                OLogger.debug(buff);
                // The four lists are produced in the order autoFp, autoFr, autoDr, autoRc. autoDr
                // and autoRc read the rolled-back patch's filemap location, and autoDr also reads
                // its storage location.
                eachPatch.createAutoFP(this, oracleHomePath, cookedPatchID, patchID, patchBeingRollbackWithTimeStamp, autoRB);

                buff = new StringBuffer("   generating autoFr");
                OLogger.debug(buff);
                eachPatch.createAutoFR(this, oracleHomePath, cookedPatchID, patchID, patchBeingRollbackWithTimeStamp, autoRB);

                buff = new StringBuffer("   generating autoDr");
                OLogger.debug(buff);
                eachPatch.createAutoDR(this, oracleHomePath, cookedPatchID, patchID, oneOffs, patchStorage, autoRB);

                buff = new StringBuffer("   generating autoRc");
                OLogger.debug(buff);
                eachPatch.createAutoRC(this, oracleHomePath, cookedPatchID, patchID, oneOffs, autoRB);
            }
            catch(IOException e)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(76);
                buff = new StringBuffer("  IOException during file generation for patch ");
                buff.append(patchID);
                buff.append(", detail: ");
                buff.append(e.getMessage());
                OLogger.debug(buff);

                throw e;
            }
            catch (Exception e1) {
                buff = new StringBuffer("  Exception during file generation for patch ");
                buff.append(patchID);
                buff.append(", detail: ");
                buff.append(e1.getMessage());
                OLogger.debug(buff);
                IOException ioe = new IOException(buff.toString(), e1);
                ioe.setStackTrace(e1.getStackTrace());
                throw ioe;
            }
        }


        /*
         * Assertion: all auto-rb patches' files are created
         *
         * Now merging all files at top level
         */
        try
        {
            buff = new StringBuffer("ApplySession:: merging all files into FP-final, DP-final, FR-final, DR-final, RC-final");
            OLogger.debug(buff);
            // The merge takes this patch's lists and those of every rolled-back patch. It must
            // come after all of the per-patch files above exist.
            RacFileCreator.mergeToFpDpFrDrRcFinal(oracleHomePath, cookedPatchID, applyPatchID, autorbPatches);
        }
        catch(IOException e)
        {
            throw e;
        }

        // The mode file is written last, after the merge succeeded.
        RacFileCreator.createRacModeFile(oracleHomePath, cookedPatchID, apply, rollback, auto_rb);
    }


    private void generateRacFiles(String oracleHomePath, PatchObject patchObject) throws IOException
    {
        // Performs the same FP, DP and RC generation as generateAutoRacFile, for an apply that
        // rolls nothing back. It builds the final lists from this patch alone and writes a mode
        // file with auto-rollback false. It also returns without writing when RAC file creation is
        // disabled, and unlike generateAutoRacFile it sets no error codes on failure.
        StringBuffer buff = new StringBuffer("ApplySession::generateRacFiles()");
        OLogger.debug(buff);

        String cookedPatchID = patchObject.getCookedPatchID();
        String patchID = patchObject.getPatchID();
        boolean apply = true;
        boolean rollback = false;
        boolean auto_rb = false;

        boolean createRacFile = OPatchEnv.isCreateRacFile();
        if (!createRacFile)
        {
            buff = new StringBuffer("Users request no RAC file generation.  Do not create files.");
            OLogger.verbose(this, buff);
            return;
        }


        /*
         * Now we create FP file list
         */
        try
        {
            // the inventory records the patches of the home in comps.xml
            String ouiPatchXML = IPMUtil.getCompsXMLLocation(StringResource.getLiteralOracleHome());
            buff = new StringBuffer("ApplySession:: calling PatchObject to create the FP list: ");
            buff.append("ouiPatchXML=" + '"' + ouiPatchXML + '"');
            OLogger.debug(buff);

            patchObject.createFP(this, oracleHomePath, cookedPatchID, patchID, ouiPatchXML);
        }
        catch(IOException e)
        {
            buff = new StringBuffer("   PatchObject::createFP() throws IOException: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);

            IOException ioe = new IOException(buff.toString(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }

        /*
         * Assertion: we know the file list has been successfully generated/saved
         *
         * Now work on DP
         */
        try
        {
            String oneOffs = OPatchEnv.getPatchFilemapInfoLoc(StringResource.getLiteralOracleHome(), patchID);
            String patchStorage = OPatchEnv.getPatchStorageDirectoryPath(StringResource.getLiteralOracleHome(), cookedPatchID);

            buff = new StringBuffer("ApplySession:: calling PatchObject to create the DP list: ");
            buff.append("oneOffs=" + '"' + oneOffs + '"');
            buff.append(", patchStorage=" + '"' + patchStorage + '"');
            OLogger.debug(buff);

            patchObject.createDP(this, oracleHomePath, cookedPatchID, patchID, oneOffs, patchStorage);
        }
        catch(IOException e)
        {
            buff = new StringBuffer("   PatchObject::createRacDP() throws IOException: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);

            IOException ioe = new IOException(buff.toString(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }

        /*
         * Assertion: DP list was successfully created/saved
         *
         * Now create the RC list
         */

        try
        {
            patchObject.createRC(this, oracleHomePath, cookedPatchID, patchID);
        }
        catch(IOException e)
        {
            buff = new StringBuffer("   PatchObject::createRC() throws IOException: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            IOException ioe = new IOException(buff.toString(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }

        /*
         * create the DP and FP final
         */
        try
        {
            buff = new StringBuffer("ApplySession:: creating the FP, DP and RC final");
            OLogger.debug(buff);

            // createFpDpRcFinal builds the finals from this patch's lists only, with no merge
            // step, because no rolled-back patch contributes lists.
            RacFileCreator.createFpDpRcFinal(oracleHomePath, cookedPatchID, patchID);
        }
        catch(IOException e)
        {
            throw e;
        }

        RacFileCreator.createRacModeFile(oracleHomePath, cookedPatchID, apply, rollback, auto_rb);
    }

    private void backupPatchActionsAndCreateRestoreFile(String oracleHomePath,
                                                        PatchObject patchObject
                                                        ) throws RuntimeException, IOException
    {
        // Backs up what is needed to restore the home if the apply fails. If the patch asks for no
        // restore file, only its own backupForRestore runs. Otherwise the old backup directory is
        // deleted, the restore area is set up, and the restore file is written; when reads are
        // allowed, the inventory oneoffs directory and, outside next-gen, comps.xml are copied
        // into the backup directory before the patch's own backup runs. A failed inventory backup
        // prompts with no as the default and rethrows if the user declines.
        StringBuffer buff = new StringBuffer("ApplySession::backupPatchActionsAndCreateRestoreFile()");
        OLogger.debug(buff);

        try
        {
            // Even without a restore file, patchObjectBackupRestore still runs, so the patch's own
            // files are backed up when system writes are allowed.
            if (!patchObject.shouldCreateRestoreFile())
            {
               buff = new StringBuffer("ApplySession skips creating the restore file ");
               buff.append("per PatchObject's request.");
               OLogger.debug(buff);

               try
               {
                    patchObjectBackupRestore(oracleHomePath, sessionName, patchObject);
               }
               catch (RuntimeException e)
               {
                    throw e;
               }

             }
             else
             {
                 OLogger.onlyLogInfo("OUI-67116");

                 String cookedPatchID = patchObject.getCookedPatchID();
                 boolean ignoreBackupError = false;
                 String backupPath = OPatchEnv.getBackupDirectoryPath(oracleHomePath, cookedPatchID);
                 boolean debug = true;

                 Path dir = WrapperFactory.getNioServiceWrapper().getPath(backupPath);

                 // Deleting first means the backup directory holds only this run's copies.
                 if (Files.exists(dir))
                 {
                     SystemCall.deleteRecurse(oracleHomePath, cookedPatchID, dir, debug);
                 }

                 OPatchEnv.setupPatchRestore(oracleHomePath, cookedPatchID);

                 boolean createRacFile = OPatchEnv.isCreateRacFile();
                 if (!createRacFile)
                 {
                     buff = new StringBuffer("Users request no RAC file generation.  Do not clean up sub-dir 'rac'.");
                     OLogger.verbose(this, buff);
                 }
                 else
                 {
                     // The rac directory is cleared only when RAC files will be generated, so the
                     // lists generated later start from an empty directory.
                     String racPath = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, cookedPatchID);
                     dir = WrapperFactory.getNioServiceWrapper().getPath(racPath);

                     if(Files.exists(dir))
                     {
                         SystemCall.deleteRecurse(oracleHomePath, cookedPatchID, dir, debug);
                     }
                 }
                 // before real action, create the restore file
                 try
                 {
                     buff = new StringBuffer("ApplySession creates the restore file.");
                     OLogger.debug(buff);

                     // The restore file is written before any file is backed up. An IOException
                     // here is reported with a warning and becomes a RuntimeException.
                     OPatchEnv.createRestoreFile(oracleHomePath, cookedPatchID);
                 }
                 catch(IOException e)
                 {
                     OLogger.warn("OUI-67066");
                     RuntimeException re = new RuntimeException(e.getMessage(), e);
                     re.setStackTrace(e.getStackTrace());
                     throw re;
                 }

                 if (Rules.OUIRead_continue())
                 {
                     /*
                      * Back up the ORACLE_HOME inventory.
                      */
                     buff = new StringBuffer("ApplySession: back up Oracle Home inventory");
                     OLogger.verbose(this, buff);

                     String backupDir = OPatchEnv.getBackupDirectoryPath(oracleHomePath, cookedPatchID);

                     // The same IPMUtil locators are applied to the home and to the backup
                     // directory, so the copies mirror the inventory's relative layout.
                     String oneOffsSrc = IPMUtil.getOneoffsLocation(oracleHomePath);
                     String oneOffsDst = IPMUtil.getOneoffsLocation(backupDir);

                     String contentsXMLSrc = IPMUtil.getCompsXMLLocation(oracleHomePath);
                     String contentsXMLDst = IPMUtil.getCompsXMLLocation(backupDir);

                     buff = new StringBuffer("ApplySession: back up OracleHome Inventory oneoffs");
                     OLogger.verbose(this, buff);

                     Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(oneOffsSrc);
                     Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(oneOffsDst);

                     // A missing oneoffs directory is not treated as an error; nothing is copied.
                     if (Files.exists(srcFile))
                     {
                         try
                         {
                             if(!Files.exists(dstFile))
                             {
                                 buff = new StringBuffer("Creating directory \"");
                                 buff.append(dstFile.toString());
                                 buff.append("\"");
                                 OLogger.log(OLogger.FINEST, buff.toString());
                                 Files.createDirectories(dstFile);
                             }
                             SystemCall.backupRecurse(srcFile, dstFile, debug);
                         }
                         catch (RuntimeException e)
                         {
                             // Error code 46 is set before the prompt, so it stays recorded even
                             // when the user chooses to continue.
                             OPatchStateManagerFactory.getInstance().setErrorCode(46);
                             OLogger.error("OUI-67083", new Object[] { sessionName,
                                                                 oneOffsSrc });
                             buff = new StringBuffer(OLogger.getString("OUI-67083",
                                                                  new Object[] {sessionName,
                                                                                oneOffsSrc}));

                             ignoreBackupError = OPatchEnv.proceedWithOperationDefaultNo(buff);
                             if (!ignoreBackupError)
                             {
                                 throw e;
                             }
                         }
                     }

                     // comps.xml is backed up only outside next-gen homes; the oneoffs backup
                     // above runs in both cases.
                     if(!OPatchEnv.isNextGen())
                     {

                         buff = new StringBuffer("ApplySession: back up Oracle Home Inventory comps.xml");
                         OLogger.verbose(this, buff);

                         srcFile = WrapperFactory.getNioServiceWrapper().getPath(contentsXMLSrc);
                         dstFile = WrapperFactory.getNioServiceWrapper().getPath(contentsXMLDst);

                         if (Files.exists(srcFile))
                         {
                             try
                             {
                                 SystemCall.backupFile(srcFile, dstFile);
                             }
                             catch (RuntimeException e)
		                     {
	                             // Same handling as the oneoffs backup, with error code 47.
	                             OPatchStateManagerFactory.getInstance().setErrorCode(47);
                                 OLogger.error("OUI-67083", new Object[] { sessionName,
                                                                     contentsXMLSrc });
                                 buff = new StringBuffer(OLogger.getString("OUI-67083",
                                                                  new Object[] {sessionName,
                                                                                contentsXMLSrc}));

                                 ignoreBackupError = OPatchEnv.proceedWithOperationDefaultNo(buff);
                                 if (!ignoreBackupError)
                                 {
                                     throw e;
                                 }
                             }
                         }
                    }

                 }

                 try
                 {
                     // The patch's own backup comes after the inventory copies. A failure here
                     // sets error code 49 and ends the backup with no prompt.
                     patchObjectBackupRestore(oracleHomePath, sessionName, patchObject);
                 }
                 catch (RuntimeException e)
                 {
                     OPatchStateManagerFactory.getInstance().setErrorCode(49);
                     throw e;
                 }
             }
        }
        catch(RuntimeException e)
        {
           throw e;
        }
    }

    private void patchObjectBackupRestore(String oracleHomePath, String sessionName, PatchObject patchObject) throws RuntimeException
    {
        // Runs the patch's backupForRestore only when Rules.SystemWrite_continue holds. Otherwise
        // nothing is backed up and no error is raised.
        if (Rules.SystemWrite_continue())
        {
            try
            {
                StringBuffer buff = new StringBuffer("ApplySession: back up files for system restore");
                OLogger.verbose(this, buff);

                buff = new StringBuffer("ApplySession: calling PatchObject::backupForRestore()");
                OLogger.debug(buff);

                patchObject.backupForRestore(oracleHomePath, sessionName);
            }
            catch(RuntimeException e)
            {
                StringBuffer buff = new StringBuffer("   PatchObject::backupForRestore() throws RuntimeException");
                OLogger.debug(buff);

                throw e;
            }
        }
    }

    protected IIPMReadServices wasThisPatchApplied(IIPMReadServices readServices, String oracleHomePath, PatchObject[] pos) throws NoSuchElementException
    {
        // Reloads the inventory under the same conditions as the overload that takes a patch
        // location, but does no verification. It returns the given services. A reload failure
        // becomes a NoSuchElementException with the original cause and stack trace.
        StringBuffer buff = new StringBuffer("NApply: wasThisPatchApplied()");
        OLogger.debug(buff);

        /*
         * Reload inventory, or it may become stale
         */
        if (!OPatchEnv.isCUPSupported() || OPatchEnv.isSnowBall())
        {
            // The reload happens only when isCUPSupported is false or isSnowBall is true, and
            // inventory writes are allowed.
            if (Rules.OUIWrite_continue())
            {
                try
                {
                    readServices.reloadInventory();
                }
                catch(Exception e)
                {
                    NoSuchElementException ne = new NoSuchElementException(e.getMessage());
                    ne.initCause(e);
                    ne.setStackTrace(e.getStackTrace());
                    throw ne;
                }
            }
        }

        return readServices;
    }

    /**
     * Check if a patch has been applied.
     * @param oracleHomePath the home that will be patched
     * @param patchLocation the path to its meta info
     * @return the given read services
     * @throws NoSuchElementException if the patch
     * has not been applied
     */
    private IIPMReadServices wasThisPatchApplied(IIPMReadServices readServices, String oracleHomePath, String patchLocation) throws NoSuchElementException
    {
        // Reloads the inventory under those conditions, then calls verify. The given services are
        // returned only when the patch is both registered and present on disk.
        StringBuffer buff = new StringBuffer("wasThisPatchApplied()");
        OLogger.debug(buff);

        /*
         * First, reload inventory, or it may become stale
         */
        if (!OPatchEnv.isCUPSupported() || OPatchEnv.isSnowBall())
        {
            if (Rules.OUIWrite_continue())
            {
                    try
                    {
                        readServices.reloadInventory();
                    }
                    catch(Exception e)
                    {
                        NoSuchElementException ne = new NoSuchElementException(e.getMessage());
                        ne.initCause(e);
                        ne.setStackTrace(e.getStackTrace());
                        throw ne;
                    }
            }
        }

        try
        {
            // Every verification failure, including verify's own RuntimeException for a missing
            // entry or unpatched files, becomes a NoSuchElementException whose message starts with
            // "Verification of patch failed: ".
            verify(readServices, oracleHomePath, patchLocation);
        }
        catch(Exception e)
        {
            StringBuffer msg = new StringBuffer("Verification of patch failed: ");
            msg.append(e.getMessage());
            NoSuchElementException ne = new NoSuchElementException(msg.toString());
            ne.initCause(e);
            ne.setStackTrace(e.getStackTrace());
            throw ne;
        }
        return readServices;
    }

    public static boolean verify(String oracleHomePath, String patchLoc) throws IOException, Exception
    {
        // Uses the shared read services, loads the home's inventory only if none is loaded yet,
        // and then calls the three-argument verify. A load failure of any kind is rethrown as
        // RuntimeException.
        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();

        try
        {
            if(!readServices.isInventoryLoaded())
            {
                readServices.loadInventory(oracleHomePath);
            }
        }
        catch(Throwable t)
        {
            RuntimeException e = new RuntimeException(t.getMessage(), t);
            e.setStackTrace(t.getStackTrace());
            throw e;
        }

        return verify(readServices, oracleHomePath, patchLoc);
    }
    /**
     * Check if a patch has been applied.
     */
    public static boolean verify(IIPMReadServices readServices,
                                 String oracleHomePath,
                                 String patchLoc
                                 ) throws IOException, Exception
    {

        // Checks that the patch is registered in the home's inventory with loadable metadata and
        // that its file actions took effect. It returns true only when both checks pass; otherwise
        // it throws a RuntimeException naming the part that failed. OPATCH_SKIP_VERIFY and report
        // mode return true early. A null or missing home or patch path raises IOException before
        // anything is loaded.
        StringBuffer buff = new StringBuffer("VerifyPatch::verify()");
        OLogger.debug(buff);
        boolean patchFound = false;
        boolean patchOK = false;

        // The skip check comes first, so when it is set even null paths return true.
        if (OPatchEnv.isOPATCH_SKIP_VERIFY())
        {
               OLogger.warn("OUI-67124", new Object[] {"OPatch skips verification as per user's request."});
               return true;
        }

        OLogger.println("\nVerifying the update...");

        if(oracleHomePath == null)
        {
             buff = new StringBuffer("Path to ORACLE_HOME is null.");
             throw new IOException(buff.toString());
        }
        if(patchLoc == null)
        {
             buff = new StringBuffer("Patch location is null.");
             throw new IOException(buff.toString());
        }

        Path f = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath);

        if(!Files.exists(f))
        {
             buff = new StringBuffer("Path to ORACLE_HOME ");
             buff.append('"');
             buff.append(oracleHomePath);
             buff.append('"');
             buff.append(" does not exist.");
             throw new IOException(buff.toString());
        }

        f = WrapperFactory.getNioServiceWrapper().getPath(patchLoc);

        if(!Files.exists(f))
        {
             buff = new StringBuffer("Path to Patch location ");
             buff.append('"');
             buff.append(patchLoc);
             buff.append('"');
             buff.append(" does not exist.");
             throw new IOException(buff.toString());
        }

        try
        {
            boolean isReport = OPatchEnv.isReport();
            OLogger.log(OLogger.FINE, "Loading the patch from " + ' '  +'"' + patchLoc + '"' + '.');

            PatchObject po = PatchObjectUtil.loadPatch(patchLoc);
            String patchID = po.getPatchID();

            // In report mode the patch is still loaded, so an unreadable patch fails, but nothing
            // is compared.
            if(isReport)
            {
                  OLogger.println("Inventory and System verification is performed here.");
                  return true;
            }

            // The caller must have loaded the inventory into these services; this method never
            // loads it.
            if (!readServices.isInventoryLoaded())
            {
                 buff = new StringBuffer("VerifyPatch() was not able to get a Session.");
                 OLogger.log(OLogger.SEVERE, buff.toString() );
                 throw new RuntimeException(buff.toString());
            }

            OneOffEntry[] oneOffs = readServices.getAllInstalledPatches();
            // IDs are compared ignoring case. The first match ends the scan, and null entries are
            // skipped.
            for(int i=0; i<oneOffs.length; ++i)
            {
                  OneOffEntry oneOff = oneOffs[i];

                  if (oneOff == null)
                  {
                    continue;
                  }
                  String id = oneOff.getID();
                  buff = new StringBuffer("Comparing patch ID ");
                  buff.append(patchID);
                  buff.append(" against ");
                  buff.append(id);
                  OLogger.log(OLogger.FINE, buff.toString());

                  if(id.equalsIgnoreCase(patchID))
                  {
                         patchFound = true;

                     /*
                         if this was a hybrid online patch then
                         we need to prepare PO with the appropriate
                         information.
                     */

                     if (OnlinePatchProcessor.isHybridOnlinePatch(patchLoc) &&
                             oneOff.isOnlinePatch()) {

                             // For a hybrid online patch registered as online, the patch is
                             // reloaded with its online part selected and bound to its inventory
                             // entry, so the component analysis below works on the online part.
                             OnlinePatchProcessor.setHybridPatchPart(patchLoc,
                                 PatchObject.HybridPatchPart.ONLINE);
                             po = PatchObjectUtil.loadPatch(patchLoc);
                             po.setOneOffEntryObj(oneOff);
                     }

                     break;
                  }
            }
           if(patchFound)
           {
               // then, the inventory is ok.
               buff = new StringBuffer("Patch ID ");
               buff.append(patchID);
               buff.append(" is registered in Oracle Home inventory.");
               OLogger.log(OLogger.FINE, buff.toString());

               // From here on patchFound means registered and with metadata loadable from the
               // home, so an entry whose metadata cannot be loaded also fails the final check.
               patchFound = false;  // reset

               // now, try and double check the patch meta-data
               String oneOffLoc = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, po.getTripletPatchID());
               buff = new StringBuffer("Search for patch meta-data under ");
               buff.append('"');
               buff.append(oneOffLoc);
               buff.append('"');
               buff.append('.');
               OLogger.log(OLogger.FINE, buff.toString());
               try
               {
                   // Loading by triplet ID from the home reads the metadata saved in the home; any
                   // exception just leaves patchFound false.
                   PatchObject tmpP = PatchObjectUtil.loadPatch(oracleHomePath, po.getTripletPatchID());
                   buff = new StringBuffer("Successfully loaded the patchobject from " + '"');
                   buff.append(oneOffLoc);
                   buff.append('"');
                   buff.append(", so patch is found properly, its ID is ");
                   buff.append(tmpP.getPatchID());
                   OLogger.debug(buff);
                   patchFound = true;
               }
               catch(Exception e)
               {
                   patchFound = false;
               }

               if(patchFound)
               {
                   buff = new StringBuffer("Inventory check OK: Patch ID ");
                   buff.append(patchID);
                   buff.append(" is registered in Oracle Home inventory with proper meta-data.");
                   OLogger.printlnOnLog(buff.toString());
               }
               else
               {
                   buff = new StringBuffer("Inventory check failed: Patch ID ");
                   buff.append(patchID);
                   buff.append(" is registered in Oracle Home inventory but OPatch can't load its meta-data.");
                   OLogger.warn("OUI-67124", new Object[] {buff.toString()});
               }
           }
           else
           {
               buff = new StringBuffer("Inventory check failed: Patch ID ");
               buff.append(patchID);
               buff.append(" is NOT registered in Oracle Home inventory.");
               OLogger.warn("OUI-67124", new Object[] {buff.toString()});
           }

           // now, check the patch actions
           Set<PatchComponent> compsToVerify = new HashSet<>();
           OLogger.log(OLogger.FINE, "Add all required components and their actions to list to be verified. Optional components not present in Oracle Home will be filtered out.");
           // A component is verified when it is required, or when it is optional and analyzed as
           // to be processed. Optional components that the analysis leaves unprocessed are not
           // checked.
           Map<PatchComponent, PatchComponentCheckResult> analyzedPCs = readServices.analyzePatchComponents(po, OPatchEnv.isNRollback());
           for(Map.Entry<PatchComponent, PatchComponentCheckResult> entry : analyzedPCs.entrySet())
           {
                PatchComponent pc = entry.getKey();
                Result pcCheckResult = entry.getValue().getResult();
                /*
                 * what to verify?
                 * - required components
                 * - optional components that are to be processed
                 */
                if (pc.isRequired() || pcCheckResult.isProcessComponent())
                {
                    compsToVerify.add(pc);
                }
           }
           ArrayList copyActionToVerify = new ArrayList();
           ArrayList jarActionToVerify = new ArrayList();
           ArrayList deleteJarActionToVerify = new ArrayList();
           ArrayList arActionToVerify = new ArrayList();
           ArrayList pluginActionToVerify = new ArrayList();
           ArrayList makeActionToVerify = new ArrayList();
           // Filtering applies only when the shared set is non-empty. Copy, jar, delete-jar,
           // archive and make actions found in it are left out. Plugin actions are never filtered,
           // but a plugin action must implement Verifiable to be checked at all.
           boolean isRemovable = (COMPOSITE_FILTEREDPATCHACTIONS.size() > 0);

           for(PatchComponent pc : compsToVerify)
           {
                LinkedList cList = pc.getCopyList();
                LinkedList jList = pc.getJarList();
                LinkedList djList = pc.getDeleteJarList();
                LinkedList aList = pc.getArchiveList();
                LinkedList mList = pc.getMakeList();
                LinkedList pList = pc.getPluginList();

                int j;
                for(j=0; j < cList.size(); ++j)
                {
                    CopyAction ca = (CopyAction) cList.get(j);
                    if(!isRemovable || !COMPOSITE_FILTEREDPATCHACTIONS.contains(ca))
                    {
                          copyActionToVerify.add(ca);
                    }
                }
                for(j=0; j < jList.size(); ++j)
                {
                    JarAction ja = (JarAction) jList.get(j);
                    if(!isRemovable || !COMPOSITE_FILTEREDPATCHACTIONS.contains(ja))
                    {
                          jarActionToVerify.add(ja);
                    }
                }
                for(j=0; j < djList.size(); ++j)
                {
                    DeleteJarAction dja = (DeleteJarAction) djList.get(j);
                    if(!isRemovable || !COMPOSITE_FILTEREDPATCHACTIONS.contains(dja))
                    {
                          deleteJarActionToVerify.add(dja);
                    }
                }
                for(j=0; j < aList.size(); ++j)
                {
                    ArchiveAction aa = (ArchiveAction) aList.get(j);
                    if(!isRemovable || !COMPOSITE_FILTEREDPATCHACTIONS.contains(aa))
                    {
                          arActionToVerify.add(aa);
                    }
                }
                for(j=0; j < pList.size(); ++j)
                {
                    if(pList.get(j) instanceof Verifiable)
                    {
                        Verifiable va = (Verifiable) pList.get(j);
                        pluginActionToVerify.add(va);
                    }
                }
                for(j=0; j < mList.size(); ++j)
                {
                    MakeAction ma = (MakeAction) mList.get(j);
                    if(!isRemovable || !COMPOSITE_FILTEREDPATCHACTIONS.contains(ma))
                    {
                          makeActionToVerify.add(ma);
                    }
                }

           }

           // Each action list is passed as a separate argument, and the helper returns a single
           // pass or fail for all of them together.
           patchOK = OPatchSessionHelper.verifyPatchAction(oracleHomePath,
                                               patchLoc,
                                               copyActionToVerify,
                                               jarActionToVerify,
                                               arActionToVerify,
                                               pluginActionToVerify,
                                               makeActionToVerify,
                                               deleteJarActionToVerify,
                                               readServices);

            // A files failure is only warned about here; it still leads to the RuntimeException
            // below.
            if(!patchOK)
            {
                buff = new StringBuffer("Files check failed: Some files ");
                buff.append("under ORACLE_HOME are not patched. ");
                buff.append("Please see log file for details.");
                OLogger.warn("OUI-67124", new Object[] {buff.toString()});
            }
            else
            {
                buff = new StringBuffer("Files check OK: Files from Patch ID ");
                buff.append(patchID);
                buff.append(" are present in Oracle Home.");
                OLogger.printlnOnLog(buff.toString());
            }

            // When neither check passes, the message is "Patch is not found in the Inventory.
            // Files are not updated completely."; with one failure, only that sentence is used.
            if (patchFound && patchOK)
            {
                buff = new StringBuffer("Patch is found in the inventory and ");
                buff.append("of the patch are present in the system.");
                OLogger.debug(buff);
                return true;
            }
            else
            {
                // throw new error with detail

                StringBuffer msg = new StringBuffer();
                if(!patchFound)
                {
                    msg.append("Patch is not found in the Inventory. ");
                }
                if(!patchOK)
                {
                    msg.append("Files are not updated completely.");
                }

                RuntimeException re = new RuntimeException(msg.toString());
                throw re;
            }
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw e;
        }
    }


    /**
     * Check conflict in oracle home and return the list of patches to be
     * rollbacked
     * @param oracleHomePath Path to Oracle Home
     * @param patchObject The patch object of the patch to be applied
     */
    protected OneOffEntry[] processConflict(String oracleHomePath, PatchObject patchObject) throws PrereqFailedException, ExitOPatchException
    {
        // Decides which installed patches must be rolled back before this one is applied. It runs
        // the conflict prerequisite against the home and sorts the result into patches to merge,
        // not needed, ready now and to roll back. It stops when the patch is a subset of installed
        // patches, when online patches conflict, or when superset rules forbid the rollback, and
        // it prompts when a merge is needed. The returned entries, also stored through
        // OPatchEnv.setConflictPatches, are what processLocal auto-rolls back.
        StringBuffer buff = new StringBuffer("ApplySession::processConflict()");
        OLogger.debug(buff);

        String patchType1 = "";
        String patchType2 = "";

        // The two labels only feed message texts: a mini patch set uses one label for both, and
        // other patches use two different labels.
        boolean isMiniPatchSet = patchObject.getPatchInventory().isMiniPatchSet();
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);

        if (isMiniPatchSet)
        {
            patchType1 = "Patch Set Update";
            patchType2 = patchType1;
        }
        else
        {
            patchType1 = "Interim patch";
            patchType2 = "Patch";
        }

        String patchID = patchObject.getPatchID();
        OneOffEntry[] patchToApply = new OneOffEntry[1];
        // The patch is turned into an inventory-style entry so that the conflict API compares it
        // with installed entries on equal terms.
        patchToApply[0] = patchObject.toOneOffEntry(oracleHomePath);

        ConflictMatrixOutput interOutput = PrereqAPI.checkConflictAgainstOHWithDetail_backup(oracleHomePath, patchToApply);
        PrereqResult.ExecuteStatus interStatus = interOutput.getResult();
        PrereqSet patchesToBeMerged = new PrereqSet();
        PrereqSet patchesNotNeeded = new PrereqSet();
        PrereqSet patchesThatCanGoNow = new PrereqSet();
        PrereqSet patchesToBeRolledBack = new PrereqSet();

        // processPrereqNotExecuted always throws, so NOT_EXECUTED ends here with a
        // PrereqFailedException carrying its message.
        if (interStatus == PrereqResult.ExecuteStatus.NOT_EXECUTED)
        {
            Vector detail = interOutput.getResultDetails();
            try
            {
                  processPrereqNotExecuted(detail);
            }
            catch (RuntimeException e)
            {
                  PrereqFailedException pe = new PrereqFailedException(e.getMessage(), e);
                  pe.setStackTrace(e.getStackTrace());
                  throw pe;
            }
        }
        else
        if (interStatus == PrereqResult.ExecuteStatus.FAILED)
        {
            patchesToBeMerged = new PrereqSet(interOutput.getListOfPatchesToBeMerged());
            patchesNotNeeded = new PrereqSet(interOutput.getListOfPatchesNotNeeded());
            patchesThatCanGoNow = new PrereqSet(interOutput.getListOfPatchesThatCanGoNow());
            patchesToBeRolledBack = new PrereqSet(interOutput.getListOfPatchesThatNeedToBeRollback());

            // A patch that must itself be rolled back is also counted as not needed, which later
            // drives the subset check.
            if(patchesToBeRolledBack.contains(patchToApply[0]))
            {
                  patchesNotNeeded.add(patchToApply[0]);
            }
            // Patches to merge that are not also to be rolled back join the ready set.
            patchesThatCanGoNow = patchesThatCanGoNow.add(patchesToBeMerged.delete(patchesToBeRolledBack));

            // The applying patch counts as ready when it is both in the merge list and in the
            // rollback list. It is always removed from the merge list, so it never has to be
            // merged with itself.
            if(patchesToBeMerged.contains(patchToApply[0]) && patchesToBeRolledBack.contains(patchToApply[0]))
            {
                  patchesThatCanGoNow.add(patchToApply[0]);
            }
            patchesToBeMerged.delete(patchToApply[0]);
            OLogger.println(interOutput.getConflictDetailsString());
        }
        else
        if (interStatus == PrereqResult.ExecuteStatus.PASSED)
        {
            // With no conflict the only ready patch is the one being applied, and the other sets
            // stay empty.
            patchesThatCanGoNow = new PrereqSet(patchToApply);
        }

        boolean needMergeRequest = (patchesToBeMerged.size() != 0);
        boolean hasNotNeededPatch = (patchesNotNeeded.size() != 0);
        boolean hasCanGoPatches = patchesThatCanGoNow.size() != 0;

        StringBuffer conflictPatches = new StringBuffer();
        StringBuffer subsetPatches = new StringBuffer();

        /* Invoking the function again to check if the composite patch is also a subset of atleast 1
           auto-rollbackable patch.
         */

        ConflictMatrixOutput interOutput2 = PrereqAPI.checkConflictAgainstOHWithDetail_backup(oracleHomePath, patchToApply);
        // A second, separate conflict run supplies the rollback list passed to isCompositeSubset.
        // Its result is not used by the set logic that follows.
        PrereqSet patchesToBeRolledBack2 = new PrereqSet(interOutput2.getListOfPatchesThatNeedToBeRollback());

        CompositePatchObject.isCompositeSubset(interOutput2, patchesToBeRolledBack2.getAllElements(),
                                                      patchToApply[0], oracleHomePath, "apply");

        // Nothing ready and the patch itself not needed means it is a subset of installed patches.
        // Superset IDs come from row 0 of the first matrix, one column per installed patch,
        // keeping columns whose type is BUG_SUBSET. If columns 1 and 3 match, the list reads "
        // <id1> <id3>". Error code 56 is set and the apply stops.
        if (!(hasCanGoPatches) && (patchesNotNeeded.contains(patchToApply[0])))
        {
              int ohOneOffs = interOutput.getColumnLength();
              StringBuffer supersetPatches = new StringBuffer();

              for (int i = 0; i < ohOneOffs; i++)
              {
                  if (interOutput.getConflictType(0,i) == ConflictMatrixOutput.ConflictType.BUG_SUBSET)
                  {
                      supersetPatches.append(" ");
                      supersetPatches.append(interOutput.getColumnPatchID(0,i));
                  }
              }

              OLogger.info("OUI-67072", new Object[] {patchID,
                                                      supersetPatches.toString(),
                                                      oracleHomePath});

              OPatchStateManagerFactory.getInstance().setErrorCode(56);
              PrereqFailedException re = new PrereqFailedException("The patch " + patchID + " you are trying to apply is a subset patch of patch(es) [ " +
                                                                    supersetPatches.toString() + " ] registered in Oracle Home.");
              throw re;
        }

        // isCompositeAutoRollbackable receives the rollback and not-needed lists as they stand at
        // this point, before auto-rollback rules trim the rollback list below.
        CompositePatchObject.isCompositeAutoRollbackable(patchID, patchesToBeRolledBack.getAllElements(),
                                                         patchesNotNeeded.getAllElements(),
                                                         oracleHomePath);

        if (needMergeRequest)
        {
            conflictPatches = new StringBuffer("");
            for (int i=0; i<patchesToBeMerged.size(); i++)
            {
                conflictPatches.append(" ");
                conflictPatches.append(patchesToBeMerged.getElement(i).getID());
            }

            // For a snowball patch on a home with model code 2, the merge is only warned about.
            // Otherwise it is logged and the merge list is saved in OPatchEnv for later steps.
            if (patchObject.getPatchType().equals("snowball") && (modelCode == 2))
            {
                 OLogger.warn("OUI-67627", new Object[] {patchID, conflictPatches.toString() });
            }
            else
            {
                  OLogger.onlyLogInfo("OUI-67619", new Object[] {patchID,
                                                             conflictPatches.toString(),
                                                             oracleHomePath,
                                                             patchType1});

                  // set this in env var for later to use
                  OPatchEnv.setOneOffToRoll(patchesToBeMerged.getAllElements());
            }
        }

        if (hasNotNeededPatch)
        {
            subsetPatches = new StringBuffer("");
            for (int i=0; i<patchesNotNeeded.size(); i++)
            {
                subsetPatches.append(" ");
                subsetPatches.append(patchesNotNeeded.getElement(i).getID());
            }

            // Which info message is shown depends only on whether auto-rollback is switched on for
            // the home; the not-needed list itself is not changed here.
            if (Rules.shouldSwitchONAutoRollback(oracleHomePath))
            {
                OLogger.info("OUI-67620", new Object[] {patchID,
                                                        subsetPatches.toString(),
                                                        oracleHomePath,
                                                        patchType1});
            }
            else
            {
                  OLogger.info("OUI-67626", new Object[] {patchID,
                                                          subsetPatches.toString(),
                                                          oracleHomePath,
                                                          patchType1});
            }
        }

    /* If a patch to be auto-rolled back is also a not-needed one and
       the bug superset check applies, an error is thrown.
     */

        if (shouldConsiderNoBugSuperSet(patchesNotNeeded.getAllElements(), patchesToBeRolledBack.getAllElements()) && Rules.shouldErrorOnBugSuperset())
        {
                 // Reached when some patch is both to be rolled back and not needed and Rules asks
                 // for an error on bug supersets. Error code 57 is set and ExitOPatchException
                 // ends the run.
                 OPatchStateManagerFactory.getInstance().setErrorCode(57);
                 String msg = OLogger.getString("OUI-67078", new Object[] {patchID,
                                                                           subsetPatches.toString(),
                                                                           oracleHomePath});

                 throw new ExitOPatchException(msg);
        }

        if (needMergeRequest)
        {
             // Online patches in the raw merge list from the first run stop the apply with error
             // code 58, before any prompt is shown.
             if (OPatchSessionHelper.hasHotPatch(new PrereqSet(interOutput.getListOfPatchesToBeMerged())))
             {
                  OPatchStateManagerFactory.getInstance().setErrorCode(58);
                  OLogger.warn("OUI-67281", new Object [] {OPatchSessionHelper.getHotPatchIDs(new PrereqSet(interOutput.getListOfPatchesToBeMerged()))});
                  PrereqFailedException re = new PrereqFailedException("Some Online Patch(es) has conflicts.");
                  throw re;
            }
        }

        StringBuffer msg = new StringBuffer("");

        // The prompt text combines the subset and conflict lists when both exist, and otherwise
        // names only the conflict list. With no merge it stays empty and is not shown.
        if (needMergeRequest && hasNotNeededPatch)
        {
            if (patchObject.getPatchType().equals("snowball") && (modelCode == 2))
            {
                msg = new StringBuffer(OLogger.getString("OUI-67628", new Object[] {patchID,
                                                                                 subsetPatches.toString(),
                                                                                 conflictPatches.toString()}));
            }
            else
            {
                  msg = new StringBuffer(OLogger.getString("OUI-67618", new Object[] {patchID,
                                                                                 subsetPatches.toString(),
                                                                                 conflictPatches.toString(),
                                                                                 patchType2}));
            }
        }
        else if (needMergeRequest)
        {
            if (patchObject.getPatchType().equals("snowball") && (modelCode == 2))
            {
                msg = new StringBuffer(OLogger.getString("OUI-67627", new Object[] {patchID,
                                                                                conflictPatches.toString()}));
            }
            else
            {
                msg = new StringBuffer(OLogger.getString("OUI-67617", new Object[] {patchID,
                                                                                conflictPatches.toString(),
                                                                                patchType2}));

            }

        }
        if (needMergeRequest)
        {
            // When Rules asks to prompt on conflict, snowball patches fail outright (59), mini
            // patch sets prompt with yes as the default (60 on refusal), and other patches prompt
            // with no as the default (61). Without that rule, singleton and other non-snowball
            // patches prompt with yes as the default (62), while snowball fails (63).
            if (Rules.shouldPromptInCaseOfConflict(oracleHomePath))
            {
                 if (patchObject.getPatchType().equals("snowball"))
                 {
                      OPatchStateManagerFactory.getInstance().setErrorCode(59);
                      buff = new StringBuffer(OLogger.getString("OUI-67091", new Object[] {sessionName}));

                      throw new PrereqFailedException(buff.toString());
                 }

                 if (isMiniPatchSet)
                 {
                     if (!OPatchEnv.proceedWithOperationDefaultYes(msg))
                     {
                           OPatchStateManagerFactory.getInstance().setErrorCode(60);
                           buff = new StringBuffer(OLogger.getString("OUI-67091", new Object[] {sessionName}));

                           throw new PrereqFailedException(buff.toString());
                     }
                 }
                 else
                 {
                      if (!OPatchEnv.proceedWithOperationDefaultNo(msg))
                      {
                             OPatchStateManagerFactory.getInstance().setErrorCode(61);
                             buff = new StringBuffer(OLogger.getString("OUI-67091", new Object[] {sessionName}));
                             throw new PrereqFailedException(buff.toString());
                     }
                 }
            }
            else
            {
                 if (patchObject.getPatchType().equals("singleton"))
                 {
                      if (!OPatchEnv.proceedWithOperationDefaultYes(msg))
                      {
                             OPatchStateManagerFactory.getInstance().setErrorCode(62);
                             buff = new StringBuffer(OLogger.getString("OUI-67091", new Object[] {sessionName}));
                             throw new PrereqFailedException(buff.toString());
                      }
                 }
                 else if (patchObject.getPatchType().equals("snowball"))
                 {
                      OPatchStateManagerFactory.getInstance().setErrorCode(63);
                      buff = new StringBuffer(OLogger.getString("OUI-67091", new Object[] {sessionName}));
                      throw new PrereqFailedException(buff.toString());
                  }
                 else
                 {
                     if (!OPatchEnv.proceedWithOperationDefaultYes(msg))
                     {
                             OPatchStateManagerFactory.getInstance().setErrorCode(62);
                             buff = new StringBuffer(OLogger.getString("OUI-67091", new Object[] {sessionName}));
                             throw new PrereqFailedException(buff.toString());
                     }
                  }
             }
         }
         else
         if (hasNotNeededPatch)
         {
                 // With no merge but some not-needed patches, an online patch that would go in
                 // while offline patches are rolled back fails with error code 64. The reverse
                 // case only prints a note when auto-rollback of subsets is enabled.
                 if (OPatchSessionHelper.hasHotPatch(patchesThatCanGoNow) && (OPatchSessionHelper.hasNonHotPatch(patchesToBeRolledBack)))
                 {
                       OPatchStateManagerFactory.getInstance().setErrorCode(64);
                       PrereqFailedException re =
                                       new PrereqFailedException(OLogger.getString("OUI-67280",
                                               new Object[] {OPatchSessionHelper.getPatchIDs(patchesToBeRolledBack),
                                                       OPatchSessionHelper.getHotPatchIDs(patchesThatCanGoNow)}));
                       throw re;
                 }
                 else if (OPatchSessionHelper.hasNonHotPatch(patchesThatCanGoNow) && (OPatchSessionHelper.hasHotPatch(patchesToBeRolledBack)))
                 {
                            if (OPatchEnv.isAutoRollbackSubsets())
                            {
                                  OLogger.print("It's ok to rollback online patch while applying off line patch");
                            }
                  }
        }

        /* The patches that need to be rolledback has been determined, before moving on check to see if the
              patch that needs to be applied exists in that list
         */

        if (!Rules.shouldSwitchONAutoRollback(oracleHomePath))
        {
               // With auto-rollback off, not-needed patches are removed from the rollback list,
               // except that the applying patch is put back when it was in both lists. For
               // example, rollback {A, P} and not needed {P} with P applying give {A} after the
               // removal, then {A, P}.
               boolean isPatchApplyPresent = false;

              if (patchesToBeRolledBack.contains(patchToApply[0]) && patchesNotNeeded.contains(patchToApply[0]))
              {
                     isPatchApplyPresent = true;
              }

              patchesToBeRolledBack = patchesToBeRolledBack.delete(patchesNotNeeded);

              if (isPatchApplyPresent)
              {
                    patchesToBeRolledBack.add(patchToApply[0]);
              }
        }
        else
        {
                 // With auto-rollback on, the list is kept whole and only an info message is
                 // logged.
                 if (patchesToBeRolledBack.size() != 0)
                 {
                               OLogger.info("OUI-67013");
                 }
         }
               // save conflicting patches for later use
               OPatchEnv.setConflictPatches(patchesToBeRolledBack.getAllElements());
        // The returned array may include the applying patch itself when it was both to be rolled
        // back and not needed.
        return patchesToBeRolledBack.getAllElements();
    }

    protected static boolean shouldConsiderNoBugSuperSet(OneOffEntry[] notNeededOneOffs, OneOffEntry[] autoRollbackOneOffs)
    {
        // Returns true when any auto-rollback patch ID equals a not-needed patch ID, compared
        // case-sensitively. Auto-rollback {101, 102} and not needed {102} return true; either
        // array empty returns false.
        for (int i=0; i < autoRollbackOneOffs.length; i++)
        {
              String autoRollbackID = autoRollbackOneOffs[i].getID();
              for (int j=0; j < notNeededOneOffs.length; j++)
              {
                   if ( autoRollbackID.equals(notNeededOneOffs[j].getID()) )
                   {
                           return true;
                   }
              }
        }
        return false;
     }

    /**
     * Process the returned value when Pre-req. API doesn't execute.
     * @param detail the return value from Pre-req. API
     * @throws RuntimeException always
     */
    protected static void processPrereqNotExecuted(Vector detail) throws RuntimeException
    {
        // Turns the detail vector of a NOT_EXECUTED result into a RuntimeException. The first
        // Exception element wins, and its message and stack trace are reused. Otherwise every
        // String element is appended with ", " after it, so detail ["a", "b"] gives "...Detail: a,
        // b, ". Other element types are ignored, and a null or empty vector gives a fixed message.
        StringBuffer buff = new StringBuffer("ApplySession::processPrereqNotExecuted()");
        OLogger.debug(buff);

        if(detail != null && (detail.size() != 0))
        {
            ArrayList list = new ArrayList();

            for(int i=0; i<detail.size(); ++i)
            {
                Object obj = detail.get(i);

                if(obj instanceof Exception)
                {
                      Exception e = (Exception) obj;

                      buff = new StringBuffer("An exception occured when calling Pre-req. API. Detail: ");
                      buff.append(e.getMessage());
                      OLogger.log(OLogger.SEVERE, buff.toString());
                      RuntimeException re = new RuntimeException(e.getMessage());
                      re.setStackTrace(e.getStackTrace());
                      throw re;
                }
                else
                if(obj instanceof String)
                {
                      String s = (String) obj;
                      list.add(s);
                }
            }
            // there is no exception...
            buff = new StringBuffer("Pre-req. API didn't execute.  Detail: ");
            for(int i=0; i<list.size(); ++i)
            {
                   String s = (String) list.get(i);
                   buff.append(s);
                   buff.append(", ");
            }
            OLogger.log(OLogger.SEVERE, buff.toString());
            throw new RuntimeException(buff.toString());
         }
         else
         {
                 buff = new StringBuffer("Prerequisite API is not executed but no detail is available.");
                 OLogger.log(OLogger.SEVERE, buff.toString());

                 throw new RuntimeException(buff.toString());
         }
    }

    /*
     * Called from process and nApply subclass to invoke patch pre-req. checks, backup, conflict detection, etc.
     */
    protected OPatchSessionHelper.LocalInfo processLocal(String patchLocation,
                                                         String oracleHomePath,
                                                         PatchObject patchObject,
                                                         boolean local,
                                                         boolean minDowntime,
                                                         boolean allNode,
                                                         boolean silent,
                                                         boolean createInterimInventoryFile
                                                         ) throws RuntimeException,
                                                                  Error
    {
        // Runs the whole local apply. First comes a check phase: storage setup, inventory load and
        // Rac detection, prerequisites, init scripts and conflict detection, with fewer steps when
        // calledFromUtil. Then comes a changing phase: backup for restore, auto-rollback of
        // conflicting patches with their list files, backup for rollback, pre-script, apply,
        // post-script and delayed actions. SQL scripts, property files and startup come last. The
        // returned LocalInfo carries the services, patch, rollback flag, Rac type and node
        // selection that process uses for processRemote.
        String msg = null;

        StringBuffer buff = new StringBuffer("ApplySession::processLocal()");
        OLogger.debug(buff);

        buff = new StringBuffer("OPatchEnv:\n");
        buff.append(OPatchEnv.getToString());
        OLogger.debug(buff);

        String patchID = "";
        String cookedPatchID = "";

        OneOffEntry[] oneOffsRollback = new OneOffEntry[0];
        PatchObject[] arp = new PatchObject[0];

        // The three rules are read once here. Later stages use these values, except where Rules is
        // called again directly.
        boolean invRead = Rules.OUIRead_continue();
        boolean invWrite = Rules.OUIWrite_continue();
        boolean systemWrite = Rules.SystemWrite_continue();

        boolean needRollback = false;
        // The default of true is replaced by the patch's own shutdown flag once the check phase
        // starts.
        boolean isShutdown = true;

        Rac rac = OPatchExternalFactory.getRac(oracleHomePath);

        // In the utility path the patch location is recorded in OPatchEnv. In the normal path the
        // patch is registered as the session patch instead.
        if(calledFromUtil)
        {
            OPatchEnv.setPatchloc(patchLocation);
        }

        /*
         * Prepare shutdown/start up for all.
         */
        Rac.RacType racType = null;
        Rules.RacPatchOrder order = null;

        // Defaults kept when the inventory is not read: no remote nodes, a local node named "local
        // system", not rolling, and a null order and selection until set later.
        String[] remoteNodes = new String[0];
        String localNode = "local system";
        boolean rolling = false;

        RacProcessor.MinDowntimeNodeSelection selects = null;

        if(!calledFromUtil)
        {
            OPatchSession.setSessionPatchObject(patchObject);
        }

        int patchingModel = PatchingModel.returnModelCode(oracleHomePath);

        // Model code 2 only gets this note here. Later the same code also skips session
        // properties, the original-patch copy and the backup for rollback.
        if (patchingModel == 2)
        {
            OLogger.justlog(OLogger.INFO, "OPatch does not run init, pre and post script for snowball patch.");
        }

        MethodTrackerObj preReqTrackerObj = MethodTracker.getTracker(TrackerTags.PREREQ);
        preReqTrackerObj.start();

        try
        {
                  if(!calledFromUtil)
                  {
                      OLogger.println(OLogger.getString("OUI-67910"));
                      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Running prerequisite checks");

                      PatchObject[] objArr = new PatchObject[1];
                      objArr[0] = patchObject;
                      try
                      {
                          OPatchSessionHelper.getWlsPatchProfile(objArr);
                      } catch (RuntimeException e)
                        {
                           throw e;
                        }

                  }

                  patchID = patchObject.getPatchID();
                  cookedPatchID = patchObject.getCookedPatchID();
                  isShutdown = patchObject.isShutdown();
                  rolling = patchObject.isRolling();

                  /*
                   * Perform Oracle Product specific pre-req check
                   */
                   try {

                      if(!calledFromUtil)
                      {
                          // Product-specific prerequisites run only in the normal path, before any
                          // storage is created.
                          OPatchSessionHelper.performPatchApplicableProductPrereq(oracleHomePath, patchObject);
                      }
                  } catch (PrereqFailedException e)
                  {
                    throw e;
                  }

                  /*
                   * Set up Patch_storage now.
                   */
                   setupPatchStorage(oracleHomePath, cookedPatchID);

                   // A failure to set up the SQL property file is only logged. The online property
                   // file, by contrast, is required for an online patch, and its absence stops the
                   // apply with error code 21.
                   if(patchObject.isSqlRelatedActions()) {
                       boolean ok = OPatchEnv.setupSqlPropertyFile(oracleHomePath, cookedPatchID);
                       if(!ok)
                       {
                          buff = new StringBuffer("ApplySession::processLocal()->Problem in setting up sql property file");
                          OLogger.debug(buff);
                       }
                   }

                   if(patchObject.isOnlinePatch()) {
                       boolean ok = OPatchEnv.setupOnlinePropertyFile(oracleHomePath);
                       if(!ok) {
                           OPatchStateManagerFactory.getInstance().setErrorCode(21);
                           throw new RuntimeException("Unable to setup online patch properties file.");
                       }
                   }

                  // LOAD THE INVENTORY
                  if(invRead)
                  {
                      OLogger.debug(new StringBuffer("ApplySession::processLocal() load the inventory"));
                      // From here on the field holds the locked, loaded services that every later
                      // stage and the returned LocalInfo use.
                      rwServices = loadInventory(oracleHomePath);

                      /*
                       * Get the version change info only for single-phase copy
                       */
                      if (OPatchEnv.isFATwoPhase() == false)
                      {
                          HashMap copyHash = OPatchSessionHelper.getCopyActionVer(rwServices);

                          CopyAction.setHashMap(copyHash);
                          CopyAction.setHashMapEnv(copyHash);
                      }

                      if (!calledFromUtil)
                      {
                          try
                          {
                              // An OCMException from the option check stops the apply with error
                              // code 25; other exceptions reach the catch-all below.
                              OPatchSessionHelper.validateOCMOption(oracleHomePath, rwServices);
                          }
                          catch (OCMException e)
                          {
                              OPatchStateManagerFactory.getInstance().setErrorCode(25);
                              throw e;
                          }
                      }

                      OPatchEnv.setDesiredHome(rwServices.isDesiredHome());

                      /* Detect the local node with local mode temporarily switched off */
                      boolean islocal = OPatchEnv.isLocal();
                      OPatchEnv.setLocal(false);
                      Rac.RacType tempRacType = rac.getInstance(rwServices);
                      localNode = tempRacType.getLocalNode();
                      OPatchEnv.setLocal(islocal);

                      // DETECT IF IT'S A RAC SYSTEM
                      racType = rac.getInstance(rwServices, true);
                      if (racType != Rac.RacType.NO_RAC)
                      {
                          OPatchStateManagerFactory.getInstance().setCurrentState((new RacTypeDetectState()).getStateName());
                      }
                      // The patching order depends on the Rac type together with the local,
                      // rolling, minimum-downtime, all-node and silent options.
                      order = Rules.getRacPatchOrder(racType, local, rolling, minDowntime, allNode, silent);

                       remoteNodes = racType.getRemoteNodes();
                       OPatchEnv.setLocalNode(localNode);


                      OPatchStateManagerFactory.getInstance().setCurrentState((new DiscoverOHState()).getStateName(),false);
                  }
                  else
                  {
                      OLogger.debug(new StringBuffer("ApplySession::processLocal(): " + "no inventory load, no comp. pre-req. check, no conflict check."));

                      // Get the RAC type with null home info
                      buff = new StringBuffer("ApplySession::processLocal(): getting racType with null homeInfo...:\n");
                      OLogger.debug(buff);
                      // Without inventory reads the Rac type comes from null home information, and
                      // the order, remote nodes and local node keep their defaults.
                      racType = rac.getInstance(null);
                      buff = new StringBuffer(racType.getDetail());
                      OLogger.debug(buff);
                  }


                 if (!calledFromUtil)
                 {
                     validateConnectStringNodes(localNode, remoteNodes);
                 }

                 if (!calledFromUtil)
                 {

                      PatchObject[] applyPatch = new PatchObject[1];
                      applyPatch[0] = patchObject;

                      // Check whether the patch adds database SIDs
                      try
                      {
                           // A failure of the SID-addition check sets error code 26 and becomes a
                           // PrereqFailedException, which passes unchanged through the catch
                           // blocks below.
                           OPatchSessionHelper.checkIfSidAddition(oracleHomePath, applyPatch);
                      }
                      catch(RuntimeException e)
                      {
                          OPatchStateManagerFactory.getInstance().setErrorCode(26);
                          PrereqFailedException pre = new PrereqFailedException(e.getMessage(), e);
                          pre.setStackTrace(e.getStackTrace());
                          throw pre;
                      }

                      OPatchStateManagerFactory.getInstance().setCurrentState("Init-script processing");

                      buff = new StringBuffer("   Process InitReadMeAction() ");
                      OLogger.debug(buff);
                      patchObject.getInitReadMeAction().process();

                      InitScriptAction initScript = patchObject.getInitScriptAction();
                      // The init script receives "-apply <patch id> <init options>". Any non-zero
                      // return stops the apply before prerequisites and conflict detection run.
                      StringBuffer tmpSb = new StringBuffer("-apply");
                      tmpSb.append(" ");
                      tmpSb.append(patchID);
                      tmpSb.append(" ");
                      tmpSb.append(OPatchEnv.getInitopt());

                      OLogger.justlog(OLogger.INFO, "Processing initScript " + initScript.getActionName());
                      int initReturnVal = initScript.process(tmpSb.toString(), "apply", patchID);
                      OLogger.justlog(OLogger.INFO, "Init script " + initScript.getActionName() + " processed.");
                      if(initReturnVal != 0)
                      {
                              OLogger.error("OUI-67133", new Object[] {"INIT", Integer.toString(initReturnVal)});

                              RuntimeException preRe = new RuntimeException("Init Script failed.");
                              throw preRe;
                      }


                      try
                      {
                            OPatchStateManagerFactory.getInstance().setCurrentState("Prerequisite for apply");
                            // Apply prerequisites run before conflict detection.
                            // ExitOPatchException and PrereqFailedException pass through
                            // unchanged, and any other Throwable becomes a PrereqFailedException.
                            OPatchSessionHelper.runApplyPrereqs(oracleHomePath,
                                                                new OneOffEntry[] {patchObject.toOneOffEntry(oracleHomePath)},
                                                                applyPatch,
                                                                new String[] {patchLocation});
                          OPatchStateManagerFactory.getInstance().setCurrentState("Patch conflict detection for apply patch");
                          oneOffsRollback = processConflict(oracleHomePath, patchObject);

                      }
                      catch(ExitOPatchException e)
                      {
                             throw e;
                      }
                      catch(PrereqFailedException e)
                      {
                           throw e;
                      }
                      catch (Throwable t)
                      {
                            PrereqFailedException pe = new PrereqFailedException(t);
                            pe.setStackTrace(t.getStackTrace());
                            throw pe;
                      }

                      // A non-empty conflict result marks the run as needing rollback and stores
                      // the list in OPatchEnv for later stages.
                      if (oneOffsRollback.length > 0)
                      {
                             needRollback = true;
                             OPatchEnv.setNeedToRollback(true);
                             OPatchEnv.setAutoRollbackList(oneOffsRollback);
                      }
                     OPatchStateManagerFactory.getInstance().printFollowingStates(oracleHomePath, new PatchObject[] {patchObject}, rwServices);
                     OPatchStateManagerFactory.getInstance().setCurrentState("Prerequisite for auto rollback");

                     // for applyPatchObject and rollbackList, run the pre-reqs
                     String r_patchID;
                     PatchObject[] apPatchObjects = new PatchObject[1];
                     // The loop below loads one patch object per entry returned by
                     // processConflict, in the same order.
                     PatchObject[] rbPatchObjects = new PatchObject[oneOffsRollback.length];
                     OneOffEntry[] apOneOffs = new OneOffEntry[1];
                     String[] apPatchLocs = new String[1];

                     apPatchObjects[0] = patchObject;
                     apOneOffs[0] = patchObject.toOneOffEntry(oracleHomePath);
                     apPatchLocs[0] = patchLocation;

                     // Each patch to roll back is loaded from the metadata saved in the home and
                     // bound to its inventory entry. The objects are also stored in OPatchEnv for
                     // later rlib actions.
                     for(int rbIter=0; rbIter<oneOffsRollback.length; ++rbIter)
                     {
                         r_patchID = oneOffsRollback[rbIter].getID();
                         rbPatchObjects[rbIter] = PatchObjectUtil.loadPatch(oracleHomePath, r_patchID);
                         rbPatchObjects[rbIter].setOneOffEntryObj(oneOffsRollback[rbIter]);
                     }

                     OPatchEnv.setArbPatchObjectsForRLib(rbPatchObjects); // save it for later use in rlib actions

                     // run the rollback init scripts of the auto-rollback patches
                     for(int rbIter=0; rbIter < oneOffsRollback.length; rbIter++)
                     {
                              PatchObject po = rbPatchObjects[rbIter];

                              // Rollback init scripts come from each patch's saved backup copy,
                              // not from the new patch, and receive "-rollback <id> <init
                              // options>". The first non-zero return stops the apply.
                              String rollbackCookedPatchID = po.getCookedPatchID();
                              String prevAppliedPatchLocation = OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath,
                                      rollbackCookedPatchID);

                              String initReadMeLoc = PatchObject.getInitReadMeFilePath(prevAppliedPatchLocation);
                              String initScriptLoc = PatchObject.getInitScriptFilePath(prevAppliedPatchLocation);

                              po.setInitReadMeAction(new InitReadMeAction(initReadMeLoc));
                              po.setInitScriptAction(new InitScriptAction(initScriptLoc));
                              po.getInitReadMeAction().process();

                              InitScriptAction rollbackInitScript = po.getInitScriptAction();
                              tmpSb = new StringBuffer("-rollback");
                              tmpSb.append(" ");
                              tmpSb.append(po.getPatchID());
                              tmpSb.append(" ");
                              tmpSb.append(OPatchEnv.getInitopt());

                              OLogger.justlog(OLogger.INFO, "Start the Rollback init script for Patch \"" + po.getPatchID());
                              initReturnVal = rollbackInitScript.process(tmpSb.toString(), "rollback", po.getPatchID());
                              OLogger.justlog(OLogger.INFO, "Finished the Rollback init script for Patch \"" + po.getPatchID());

                              if(initReturnVal != 0)
                              {
                                   OLogger.error("OUI-67133", new Object[] {"INIT", Integer.toString(initReturnVal)});

                                   RuntimeException preRe = new RuntimeException("Init Script failed.");
                                   throw preRe;
                              }
                    }


                    buff = new StringBuffer("Run all the prereqs related to apply.");
                    OLogger.debug(buff);
                    // Rollback prerequisites run after every rollback init script has succeeded,
                    // and they see the apply patch as the single applying entry.
                    OPatchSessionHelper.runAutoRollbackPrereqs(oracleHomePath, oneOffsRollback, rbPatchObjects, apOneOffs);
                  }
                  else  // called from utility
                  {
                      buff = new StringBuffer("ApplySession::processLocal() component pre-req. checks");
                      OLogger.debug(buff);
                      // The utility path loads the inventory and runs componentPrereqCheck, which
                      // may mark optional components as excluded. The patch object it returns is
                      // used from here on.
                      rwServices = loadInventory(oracleHomePath);
                      patchObject = componentPrereqCheck(rwServices, patchObject);

                      buff = new StringBuffer("Getting the autoRollback list from Utils");
                      OLogger.debug(buff);
                      // A null or empty list from UtilSession means nothing is rolled back.
                      OneOffEntry[] arOneOffs = UtilSession.getAutoRollbackList();
                      if((arOneOffs != null) && (arOneOffs.length != 0))
                      {
                          needRollback = true;
                          oneOffsRollback = arOneOffs;
                      }

                      CompositePatchObject.isCompositeAutoRollbackable(patchID, oneOffsRollback, oracleHomePath);
                }

                /*
                * Construct the JarList tree in memory.
                */

                OPatchSessionHelper.constructJarActionTree(patchObject, oracleHomePath, COMPOSITE_FILTEREDPATCHACTIONS);

                /*
                 * Process the archive actions here
                 */
                
                OPatchSessionHelper.clubArchiveActions(patchObject, COMPOSITE_FILTEREDPATCHACTIONS);
                
        }
        catch(PrereqFailedException e)
        {
           throw e;
        }
        catch(ExitOPatchException e)
        {
                throw e;
        }
        catch(UnsupportedOperationException e)
        {
          buff = new StringBuffer("ApplySession failed to prepare the system. ");
          msg = e.getMessage();
          if(msg != null)
          {
              buff.append(msg);
          }
          buff.append("\n");

          buff.append("OPatch detects Platform ID ");
          int aruID = -1;
          try
          {
               aruID = PatchObjectUtil.getARU_ID(oracleHomePath, rwServices);
          }
          catch(Throwable t)
          {
               buff.append("(cannot get ID)");
	  }
          // When the platform ID lookup fails, "(cannot get ID)" is followed by the default -1 in
          // the message.
          buff.append(aruID);
          buff.append(" while this patch supports the following platforms: [ ");

          Platform[] ps = patchObject.getPlatforms();
          for(int i=0; i<ps.length; ++i)
          {
                Platform p = ps[i];
                String id = p.getID();
                String desc = p.getDesc();
                buff.append(id);
                buff.append(": ");
                buff.append(desc);
                buff.append(", ");
          }
          buff.append(" ]");

          OLogger.debug(buff);
          RuntimeException re = new RuntimeException(buff.toString(), e);
          re.setStackTrace(e.getStackTrace());
          throw re;
        }
        catch(Throwable t)
        {
            // Any other failure in the check phase becomes a RuntimeException before the home has
            // been touched; process then still runs cleanup.
            buff = new StringBuffer("ApplySession failed to prepare the system. ");
            msg = t.getMessage();
            if(msg != null)
            {
                buff.append(msg);
            }
            else
            {
                buff.append(" No detail available.");
            }
            OLogger.debug(buff);

            RuntimeException re = new RuntimeException(buff.toString(), t);
            re.setStackTrace(t.getStackTrace());
            throw re;
        } finally
        {
            // The prerequisite tracker is closed on every exit from the check phase.
            preReqTrackerObj.end();
        }


        // The catch blocks at the end of this block sort failures: those raised before the home is
        // marked modified mostly become RuntimeException, and later ones become Error.
        try {
        /*
         * First, we save patch_storage files if we can.  This is to save some files like orginal patch
         */
        if (!calledFromUtil) {

                OLogger.printlnOnConsole(OLogger.getString("OUI-67911"));
                OLogger.justlog(OLogger.INFO, "[OPSR-TIME] " + OLogger.getString("OUI-67911"));
                        try {
                        // Only an OCMException from processOCM stops the apply. Any other
                        // exception is dropped and processing continues.
                        OPatchSessionHelper.processOCM(rwServices, oracleHomePath);
                } catch (OCMException excep)
                {
                        throw excep;
                } catch (Exception excep)
                {
		
                } 
        }                
                      boolean shouldPromptForShutdown = patchObject.shouldPromptForShutdown();

                      if(shouldPromptForShutdown)
                      {
                              buff = new StringBuffer("ApplySession: processes shutdown logics.");
                            OLogger.debug(buff);
                            // The shutdown logic returns the node selection for minimum-downtime
                            // runs. The else branch builds one with both node lists empty.
                            selects = RacProcessor.shutDownLogicsForProcessLocal(sessionName,
                                                                               oracleHomePath,
                                                                               racType,
                                                                               order,
                                                                               localNode,
                                                                               remoteNodes,
                                                                               isShutdown,
                                                                               patchObject.getShutdownMsg());
                      }
                      else // selects is still needed by the callers
                      {
                              buff = new StringBuffer("ApplySession: skips shutdown logics ");
                            buff.append("per PatchObject's request or Oracle Home is Stand Alone Home");
                              OLogger.debug(buff);
                              String[] firstSet   = new String[0];
                              String[] leftNodes = new String[0];
                              selects = new RacProcessor.MinDowntimeNodeSelection(firstSet, leftNodes);
                      }

                      if (systemWrite || invWrite)
                      {
                              /*
                               * Write a session property file under $OH/.patch_storage.
                               */
                              String[] patchIDs = new String[1];
                              patchIDs[0] = patchID;

                              // Session properties list this patch and the ID of every patch to be
                              // auto-rolled back. They are written only when some write is
                              // allowed, and only in the normal path outside model code 2.
                              String[] triggeredPatchIDs = new String[oneOffsRollback.length];
                              for(int i=0; i<oneOffsRollback.length; ++i)
                              {
                                  triggeredPatchIDs[i] = oneOffsRollback[i].getID();
                              }

                              // Session properties and the saved original patch are both skipped
                              // for patching model 2. Run by NApply, whose session (and backup)
                              // NApply has recorded already, the properties are left to it.
                              if(PatchingModel.returnModelCode(OPatchEnv.getOracleHome()) != 2 && !calledFromUtil)
                              {
                                   OPatchSessionHelper.createSessionProperties(oracleHomePath, getSessionName(), patchObject.getCookedPatchID(), patchIDs, triggeredPatchIDs);
                              }
                      }

                      if(systemWrite)
                      {
                              OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Saving patch " + patchObject.getPatchID() + " in patch storage");
                                 if(PatchingModel.returnModelCode(OPatchEnv.getOracleHome()) != 2)
                              {
                                   // The original patch is copied into storage only when system
                                   // writes are allowed and the model code is not 2.
                                   saveOriginalPatch(oracleHomePath, cookedPatchID, patchLocation);
                              }
                              OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Finished saving patch " + patchObject.getPatchID() + " to patch storage");
                      }

                       // eventually, backup for restore but always log...
                       OPatchStateManagerFactory.getInstance().setCurrentState("Back up for restore");
                       OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Backing up patch " + patchID + " for restore");
                       if (!calledFromUtil) {
                               OLogger.println(OLogger.getString("OUI-67912"));
                        }
                       // Backup for restore always runs in the normal path; in the utility path it
                       // runs only for patches with SQL-related actions. Any failure becomes a
                       // BackupFailureException marked as a restore failure.
                       if ( (!calledFromUtil) || (patchObject.isSqlRelatedActions())) {
                               try
                            {
                                     backupPatchActionsAndCreateRestoreFile(oracleHomePath, patchObject);
                            }
                               catch(Throwable t)
                               {
                                     BackupFailureException b1 = new BackupFailureException("Backup for restore failed. No Actions", t.getCause());
                                     b1.setStackTrace(t.getStackTrace());
                                     b1.setRestoreFailure();
                                     throw b1;

                               }
                          OPatchSessionHelper.setupRLibBackupDir(oracleHomePath, patchObject.getCookedPatchID());
                      }
                      OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Finished backing up patch " + patchID + " for restore");

                      // Both interim files are deleted, the recorded inventory entries are written
                      // to each, and the record file then gets "<id>:apply:<bugs>" for this patch
                      // and one "<id>:rollback:<bugs>" line per patch being rolled back. Patch 100
                      // fixing bugs 1 and 2 gives "100:apply:1,2". Any exception while writing is
                      // ignored.
                      if(createInterimInventoryFile)
                      {

                              String sInterim = OPatchEnv.getInterimInventoryFileLoc(oracleHomePath);
                              String rInterim = OPatchEnv.getRecordInventoryFileLoc(oracleHomePath);
                              OLogger.printlnOnLog(OLogger.INFO, "******* create file " + sInterim);

                              Path fInterim = null;
                              fInterim = WrapperFactory.getNioServiceWrapper().getPath(sInterim);
                              Files.deleteIfExists(fInterim);

                              Path frInterim = null;
                              frInterim = WrapperFactory.getNioServiceWrapper().getPath(rInterim);
                              Files.deleteIfExists(frInterim);

                              FileWriter fw = null; 
                              BufferedWriter interimWrite = null;
                              try {
                                      // For model code 2 both files stay deleted and nothing is
                                      // written.
                                      if(PatchingModel.returnModelCode(OPatchEnv.getOracleHome()) != 2)
                                      {
                                           OPatchSessionHelper.writeRecordedEntries(fInterim, "apply", rwServices);
                           OPatchSessionHelper.writeRecordedEntries(frInterim, "apply", rwServices);

                           // APPEND places the comment and patch lines after the entries that
                           // writeRecordedEntries just wrote.
                           interimWrite = Files.newBufferedWriter(frInterim, Charset.forName("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);

                           String comment = "# apply: the patch to be applied.\n";
                           interimWrite.write(comment);

                           StringBuffer line = new StringBuffer();
                           line.append(patchID).append(":apply:");

                           Bug[] bugs = patchObject.getBugsToFix();

                           int j=0;

                           for (; j<bugs.length; ++j)
                           {
                               String bID = bugs[j].getBugID();
                               line.append(bID);
                               // Commas go only between bug IDs, so a patch with a single bug
                               // gives "100:apply:1".
                               if(j<bugs.length - 1)
                               {
                                  line.append(",");
                               }
                           }
                           line.append("\n");

                           interimWrite.write(line.toString());
                           interimWrite.flush();

                           comment = "# apply: list of patches to be auto-rolled back.\n";
                           interimWrite.write(comment);

                           for(int i=0; i<oneOffsRollback.length; ++i)
                           {
                               line = new StringBuffer();
                               OneOffEntry po = oneOffsRollback[i];
                               String id = po.getID();

                               line.append(id).append(":rollback:");

                               String[] sBugs = po.getBugIDsFixed();

                               for (j=0; j<sBugs.length; ++j)
                               {
                                   String bID = sBugs[j];
                                   line.append(bID);
                                   if(j<sBugs.length - 1)
                                   {
                                      line.append(",");
                                   }
                               }
                               line.append("\n");
                               interimWrite.write(line.toString());
                               interimWrite.flush();
                            }
                            interimWrite.close();
                            fw.close();
                      }
                }
                catch (Exception e) {
                }               
              }

              if(needRollback)
              {
                   // level 2: rollback conflict patches
                   OPatchStateManagerFactory.getInstance().setCurrentState("Patch conflict resolution for apply patch");

                   int len = oneOffsRollback.length;
                   // The field is sized now but filled only as each auto-rollback completes, and
                   // modifySystem later reads it when it runs make.
                   rolledBackPatcheObjects = new PatchObject[len];   // only save this when auto-rollback actions are done...

                   StringBuffer tmpS = new StringBuffer("Following Patches will be rollbacked: ");
                   StringBuffer bugList = new StringBuffer();
                   for(int i=0; i<oneOffsRollback.length; ++i)
                   {
                       bugList.append(" ");
                       bugList.append(oneOffsRollback[i].getID());
                   }
                   tmpS.append(bugList);

                   OLogger.debug(tmpS);

                   // Report mode prints the list but still runs the backups and rollbacks below.
                   if(OPatchEnv.isReport())
                   {
                        buff = new StringBuffer("\n[Report] The following patches ");
                        buff.append("will be rolled back: ");
                        buff.append(bugList.toString());
                        OLogger.println(buff.toString());
                   }

                   PatchObject[] r_patchObjectList = new PatchObject[len];

                   /*
                    * For patch apply cases, the rollback of a bug is considered one session
                    * and will be saved/backed up
                    */

                   /*
                    * First, roll back stage
                    */

                   if(systemWrite)   // back up patch objects and directories...
                   {
                        // The flag in OPatchEnv is set while the rollback patches are backed up.
                        // It is cleared on a backup failure and again after all backups.
                        OPatchEnv.setAutoRollbackBackup(true);   //to set the flag
                   }

                   for(int i=0; i<len ;i++)
                   {
                        String r_patchID = oneOffsRollback[i].getID();

                        // Each patch to roll back is reloaded from the home, and its readme and
                        // script actions point at the copy saved in its backup directory.
                        PatchObject r_patchObject = PatchObjectUtil.loadPatch(oracleHomePath, r_patchID);
                        r_patchObject.setOneOffEntryObj(oneOffsRollback[i]);

                        String prevAppliedPatchLocation =
                        OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, r_patchObject.getCookedPatchID());

                        String preReadMeLoc = PatchObject.getPreReadMeFilePath(prevAppliedPatchLocation);
                        String postReadMeLoc = PatchObject.getPostReadMeFilePath(prevAppliedPatchLocation);

                        String initReadMeLoc = PatchObject.getInitReadMeFilePath(prevAppliedPatchLocation);
                        String preScriptLoc = PatchObject.getPreScriptFilePath(prevAppliedPatchLocation);
                        String postScriptLoc = PatchObject.getPostScriptFilePath(prevAppliedPatchLocation);
                        String initScriptLoc = PatchObject.getInitScriptFilePath(prevAppliedPatchLocation);

                        r_patchObject.setPreReadMeAction(new PreReadMeAction(preReadMeLoc));
                        r_patchObject.setPostReadMeAction(new PostReadMeAction(postReadMeLoc));
                        r_patchObject.setInitReadMeAction(new InitReadMeAction(initReadMeLoc));

                        r_patchObject.setPreScriptAction(new PreScriptAction(preScriptLoc));
                        r_patchObject.setPostScriptAction(new PostScriptAction(postScriptLoc));
                        r_patchObject.setInitScriptAction(new InitScriptAction(initScriptLoc));

                        // In the utility path, the checks, prompts, system-command check and
                        // restore-file creation for these rollbacks are switched off.
                        if(calledFromUtil)
                        {
                            r_patchObject.disableFuserCheck();
                            r_patchObject.disablePromptForShutdown();
                            r_patchObject.disablePromptForStartup();
                            r_patchObject.disableRestoreFileCreation();
                            r_patchObject.disableSystemCommandCheck();
                        }

                        r_patchObjectList[i] = r_patchObject;    // save it for later use

                        if(systemWrite)    // back up before any modification
                        {
                              boolean calledFromApply = true;

                              try
                              {
                                   // Every rollback patch is backed up before any of them is
                                   // rolled back. A failure sets error code 71, clears the flag
                                   // and aborts as a restore failure.
                                   RollbackSession.backupPatchActionsAndCreateRestoreFile(oracleHomePath, r_patchObject,
                                                                                          calledFromApply, patchObject);
                              }
                              catch (Throwable t)
                              {
                                  OPatchStateManagerFactory.getInstance().setErrorCode(71);
                                  BackupFailureException b1 = new BackupFailureException("Backup for restore failed. No Actions", t.getCause());
                                  b1.setStackTrace(t.getStackTrace());
                                  b1.setRestoreFailure();
                                  OPatchEnv.setAutoRollbackBackup(false);   //to unset the flag
                                  throw b1;
                              }
                        }
                   }

                   // Archive actions of the rollback patches are grouped with the shared filtered
                   // set before their list files and rollbacks.
                   for(int i=0; i<r_patchObjectList.length; i++)
                   {
                       OPatchSessionHelper.clubArchiveActions(r_patchObjectList[i], COMPOSITE_FILTEREDPATCHACTIONS);
                   }

                   if(systemWrite)
                   {
                         if(!calledFromUtil)
                         {
                              OPatchSession.setTriggeredPatchObjects(r_patchObjectList);
                         }
                         else
                         {
                              // In the utility path the triggered patches go to MergedPatchObject
                              // as a list; in the normal path they are registered with
                              // OPatchSession.
                              MergedPatchObject.setTriggeredPatchObjects(Arrays.asList(r_patchObjectList));
                         }



                                 OLogger.debug(new StringBuffer("Shutting down database after backup up for restore"));
                                 SQLUtilities.shutdownAllDB(oracleHomePath);
                         OPatchEnv.setAutoRollbackBackup(false);   //to unset the flag
                         // The list is sorted on overlay before the list files are built and
                         // before the rollbacks run, so both follow the sorted order.
                         r_patchObjectList = OPatchSessionHelper.sortOnOverlay(r_patchObjectList, false);  // false implies that this is NOT rollback..

                         try
                         {
                              buff = new StringBuffer("  Creating autoFp, autoFr, and autoDr.");
                              OLogger.debug(buff);
                              generateAutoRacFile(oracleHomePath, patchObject, r_patchObjectList);

                              /*
                              * Create MP-final here with all patch Actions from
                              * this patch and all auto rollback patches.
                              */
                              buff = new StringBuffer("  Creating Mp-final.");
                              OLogger.debug(buff);

                              // allPatches holds this patch first, then the rolled-back patches in
                              // sorted order. MP-final is written only for all-node runs, while
                              // the auto lists above are always generated here.
                              int size = 1 + r_patchObjectList.length;
                              PatchObject[] allPatches = new PatchObject[size];

                              allPatches[0] = patchObject;

                              for(int r=0;r<r_patchObjectList.length; ++r)
                              {
                                    allPatches[r+1] = r_patchObjectList[r];
                              }

                              if (allNode)
                              {
                                     OPatchSessionHelper.createMPFinal(oracleHomePath, cookedPatchID, allPatches);
                              }
                         }
                         catch(IOException e)
                         {
                              // An IOException from the list generation becomes a
                              // RuntimeException. At this point the home is not yet marked
                              // modified.
                              buff = new StringBuffer("Failed to create auto-rollback file/dir/make list: ");
                              buff.append(e.getMessage());
                              OLogger.debug(buff);
                              RuntimeException ex = new RuntimeException(buff.toString(), e);
                              ex.setStackTrace(e.getStackTrace());
                              throw ex;
                         }

                         // auto-roll back each patch; their file reference count
                         // (OUSession.getFileRefCount) reads the home's conflict map
                         OracleHomeConflictMap.getInstance(rwServices.getInstalledPatches(), oracleHomePath);
                         for(int i=0; i<len; ++i)
                         {
                              PatchObject r_patchObject = r_patchObjectList[i];
                              String r_patchID = r_patchObject.getPatchID();

                              // Each rollback gets its own RollbackSession, using the shared
                              // inventory services and this patch as the patch that triggered it.
                              RollbackSession r_session = new RollbackSession(r_patchID, false);

                              tmpS = new StringBuffer("RollingBack Patch ID: ");
                              tmpS.append(r_patchObject.getPatchID());
                              OLogger.debug(tmpS);


                              if (r_patchObject.getPatchInventory().isMiniPatchSet())
                              {
                                  OLogger.info("OUI-67615", new Object[] {sessionName,
                                                                          r_patchObject.getPatchID(),
                                                                         oracleHomePath});
                             }
                             else
                             {
                                OLogger.onlyLogInfo("OUI-67087", new Object[] {sessionName,
                                                                               r_patchObject.getPatchID(),
                                                                                oracleHomePath});

                                OLogger.println(OLogger.getString("OUI-67914", new Object[] {r_patchObject.getPatchID(),
                                                                                                   oracleHomePath}));
                            }

                            boolean calledFromApply = true;

                            OLogger.justlog(OLogger.INFO, "Starting auto rollback of patch " + r_patchID);

                            /* The JAVA action Tree for PO's need to be generated differently
                                   Case: Mini patch applied, then a one-off action on the same file, then roll back the one-off
                                             Now, during roll back of one-off, the COPY actions corresponding to that one-off
                                                    will be rolled back first, which will delete the filtered jar files for the mini patch.
                                                    Now, when it reaches the mini patch in the RB session, trying to unzip the class files
                                                     from jar in the Disk will throw an exception.

                                   To avoid this, we generate the JarActionTree again thereby ensuring the latest copies
                                          of the JAR file is generated before auto roll back
                            */
                            OPatchSessionHelper.constructJarActionTree(r_patchObject, oracleHomePath, COMPOSITE_FILTEREDPATCHACTIONS);
                            r_session.autoRollback(oracleHomePath, rwServices, r_patchObject, localNode,
                                                         calledFromApply, patchObject);

                            OLogger.justlog(OLogger.INFO, "Finished auto rollback of patch " + r_patchID);                                                                                               
                            // The slot is filled only after the rollback succeeds, so on failure
                            // the later slots stay null.
                            rolledBackPatcheObjects[i] = r_patchObject;
                       }

                       // now that all the auto-rollback actions are done; process the delayed actions...
                       RollbackSession.autoRollbackDelayedActions(true, r_patchObjectList, oracleHomePath);
                       arp = r_patchObjectList;
                   }
                   else
                   {
                          // Without system writes no files are rolled back; outside report mode
                          // the patches are only removed from the inventory session.
                          rolledBackPatcheObjects = r_patchObjectList;

                          if(!OPatchEnv.isReport())
                          {
                               for(int patchLength=0;patchLength<r_patchObjectList.length; ++patchLength)
                               {
                                   OLogger.info("OUI-67120", new Object[] {sessionName, r_patchObjectList[patchLength].getPatchID()});
                                   rwServices.remove(r_patchObjectList[patchLength]);
                               }
                          }
                  }

                 /*
                 * Construct the JarList tree in memory again.
                 */
                  OPatchSessionHelper.constructJarActionTree(patchObject, oracleHomePath, COMPOSITE_FILTEREDPATCHACTIONS);
                  /*
                   * Now report the actual patches rolled back
                  */
                   OPatchUtilHelper.setAutoRollbackOneOffs(rolledBackPatcheObjects, oracleHomePath);
         }
         else  // generate RAC files now since needRollback == false
         {
                  // Without auto-rollback the databases are shut down here, and the list files and
                  // MP-final for this patch alone are written only for all-node runs.
                  OLogger.debug(new StringBuffer("Shutting down database after backup up for restore"));
                                 SQLUtilities.shutdownAllDB(oracleHomePath);
                  PatchObject[] allPatches = new PatchObject[1];
                  allPatches[0] = patchObject;

                  try
                  {
                        buff = new StringBuffer("ApplySession creates FP and DP file list for non-autorb case.");
                        OLogger.debug(buff);
                        if (allNode)
                        {
                                generateRacFiles(oracleHomePath, patchObject);
                        }
                        buff = new StringBuffer("ApplySession::createMPFinal() for non-autorb case, use this patch Make Actions to create the file, cooked patchID = ");
                        buff.append(cookedPatchID);
                        OLogger.debug(buff);

                        if (allNode)
                        {
                              OPatchSessionHelper.createMPFinal(oracleHomePath, cookedPatchID, allPatches);
                        }
                  }
                  catch(IOException e)
                  {
                        throw e;
                  }
        }

        /*
         * Done with level 1 and level 2
         */
        if(needRollback && systemWrite)
        {
             // The message is shown only when patches were actually rolled back with system writes
             // enabled.
             OLogger.info("OUI-67166", new Object[] {patchID});
        }

        /*
         * Now, perform one level 3 action, save every file about this mainline runs which will get modified
         */
        OPatchStateManagerFactory.getInstance().setCurrentState("Back up for rollback");
        OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Backing up patch " + patchObject.getPatchID() + " for rollback");
        // The backup for rollback saves the files the apply will change, and it is skipped for
        // model code 2. A failure becomes a BackupFailureException marked as a rollback failure,
        // which the catch below turns into an Error.
        if(systemWrite && (patchingModel != 2))
        {
             try
             {
                  buff = new StringBuffer("ApplySession: back up files for system roll-back");
                  OLogger.log(OLogger.FINE, buff.toString());

                  buff = new StringBuffer("ApplySession: calling PatchObject::backupForRollback()");
                  OLogger.debug(buff);
                  patchObject.backupForRollback(oracleHomePath, sessionName);
             }
             catch(RuntimeException e)
             {
                  buff = new StringBuffer("   PatchObject::backupForRollback() throws RuntimeException");
                  OLogger.debug(buff);
                  BackupFailureException b1 = new BackupFailureException(e.getMessage(), e.getCause());
                  b1.setStackTrace(e.getStackTrace());
                  b1.setRollbackFailure();
                  throw b1;
             }
         }
         OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Finished backing up patch " + patchObject.getPatchID() + " for rollback");

                 OLogger.debug(new StringBuffer("Shutting down database after backup up for rollback"));
                 // Databases are shut down once more after the rollback backup, on every run.
                 SQLUtilities.shutdownAllDB(oracleHomePath);

         /*
          * Now everything is in place.  Mark it for now.
          */
         if(systemWrite)
         {
             // From here on the catches below report failures as Error instead of
             // RuntimeException.
             OPatchSession.setOracleHomeHasBeenModified(this);
         }

         String pid = patchObject.getPatchID();
         patchObject.getPreReadMeAction().process();

         /*
          * Invoke pre_script unless it is switched off
          */

         if (!OPatchEnv.isNoPreScript())
         {
             OPatchStateManagerFactory.getInstance().setCurrentState("Pre-script processing");

             PreScriptAction preScript = patchObject.getPreScriptAction();
             String preArg = OPatchSessionHelper.getPreScriptActionArgument(pid);
             // A non-zero pre-script result is warned about. The patch's exit-on-pre-script-error
             // flag is checked first and stops the run with error code 101; otherwise Rules
             // decides whether to continue.
             int preReturnVal = preScript.process(preArg, "apply", pid);
             if(preReturnVal != 0)
             {
                  String preMsg = OLogger.getString("OUI-67133", new Object[] {"PRE", Integer.toString(preReturnVal)});
                  OLogger.warn("OUI-67133", new Object[] {"PRE", Integer.toString(preReturnVal)});

                  if(patchObject.isExitIfPreScriptError())
                  {
                       // this checking should be in front of the other rules test.
                       OPatchStateManagerFactory.getInstance().setErrorCode(101);
                       String exitIfPreErrMsg = OLogger.getString("OUI-67717", new Object [] {patchObject.getPatchID()});
                       RuntimeException exitIfPreErrRe = new RuntimeException(exitIfPreErrMsg);
                       throw exitIfPreErrRe;
                  }

                  if(!Rules.shouldContinueInCaseOfPrePostError(""))
                  {
                      RuntimeException preRe = new RuntimeException(preMsg);
                      throw preRe;
                  }
             }
         }

         OPatchStateManagerFactory.getInstance().setCurrentState("Patch Oracle Home for apply");

         /*
          * Now do level 4: call up apply stage
          */
         rwServices = apply(oracleHomePath, patchObject, rwServices);

         // Verification is not run at this point; verify is called only from the
         // wasThisPatchApplied overload that takes a patch location.
         OLogger.printlnOnLog("ApplySession: Skip patch verification.\n");

          try {
                    // A post-readme failure is printed but never stops the apply.
                    PostReadMeAction postRead = patchObject.getPostReadMeAction();
                    postRead.process();
                  }
                    catch (Throwable t) {
                            buff = new StringBuffer("ApplySession::processLocal(): PostReadMeAction failed: ");
                            msg = t.getMessage();
                            if(msg != null) {
                                    buff.append(msg);
                            }
                            else {
                                    buff.append("no detail available");
                            }
                    OLogger.println(buff.toString());
         }          

         /*
          * Invoke post_script unless it is switched off
          */
         if (!OPatchEnv.isNoPostScript())
         {
              OPatchStateManagerFactory.getInstance().setCurrentState("Post-script processing");
              PostScriptAction postScript = patchObject.getPostScriptAction();
              String postArg = OPatchSessionHelper.getPostScriptActionArgument(pid);
              // A non-zero post-script result is warned about and stops the run with error code
              // 201, unless Rules allows continuing after pre or post errors.
              int postReturnVal = postScript.process(postArg, "apply", pid);
              if(postReturnVal != 0)
              {
                  String postMsg = OLogger.getString("OUI-67133", new Object[] {"POST", Integer.toString(postReturnVal)});
                  OLogger.warn("OUI-67133", new Object[] {"POST", Integer.toString(postReturnVal)});

                  if(!Rules.shouldContinueInCaseOfPrePostError(""))
                  {
                          OPatchStateManagerFactory.getInstance().setErrorCode(201);
                          RuntimeException postRe = new RuntimeException(postMsg);
                          throw postRe;
                  }
              }
            }

            try
            {
                 // Delayed-action failures, including a refused prompt, are wrapped as
                 // RuntimeException. Because the home is already modified, they then become Error
                 // in the catch-all.
                 applyDelayedActions(patchObject, oracleHomePath);
            }
            catch (Exception e)
            {
                  RuntimeException rt = new RuntimeException( e);
                  rt.setStackTrace( e.getStackTrace());
                  throw rt;
            }
        }
        catch (ExitOPatchException e)
        {
              // Only a failed system modification is checked against the modified flag; any other
              // ExitOPatchException is rethrown as it is.
              if (e.isSysmodFailed())
                 {
                     if (!OPatchSession.isOracleHomeHasBeenModified())
                 {
                         buff = new StringBuffer("Oracle Home is not modified. ");
                         buff.append(e.getMessage());
                         OLogger.debug(buff);
                 ExitOPatchException re = new ExitOPatchException(buff.toString());
                       re.initCause(e);
                       re.setStackTrace(e.getStackTrace());
                       throw re;
                 }
                 else
                 {
                       String tmpS = OLogger.getString("OUI-67218", new Object[] {"ApplySession", e.getMessage()});
                       Error er= new Error(tmpS, e);
                   er.setStackTrace(e.getStackTrace());
                   throw er;
               }
             }

             throw e;
        }
        catch (BackupFailureException e)
        {
              // Restore-backup failures happen before the home is marked modified and become
              // RuntimeException. Rollback-backup failures become Error.
              if (e.isRestoreFailure())
                 {
                   buff = new StringBuffer("ApplySession failed to prepare the system. ");
                   buff.append(e.getMessage());

                   OLogger.debug(buff);
                   RuntimeException re = new RuntimeException(buff.toString(), e);
                   re.setStackTrace(e.getStackTrace());
                   throw re;
              }
              else
              {
                     String tmpS = OLogger.getString("OUI-67218", new Object[] {"ApplySession", e.getMessage()});
                     Error er= new Error(tmpS, e);
                 er.setStackTrace(e.getStackTrace());
                 throw er;
             }
          }

        catch (Throwable t)
        {
                 // The same split as above: failures that happen before the home is marked
                 // modified become RuntimeException, and later ones become Error.
                 if(!OPatchSession.isOracleHomeHasBeenModified())
                 {
                      buff = new StringBuffer("ApplySession failed but Oracle Home has not been modified.");
                      OLogger.debug(buff);
                      RuntimeException re = new RuntimeException(buff.toString() + t.getMessage(), t);
                      re.setStackTrace(t.getStackTrace());
                      throw re;
                 }
                 else
                 {
                      String tmpS = OLogger.getString("OUI-67218", new Object[] {"ApplySession", t.getMessage()});
                      Error er= new Error(tmpS, t);
                      er.setStackTrace(t.getStackTrace());
                      throw er;
                 }
        }


  //run custom SQL file
      OPatchStateManagerFactory.getInstance().setCurrentState("Run custom SQL file");
      // The SQL steps run only in the normal path. The rollback SQL of each auto-rolled-back patch
      // comes from its saved backup and runs before the apply SQL. A RuntimeException from any of
      // them is logged and warned about, and the apply goes on.
      if (!calledFromUtil) {
              /* Running Auto rb SQL before Apply SQL */

              for(int i = 0; i < arp.length && OPatchEnv.isRunSql(); i++)
              {
                      String originalPatchLoc = OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, arp[i].getCookedPatchID());
                      PatchmdXml rollbackSql = new PatchmdXml(oracleHomePath, originalPatchLoc, false, arp[i].getAllIncludedCopyActions(), arp[i].getPatchID());
                    String rollbackSqlPath = rollbackSql.getSqlPath();
                    if (rollbackSqlPath != null && !rollbackSqlPath.equals(""))
          {
              try
              {
                                              OLogger.println(OLogger.getString("OUI-67272", new Object[] {"auto-rollback", rollbackSqlPath, arp[i].getPatchID()}));
                                              OPatchSessionHelper.runSqlScript(rollbackSqlPath, arp[i].getPatchInventory().isSqlMigrate());
                                      }
              catch(RuntimeException e)
              {
                                      OLogger.printStackTrace(e);
                  OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
                                      OLogger.warn(OLogger.getString("OUI-67273", new Object[] {"auto-rollback", rollbackSqlPath, arp[i].getPatchID()}));
              }
           }
    }


              // The apply SQL is read from the patch location with true as the third argument; the
              // rollback SQL above uses false.
              PatchmdXml applySql = new PatchmdXml(oracleHomePath, patchLocation, true, patchObject.getAllIncludedCopyActions(), patchObject.getPatchID());
        String applySqlPath = applySql.getSqlPath();
        if (applySqlPath != null && !applySqlPath.equals("") && OPatchEnv.isRunSql())
        {
          try
          {
                          OLogger.println(OLogger.getString("OUI-67272", new Object[] {"apply", applySqlPath, patchObject.getPatchID()}));
                          OPatchSessionHelper.runSqlScript(applySqlPath, patchObject.getPatchInventory().isSqlMigrate());
          }
          catch(RuntimeException e)
          {
                          OLogger.printStackTrace(e);
              OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
                          OLogger.warn(OLogger.getString("OUI-67273", new Object[] {"apply", applySqlPath, patchObject.getPatchID()}));
          }
       }

            // Now run some custom scripts
           try{
              // Custom script failures are logged and warned about, naming the configured SQL
              // script path.
              OPatchSession.runCustomScript();
             }
           catch (RuntimeException e)
          {
                  OLogger.printStackTrace(e);
                  OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
                  OLogger.warn("OUI-67266", new Object[]{OPatchEnv.getSqlScriptFilePath()});
      }

    }



     if (!calledFromUtil) {

               if (OPatchEnv.isRunSql())
               {
                  // When SQL running is enabled, the SIDs of rolled-back patches with SQL actions
                  // are removed from their own property files.
                  for(int i = 0; i < arp.length; i++)
                  {
                       if (arp[i].isSqlRelatedActions())
                       {
                           OPatchSessionHelper.removeSidFromSqlPropertyFile(oracleHomePath, arp[i].getCookedPatchID());
                       }
                  }
               }

               Properties prop = new Properties();

       // The SID value keeps SIDs whose node is the local node or empty, separated by commas. SIDs
       // [A, B, C] on nodes [n1, n2, ""] with local node n1 give "A,C". [A, B] on [n1, n2] give
       // "A,", and the trailing comma is trimmed to "A". dbNodes needs at least as many entries as
       // the SID array.
       if (OPatchEnv.isRunSql() && patchObject.isSqlRelatedActions())
       {
                prop.setProperty("RUNSQL", "true");
                String[] sidArray = OPatchEnv.getDBSIDs();
                String[] dbNodes = OPatchEnv.getDBNodes();
                String lNode = OPatchEnv.getLocalNode();
                StringBuffer sidValue = new StringBuffer();

            for(int sidCount = 0; sidCount < sidArray.length; sidCount++)
            {
                        if (dbNodes[sidCount].equals(lNode) || dbNodes[sidCount].equals(""))
                        {
                             sidValue.append(sidArray[sidCount]);

                             if(sidCount != sidArray.length - 1)
                             {
                                  sidValue.append(",");
                }

            }
         }

         if(sidValue.toString().endsWith(","))
         {
                        String temp = sidValue.toString().substring(0, sidValue.toString().length() - 1);
                sidValue = new StringBuffer(temp);
         }
                prop.setProperty("SID", sidValue.toString());
             }
             else
       {
                // Without SQL running, or for a patch without SQL actions, RUNSQL is recorded as
                // "unknown" with no SID entry.
                prop.setProperty("RUNSQL", "unknown");
             }

              OPatchSessionHelper.setSqlPropertyToFile(prop, oracleHomePath, patchObject.getCookedPatchID());

              // In the online property file, SIDs of rolled-back patches are removed first; this
              // patch is then recorded for the local node when it is an online patch.
              Properties onlineProp = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath);
              OPatchSessionHelper.removeOnlineRollbackSids(onlineProp,
                               arp,
                               OPatchEnv.getLocalNode(),
                               oracleHomePath
                               );

             if(patchObject.isOnlinePatch()) {
                 OPatchSessionHelper.setOnlinePropertyToFile(oracleHomePath,
                                                             OPatchEnv.getLocalNode(),
                                                             patchObject.getPatchID());
             }

        }

           boolean shouldPromptForStartup = patchObject.shouldPromptForStartup();

          // startup logics
          if(shouldPromptForStartup)
          {
                buff = new StringBuffer("ApplySession: processes startup logics.");
                OLogger.debug(buff);
                // Startup uses the same Rac type, order, local and remote nodes and shutdown flag
                // as the shutdown logic.
                RacProcessor.startupLogicsForProcessLocal(racType, order, localNode, remoteNodes, isShutdown);
            }
            else
            {
                  buff = new StringBuffer("ApplySession: skips startup logics ");
                buff.append("per PatchObject's request.");
                OLogger.debug(buff);
            }

            // The returned services are the ones loaded here, or the initial field value when the
            // inventory was not read.
            OPatchSessionHelper.LocalInfo localInfo = new OPatchSessionHelper.LocalInfo(rwServices,
                                                            patchObject,
                                                            needRollback,
                                                            racType,
                                                            selects);

        return localInfo;

    }


    /**
     * Propagate the apply patch information to the remote
     * Oracle Home
     */
    protected void processRemote(String oracleHomePath,
                                   Rac.RacType racType,
                                   IIPMReadServices readServices,
                                   PatchObject patchObject,
                                   boolean autoRollBack,
                                   PatchObject[] autoRolledBackPatchObjects,
                                   RacProcessor.MinDowntimeNodeSelection selects) throws RuntimeException,
                                                                                         Error
    {
          // Propagates the local apply to remote nodes using the final file, directory, rollback,
          // make and relink lists in the patch's rac storage directory. It needs loaded inventory
          // services, a patch, and an auto-rollback array without null elements. It does nothing
          // when the Rac type neither propagates nor runs remotely. FR and DR are used only when
          // auto-rollback happened.
          StringBuffer buff = new StringBuffer("ApplySession::processRemote()");
          OLogger.debug(buff);

          Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
          OPatchSessionHelper.loadRACRelatedLibFile();

          // The inventory must already be loaded; this method never loads it.
          if(!readServices.isInventoryLoaded())
          {
                buff.append(" needs a non-null Inventory");
                OLogger.debug(buff);
                throw new RuntimeException(buff.toString());
          }

          if(patchObject == null)
          {
               buff.append(" needs a non-null patchObject");
               OLogger.debug(buff);
               throw new RuntimeException(buff.toString());
          }

          // cookedPatchID is to be used later...
          String cookedPatchID = patchObject.getCookedPatchID();

          try
         {
              // A null element in the auto-rollback array becomes a RuntimeException before any
              // remote work begins.
              OPatchSessionHelper.checkArrayForNull("PatchObject", autoRolledBackPatchObjects);
         }
         catch(NullPointerException e)
         {
              RuntimeException re = new RuntimeException(e.getMessage(), e);
              re.setStackTrace(e.getStackTrace());
              throw re;
         }

          if(rac.shouldPropagate(racType) || rac.shouldRemoteRun(racType))
          {
               // updates all remote nodes if RAC system
               buff = new StringBuffer("ApplySession::processRemote() will apply the patch on the following nodes: ");
               String localNode = racType.getLocalNode();
               String[] remoteNodes = racType.getRemoteNodes();

               if(remoteNodes != null)
               {
                     int i=0;
                     for(;i<remoteNodes.length; ++i)
                     {
                           String node = remoteNodes[i];
                           buff.append(" (node ");
                           buff.append(node);
                           buff.append(")");
                     }
               }

               buff.append(".  RAC mode is: ");
               buff.append(racType.getDetail());

               // The options come from OPatchEnv and the patch, so the order computed here matches
               // the one used locally for the same settings.
               boolean local = OPatchEnv.isLocal();
               boolean minDT = OPatchEnv.isMinDowntime();
               boolean allNode = OPatchEnv.isAllNode();
               boolean rolling = patchObject.isRolling();
               boolean shutdown = patchObject.isShutdown();
               boolean silent = OPatchEnv.isSilent();

               // write log mesg
               Rules.RacPatchOrder order = Rules.getRacPatchOrder(racType, local, rolling, minDT, allNode, silent);
               buff.append(".  Applying order is: ");
               buff.append(order.toString());
               OLogger.debug(buff);

                try
               {
                        String FP = null;
                        String DP = null;

                        String FR = null;
                        String DR = null;

                        String MP = null;
                        String RC = null;

                        String patchStorageRac = "";

                        try
                        {
                            // get files that need to be copied or removed
                            patchStorageRac = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, cookedPatchID);

                            boolean createRacFile = OPatchEnv.isCreateRacFile();
                            Path f = WrapperFactory.getNioServiceWrapper().getPath(patchStorageRac);
                            // With RAC file creation off and no rac directory, a report run
                            // returns here. A normal run prints the message and continues to
                            // checkPsRac.
                            if(!createRacFile && (!Files.exists(f)))
                            {
                                  buff = new StringBuffer("ApplySession::processRemote() was not able to locate the ");
                                    buff.append("directory containing listed files/dirs to be propgated/removed on remote nodes.  ");
                                  buff.append("Moreover, since users request that no RAC listed files be generated, ");
                                  buff.append("OPatch cannot go on patching remote nodes.  ");

                                  if(OPatchEnv.isReport())
                                  {
                                        buff.append("Report stops here.");
                                      OLogger.println(buff.toString());
                                    return;  // report only
                                }

                                  OLogger.println(buff.toString());
                            }

                        // check if the expected RAC files exist  (they may not exist)
                        RacFileCreator.checkPsRac(patchStorageRac);

                        // get files that should be propagated
                        FP = RacFileCreator.getFPFinalName(patchStorageRac);
                        // The lists are looked up by name in the rac directory; this method
                        // creates none of them.
                        DP = RacFileCreator.getDPFinalName(patchStorageRac);
                        RC = RacFileCreator.getRCFinalName(patchStorageRac);

                        // FR and DR stay null without auto-rollback and are reported and passed on
                        // as null.
                        if(autoRollBack)
                        {
                             FR = RacFileCreator.getFRFinalName(patchStorageRac);
                             DR = RacFileCreator.getDRFinalName(patchStorageRac);
                        }

                        MP = RacFileCreator.getMPFinalName(patchStorageRac);
                    }
                    catch(IOException e)
                    {
                            RuntimeException re = new RuntimeException(e.getMessage(), e);
                            re.setStackTrace(e.getStackTrace());
                            throw re;
                    }

                    // Only non-null list names are reported, each quoted on its own line.
                    StringBuffer report = new StringBuffer("OPatch will use the following files to patch remote nodes:\n");
                    if(FP != null)
                    {
                          report.append("   ");
                        report.append('"');
                        report.append(FP);
                        report.append('"');
                        report.append("\n");
                    }
                    if(DP != null)
                    {
                          report.append("   ");
                        report.append('"');
                        report.append(DP);
                        report.append('"');
                        report.append("\n");
                    }
                    if(RC != null)
                    {
                          report.append("   ");
                        report.append('"');
                        report.append(RC);
                        report.append('"');
                        report.append("\n");
                    }
                    if(FR != null)
                    {
                          report.append("   ");
                        report.append('"');
                        report.append(FR);
                        report.append('"');
                        report.append("\n");
                    }
                    if(DR != null)
                    {
                          report.append("   ");
                        report.append('"');
                        report.append(DR);
                        report.append('"');
                        report.append("\n");
                    }
                    if(MP != null)
                    {
                          report.append("   ");
                        report.append('"');
                        report.append(MP);
                        report.append('"');
                        report.append("\n");
                    }
                    OLogger.verbose(this, report);

                    // Remote nodes get apply true and rollback false, with the auto-rolled-back
                    // patches and the shouldPropagate and shouldRemoteRun results passed along.
                    boolean apply = true;
                    boolean rollback = false;

                    PatchObject[] patchObjects = new PatchObject[1];
                    patchObjects[0] = patchObject;

                    if (rolling && OPatchEnv.isUserSuppliedNodes()) {
                            OLogger.printlnres("OUI-67657");
                    }

                      // now, propagate to the remote nodes
                    RacProcessor.patchRemoteNodes(oracleHomePath,
                                                  remoteNodes,
                                                  order,
                                                  FP,
                                                  DP,
                                                  FR,
                                                  DR,
                                                  MP,
                                                  RC,
                                                  shutdown,
                                                    sessionName,
                                                    selects,
                                                    apply,
                                                    rollback,
                                                      autoRollBack,
                                                      patchStorageRac,
                                                      patchObject.getShutdownMsg(),
                                                      patchObjects,
                                                      autoRolledBackPatchObjects,
                                                      localNode,
                                                      rac.shouldPropagate(racType),
                                                      rac.shouldRemoteRun(racType));

                }
                catch (RuntimeException e)
                {
                        throw e;
              }
              catch (Error e)
              {
                  throw e;
              }
          }
          else
          {
               // Without propagation or a remote run, no remote node is touched.
               buff = new StringBuffer(" not a RAC system, no-op for ApplySession::processRemote()");
               OLogger.debug(buff);
          }
    }

    public static PatchObject componentPrereqCheck(IIPMReadServices readServices, PatchObject patchObject) throws RuntimeException, IOException, UnsupportedOperationException
    {
        // Checks that the patch fits the home's platform and components. A platform mismatch
        // throws UnsupportedOperationException unless Rules says to ignore errors. A component
        // analyzed as neither to process nor as not needing processing counts as failed. Failed
        // required components are listed and throw at the end, again unless ignored. Failed
        // optional non-conditional ones are listed and excluded, with their actions marked failed.
        // Conditional ones are only excluded. The same patch object, changed in place, is
        // returned.
        StringBuffer buff = new StringBuffer("ApplyProcess::componentPrereqCheck()");
        OLogger.debug(buff);
        String oracleHomePath = readServices.getOracleHomePath();
        String msg = "";
         try
        {
            boolean patchCompatible = PatchObjectUtil.patchApplicableOnPlatform(oracleHomePath, readServices, patchObject);
            if (!patchCompatible)
            {
                if(!Rules.shouldIgnoreErrorToContinue())
                {
                    msg = OLogger.error("OUI-67020", new Object[] {patchObject.getPatchID(), readServices.getOracleHomePath()});
                    throw new UnsupportedOperationException(msg);
                }
                else
                {
                     OLogger.warn("OUI-67020", new Object[] {patchObject.getPatchID(), readServices.getOracleHomePath()});
                }
            }

            /*
             * Second, determine if there is any requisite component.
             * Now, we iterate thru all
             * components to see if those components exists in ORACLE_HOME.
             * Missing optional components are marked as "excluded".
             */
            buff = new StringBuffer("ApplySession searches for required compoments.");
            OLogger.debug(buff);

            boolean failedRequiredComponent = false;
            boolean failedOptionalComponent = false;
            boolean failedReqCompFirst = true;
            boolean failedOpCompFirst = true;

            StringBuilder failedReqPCs = new StringBuilder();
            StringBuilder failedOptPCs = new StringBuilder();

            // Analysis runs over the whole patch once; the loop then looks up each component's
            // result in the map.
            Map<PatchComponent, PatchComponentCheckResult> analyzedPC = readServices.analyzePatchComponents(patchObject, OPatchEnv.isNRollback());

            for(PatchComponent pc : patchObject.getPatchComponents())
            {
                PatchComponentCheckResult pcCheckResult = analyzedPC.get(pc);
                if(!pcCheckResult.getResult().isProcessComponent() && !pcCheckResult.getResult().isProcessingNotRequired())
                {
                    if(pc.isRequired())
                    {
                        failedRequiredComponent = true;

                        if(failedReqCompFirst)
                        {
                            // Failed components c1 1.0 and then c2 2.0 give "[ c1, 1.0 ] , [ c2,
                            // 2.0 ] ".
                            failedReqPCs.append("[ ").append(pc.getID()).append(", ").append(pc.getVersion()).append(" ] ");
                            failedReqCompFirst = false;
                        }
                        else
                        {
                            failedReqPCs.append(", [ ").append(pc.getID()).append(", ").append(pc.getVersion()).append(" ] ");
                        }
                    }
                    else
                    {
                        if(!pc.isConditional())
                        {
                            failedOptionalComponent = true;

                            if(failedOpCompFirst)
                            {
                                failedOptPCs.append("[ ").append(pc.getID()).append(", ").append(pc.getVersion()).append(" ] ");
                                failedOpCompFirst = false;
                            }
                            else
                            {
                                failedOptPCs.append(", [ ").append(pc.getID()).append(", ").append(pc.getVersion()).append(" ] ");
                            }

                            // Marking the component excluded and its actions as failed keeps those
                            // actions out of the apply that follows.
                            pc.setExcluded();

                            for(PatchAction pa : patchObject.getPatchActionsForComponent(pc))
                            {
                                pa.setApplyFailed();
                            }
                        }

                        // Conditional optional components are excluded quietly, without being
                        // listed or having their actions marked.
                        if(pc.isConditional())
                        {
                            pc.setExcluded();
                        }
                    }

                }
            }

            // now, check
            if(failedRequiredComponent)
            {
                if(!Rules.shouldIgnoreErrorToContinue())
                {
                    throw new RuntimeException(OLogger.getString("OUI-67092",
                                                                 new Object[] {sessionName,
                                                                              failedReqPCs.toString()}));
                }
                else
                {
                    OLogger.warn("OUI-67092", new Object[] {sessionName,
                                                            failedReqPCs.toString()});
                }
            }

            // Missing optional components are only reported; they never stop the check.
            if(failedOptionalComponent)
            {
                OLogger.info("OUI-67051", new Object[] {sessionName,
                                                        failedOptPCs.toString()});
            }
            return patchObject;
        }
        catch(RuntimeException e)
        {
            buff = new StringBuffer("ApplySession::componentPrereqCheck() failed: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            throw e;
        }
    }


    protected void process(String patchLocation, String oracleHomePath, PatchObject patchObject, HashSet filteredPatchActions) throws RuntimeException,
                                                                                                                                     Error
    {
            // Runs the main process with the given patch as the N-Apply patch, calledFromUtil set,
            // and the caller's set as the shared filtered actions. After it returns, it restores
            // null, false and a fresh empty set.
            StringBuffer buff = new StringBuffer("ApplySession::process()");
            buff.append(" with a given PatchObject");
            OLogger.debug(buff);

            try
            {
        // These must be set before the call, since process and processLocal read them to pick the
        // patch and the utility path.
        NAPPLY_PATCHOBJECT = patchObject;        // save it for later use
        calledFromUtil = true;                // => run -nApply prog
        COMPOSITE_FILTEREDPATCHACTIONS = filteredPatchActions;
        process(patchLocation, oracleHomePath);  // call up the stage
        NAPPLY_PATCHOBJECT = null;
        calledFromUtil = false;
        COMPOSITE_FILTEREDPATCHACTIONS = new HashSet();
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Error e)
            {
                throw e;
            }
    }

    protected void process(String patchLocation, String oracleHomePath, PatchObject patchObject) throws RuntimeException,
                                                                                                        Error
    {
            // Works like the overload above but leaves the shared filtered-action set unchanged.
            StringBuffer buff = new StringBuffer("ApplySession::process()");
            buff.append(" with a given PatchObject");
            OLogger.debug(buff);

            try
            {
        NAPPLY_PATCHOBJECT = patchObject;        // save it for later use
        calledFromUtil = true;                // => run -nApply prog
        process(patchLocation, oracleHomePath);  // call up the stage
        NAPPLY_PATCHOBJECT = null;
        calledFromUtil = false;
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Error e)
            {
                throw e;
            }
    }

    protected void process(String patchLocation, String oracleHomePath) throws RuntimeException,
                                                                               Error
    {
          // Applies the patch to the local home and then, when the Rac type propagates, to remote
          // nodes. The patch is the N-Apply patch if one is set, else the one from
          // loadPatchObject, else one loaded from patchLocation; only the N-Apply case turns off
          // the interim inventory file. An Error from the local phase sets doRestore so cleanup is
          // skipped. Cleanup is also skipped in the utility path or when cleanup is delayed.
          OLogger.debug("ApplySession::process()");
          OLogger.justlog(OLogger.INFO, "Starting apply session");

          PatchObject patchObject = null;
          boolean createInterimInventoryFile = true;
          boolean doRestore = false;

          Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
          IIPMReadServices readServices = IPM.INSTANCE.getReadServices();

          try
          {
              /*
               * As the first thing to do,  we read the patch info. from the location
               */
               if (NAPPLY_PATCHOBJECT == null)
               {
                    if (APPLY_PATCHOBJECT == null)
                    {
                        createInterimInventoryFile = true;
                        OLogger.debug("ApplySession::process(): loading patch object.");
                        patchObject = loadAndInitPatchObject(patchLocation);
                    }
                    else
                    {
                         OLogger.debug("ApplySession::process(): using PatchObject from Apply subclass.");
                         patchObject = APPLY_PATCHOBJECT;
                    }
                    // The translation patch listing is printed only for patches not supplied
                    // through N-Apply.
                    OPatchSessionHelper.printTranslationPatches(new PatchObject[] {patchObject});
               }
               else
               {
                    createInterimInventoryFile = false;
                    OLogger.debug("ApplySession::process(): using PatchObject from N-Apply.");
                    patchObject = NAPPLY_PATCHOBJECT;
              }

              OPatchStateManagerFactory.getInstance().printMandatoryStates(oracleHomePath, new PatchObject[] {patchObject});
                 OPatchStateManagerFactory.getInstance().setCurrentState("Oracle Home discovery");

              // An info message is shown when the patch has archive actions but no make actions,
              // unless linking is turned off.
              if (patchObject.hasArchiveButNoMakeActions() && !OPatchEnv.isNolink())
              {
                  OLogger.info("OUI-67158");
              }

              boolean local = OPatchEnv.isLocal();
              boolean minDowntime = OPatchEnv.isMinDowntime();
              boolean allNode = OPatchEnv.isAllNode();
              boolean silent = OPatchEnv.isSilent();

              // print out initial message
              if (patchObject.getPatchInventory().isMiniPatchSet())
              {
                  OLogger.justlog(OLogger.INFO, OLogger.getString("OUI-67613", new Object[] {sessionName, patchObject.getPatchID(), oracleHomePath}));
                  OLogger.println("Applying patch set update " + patchObject.getPatchID() +  " to " + oracleHomePath);
              }
              else
              {
                  OLogger.justlog(OLogger.INFO, OLogger.getString("OUI-67086", new Object[] {sessionName, patchObject.getPatchID(), oracleHomePath}));
             }
              if ( patchObject.getIsComposite() )
              {
            	  OLogger.println(OLogger.getString("OUI-67916", new Object[] {patchObject.getPatchID(), oracleHomePath}));
               }
              else
               {
            	  OLogger.println(OLogger.getString("OUI-67913", new Object[] {patchObject.getPatchID(), oracleHomePath}));
              }

              OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Starting to apply patch \"" + patchObject.getPatchID() + "\" to local system");
              OPatchSessionHelper.LocalInfo localInfo = processLocal(patchLocation, oracleHomePath, patchObject, local, minDowntime, allNode, silent, createInterimInventoryFile);
              OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Finished applying patch \"" + patchObject.getPatchID() + "\" to local system");
              // processLocal may return a different patch object, as in the utility path, and the
              // rest of this method uses the returned one.
              readServices = localInfo.getReadServices();
              patchObject  = localInfo.getPatchObject();
              Boolean needRollback  = localInfo.getNeedRollbac();
              Rac.RacType racType = localInfo.getRacType();
              // A non-empty prompt from the Rac type is shown as a warning before any remote work.
              if (!racType.getCrsDownPrompt().equals(""))
              {
                  OLogger.warn("OUI-68010",  new Object[]{"apply", "rollback", racType.getCrsDownPrompt()});
              }
              RacProcessor.MinDowntimeNodeSelection selects = localInfo.getSelection();


               try
               {
                   OPatchStateManagerFactory.getInstance().setCurrentState("RAC propagation");
                   boolean patchNoOp = patchObject.isNoOp();
                   // Propagation runs for a patch that is not a no-op, or for any composite patch,
                   // and only when the Rac type says to propagate.
                   if ((!patchNoOp || patchObject.getIsComposite()) && rac.shouldPropagate(racType))
                   {

                        String[] remoteNodes = racType.getRemoteNodes();
                        String nodesString = RacProcessor.getNodesString(remoteNodes);
                        boolean autoRollBack = needRollback;
                        PatchObject[] autoRolledBackPatchObjects = getAutoRolledBackPatchObjects();
                        OLogger.justlog(OLogger.INFO, "Starting to apply patch to remote nodes " + nodesString);
                        processRemote(oracleHomePath, racType, readServices, patchObject, autoRollBack, autoRolledBackPatchObjects, selects);
                        OLogger.justlog(OLogger.INFO, "Finished applying patch to remote node " + nodesString);
                        // After remote patching, the user is told which make commands to run on
                        // the remote nodes when Rules asks for that warning.
                        if(Rules.shouldWarnAboutRemoteRelink(oracleHomePath, patchObject))
                        {
                            String remoteMakeCommands = patchObject.getListOfMakeCmdsOnRemoteNodes(oracleHomePath);
                            OLogger.info("OUI-67151", new Object [] {nodesString, remoteMakeCommands});
                        }
                    }
                }
                catch(Throwable t)
                {
                    // A remote failure does not trigger a local restore. It is logged under
                    // OUI-67081 and rethrown as RuntimeException, so cleanup still runs.
                    String msg = t.getMessage();
                    StringBuffer buff = new StringBuffer("ApplySession::process(): processRemote() failed.");
                    buff.append("  Do not restore local system.  Ask users to apply patch ");
                    buff.append("on remote node(s) using -local.  Error is: \"");
                    if(msg != null)
                    {
                        buff.append(msg);
                    }
                    else
                    {
                        buff.append("no detail available");
                    }
                    buff.append("\"");
                    OLogger.debug(buff);
                    msg = OLogger.error("OUI-67081", new Object[] {msg});

                    RuntimeException e = new RuntimeException(msg, t);
                    e.setStackTrace(t.getStackTrace());
                    throw e;
                }
          }
          catch(RuntimeException e)
          {
              throw e;
          }
          catch(Error e)
          {
              // An Error means the home was changed, so restoring is chosen and the finally block
              // leaves the storage in place.
              doRestore = true;
              throw e;
          }
          finally
          {
                  // do clean up
                  if(!doRestore && (!calledFromUtil) && (!OPatchEnv.isDelayCleanUp()))
                  {
                           OPatchSessionHelper.cleanup(oracleHomePath);
             }
          }

          OLogger.debug("ApplySession::process() done");

            // print that R Lib was successfully applied


          if(NAPPLY_PATCHOBJECT == null)
          {
              // The R library success message is printed only for runs that were not started
              // through N-Apply.
              if (OPatchEnv.isRLibSuccess())
              {
                    OLogger.println(OLogger.getString("OUI-67917", new Object[] {patchObject.getPatchID()}));
              }
         }
    }

    public boolean helpPresent()
    {
        // Always true, so the help text for this session is always offered.
        return true;
    }

    public void displayHelp()
    {
        // Reads apply_help.txt relative to this class's package and logs it at INFO, one line at a
        // time. If the resource is missing, getResourceAsStream returns null and the reader fails;
        // that or any read error prints a message naming the file instead.
        StringBuffer helpM = new StringBuffer("\n");
        String thisLine = null;

        String helpFile = "";

        helpFile = "apply_help.txt";
        try
        {
            InputStream is = getClass().getResourceAsStream(helpFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            while ((thisLine = br.readLine()) != null)
            {
                helpM.append(thisLine);
                helpM.append("\n");
            }
            OLogger.log(OLogger.INFO, helpM.toString());
            br.close();
            is.close();
        }
        catch(Exception e)
        {
            String msg = OLogger.getString("OUI-67108", new Object[] {helpFile});
            OLogger.println(msg);
        }
    }
}
