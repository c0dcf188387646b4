/*
 * Builds and cleans the per-patch storage layout of a home, loads patches as PatchObject instances
 * with their readme and script actions attached, and keeps static session state for the apply,
 * rollback and util (napply, nrollback, cleanup) flows. Patch lists come from a base directory or
 * list file, from a single patch location, or from the home's stored filemaps by patch ID, and are
 * converted to OneOffEntry arrays. Static arrays record the one-offs to auto roll back and to
 * nrollback; cleanupPatchStorage reads them later to choose which storage directories to delete,
 * so their setters must run first in the session and destroyObject resets them. A newdirs.txt
 * record of directories created in the home is written by saveNewDirPS, then read by
 * loadNewdirsPS, used by checkAndRemoveNewDirs and rewritten by updateNewdirsTxtPS, in that order.
 */
package oracle.opatch.opatchutil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.InitReadMeAction;
import oracle.opatch.InitScriptAction;
import oracle.opatch.MergedPatchObject;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.PatchValidationException;
import oracle.opatch.PatchingModel;
import oracle.opatch.PostReadMeAction;
import oracle.opatch.PostScriptAction;
import oracle.opatch.PreReadMeAction;
import oracle.opatch.PreScriptAction;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rac;
import oracle.opatch.RacProcessor;
import oracle.opatch.Rules;
import oracle.opatch.SymbolFailureException;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexPair;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.napplyhelper.BuildComposite;
import oracle.opatch.napplyhelper.GetFinalList;
import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PQSession;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Every member is static; the private constructor is called only inside this class, to hand a
 * throwaway instance to the OPatchACL setters as the caller.
 */
public class OPatchUtilHelper {
    /**
     * Pairs a pre-script action with the ID of the patch it came from; the fields are
     * package-private, so code in this package reads them directly.
     */
    public static class PreScriptBuff {
        PreScriptAction action;

        String patchID;

        PreScriptBuff(PreScriptAction action, String patchID) {
            this.action = action;
            this.patchID = patchID;
        }
    }

    /**
     * Same pairing as PreScriptBuff, for a post-script action.
     */
    public static class PostScriptBuff {
        PostScriptAction action;

        String patchID;

        PostScriptBuff(PostScriptAction action, String patchID) {
            this.action = action;
            this.patchID = patchID;
        }
    }

    /**
     * Puts the four one-off arrays back to empty and clears the auto-rollback read flag. Empty
     * arrays, not null, let the length loops in cleanupPatchStorage and the check in
     * isAutoRollbackNeeded run with zero entries. nrollbackPatchIds and newdirsList are not
     * touched here.
     */
    public static void destroyObject() {
        autoRollbackOneOffs = new OneOffEntry[0];
        autoRollbackOneOffsToCleanUp = new OneOffEntry[0];
        nrollbackOneOffs = new OneOffEntry[0];
        cachedApplyOneOffs = new OneOffEntry[0];
        readAutoRollbackList = false;
    }

    /**
     * Same pairing as PreScriptBuff, for an init-script action.
     */
    public static class InitScriptBuff {
        InitScriptAction action;

        String patchID;

        InitScriptBuff(InitScriptAction action, String patchID) {
            this.action = action;
            this.patchID = patchID;
        }
    }

    // auto rollback one offs during napply
    // if any conflict occurs
    private static OneOffEntry[] autoRollbackOneOffs = new OneOffEntry[]{};

    /**
     * Snapshot of autoRollbackOneOffs taken on the first getAutoRollbackOneOffsIfNotRead call.
     * cleanupPatchStorage reads this copy for apply and napply sessions, because later reads empty
     * autoRollbackOneOffs itself.
     */
    private static OneOffEntry[] autoRollbackOneOffsToCleanUp = new OneOffEntry[]{};

    /**
     * Filled by setNRollbackOneOffs; cleanupPatchStorage walks it for a util nrollback session.
     */
    private static OneOffEntry[] nrollbackOneOffs = new OneOffEntry[]{};

    /**
     * Written by getOneOffObjects and setCachedApplyOneOffs, and reset by destroyObject.
     */
    private static OneOffEntry[] cachedApplyOneOffs = new OneOffEntry[]{};

    /**
     * The setter swaps in the caller's set rather than merging into it, and the getter hands back
     * that same instance.
     */
    private static Set<String> nrollbackPatchIds = new HashSet<String>();

    // calculate the auto Rollback list only once
    private static boolean readAutoRollbackList = false;

    // save all the newly added directories from opatch apply to patch
    // storage area
    private static List<String> newdirsList = null;

    /**
     * Called only from within this class (loadAndInitPatchObject and main), so outside code cannot
     * create instances.
     */
    private OPatchUtilHelper() {
    }

    /**
     * Returns at once when the run-sql option is set. Otherwise it reads each patch's sql
     * properties from the storage area and collects the ID of every patch whose RUNSQL property is
     * true. Rules decides, per patch, whether such a patch should fail the session or only warn.
     * Because the flags accumulate, a single error-flagged patch makes the method throw with every
     * collected ID, including those that would only have warned.
     */
    public static void validateRunSqlOption(String oracleHomePath, PatchObject[] patchObjects, String sessionType) throws RuntimeException {
        StringBuffer buff = new StringBuffer("OPatchUtilHelper::validateRunSqlOption()");
        OLogger.debug(buff);
        boolean isRunSqlError = false;
        boolean isWarnError = false;
        StringBuffer patchNo = new StringBuffer("");

        if (OPatchEnv.isRunSql()) {
            return;
        }

        for (int i = 0; i < patchObjects.length; i++) {
            PatchObject rbPo = patchObjects[i];
            // A null element throws right away, before any later patch is checked.
            if (rbPo == null) {
                throw new RuntimeException("PatchObject is null");
            }

            Properties p = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, rbPo.getCookedPatchID());
            if (p != null) {

                // uncheck "boolean" validation as property can be pure English
                boolean propSqlValue = Boolean.valueOf(p.getProperty("RUNSQL"));
                // Boolean.valueOf is true only for "true" in any letter case; values such as "yes"
                // or "1" count as false, and a missing property gives false.
                if (propSqlValue) {
                    boolean shouldErrorOut = Rules.shouldTryToErrorOutOnRunSql();
                    if (shouldErrorOut) {
                        patchNo.append(rbPo.getPatchID());
                        patchNo.append(" ");
                        isRunSqlError = true;
                    } else {
                        patchNo.append(rbPo.getPatchID());
                        patchNo.append(" ");
                        isWarnError = true;
                    }
                }
            }

        }

        // An error takes priority over a warning. Each ID is followed by a space, so patches 111
        // and 222 produce "111 222 " in the message.
        if (isRunSqlError) {
            String errorMsg = OLogger.getString("OUI-67267", new Object[]{patchNo.toString(), sessionType});
            throw new RuntimeException(errorMsg);
        } else if (isWarnError) {
            OLogger.warn("OUI-67268", new Object[]{patchNo.toString(), sessionType});
        }
    }

    /**
     * Adds a three-line block for one patch to patchlist.txt in the storage directory of
     * cookedPatchID. A header naming sessionName is written only when this call creates the file.
     * The directory must already exist, for example from createUtilSessionPatchStorageLocation; if
     * it does not, file creation fails and an IOException is thrown.
     */
    public static void createAndUpdatePatchList(String oracleHomePath, String cookedPatchID, PatchObject po,
        String sessionName) throws IOException {
        String loc = getUtilSessionPatchStorageLocation(oracleHomePath, cookedPatchID);
        StringBuffer fileName = new StringBuffer(loc);
        fileName.append(File.separator);
        fileName.append("patchlist.txt");
        StringBuffer buff = new StringBuffer("createAndUpdatePatchList() on \"");
        buff.append(fileName.toString()).append("\"");
        OLogger.debug(buff);
        BufferedWriter bw = null;

        Path file = WrapperFactory.getNioServiceWrapper().getPath(fileName.toString());
        // New-file branch: create the file, then open a writer with the default options, which
        // truncate, and write the header. The writer stays open so the patch block below goes into
        // the same stream.
        if (!Files.exists(file)) {
            boolean ok = true;
            try {
                Files.createFile(file);
            } catch (Exception e) {
                ok = false;
            }
            // Both the caught exception and a second existence check are tested, so a file that
            // still does not exist after a silent create is reported too.
            if (!ok || !Files.exists(file)) {
                buff = new StringBuffer("Can't create file to hold list of patches: \"");
                buff.append(fileName.toString()).append("\"");
                OLogger.debug(buff);
                IOException e = new IOException(buff.toString());
                throw e;
            } else {
                try {
                    bw = Files.newBufferedWriter(file, Charset.forName("UTF-8"));
                    StringBuffer line = new StringBuffer("User invokes OPatch via \"");
                    line.append(sessionName).append("\" to process the following patches:\n");
                    bw.write(line.toString());
                }
                catch (IOException e) {
                    throw e;
                }
            }
        }

        // A null writer here means the file already existed, so it is opened in append mode and
        // earlier patch blocks are kept.
        if (bw == null) {

            bw = Files.newBufferedWriter(file, Charset.forName("UTF-8"), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        }

        // The storage path written here is built from the patch's own cooked ID, not from the
        // cookedPatchID argument that named the list's directory.
        try {
            StringBuffer line = new StringBuffer("\nPatch ID: ");

            line.append(po.getPatchID()).append("\n");
            bw.write(line.toString());

            line = new StringBuffer("Patch Location: \"");
            line.append(po.getPatchLocation()).append("\"\n");
            bw.write(line.toString());

            String logLoc = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, po.getCookedPatchID());
            line = new StringBuffer("Patch storage area: \"");
            line.append(logLoc).append("\"\n");
            bw.write(line.toString());
        } catch (IOException e) {
            throw e;
        } finally {
            // The finally block closes whichever writer was opened, in both branches and on a
            // write failure.
            bw.close();
        }
    }

    /**
     * Gives <storage>/<cookedPatchID>/restore.bat on Windows and restore.sh elsewhere.
     * cleanupBackupArea uses the same name rule when it deletes the file.
     */
    public static String getRestoreLoc(String oracleHomePath, String cookedPatchID) {
        String loc = getUtilSessionPatchStorageLocation(oracleHomePath, cookedPatchID);
        StringBuffer restore = new StringBuffer(loc);
        restore.append(File.separator);
        if (OPatchEnv.isWindows()) {
            restore.append("restore.bat");
        } else {
            restore.append("restore.sh");
        }
        return restore.toString();
    }

    /**
     * Path of make.txt in the same per-patch directory; created only on non-Windows hosts.
     */
    private static String getMakeTxtLoc(String oracleHomePath, String cookedPatchID) {
        String loc = getUtilSessionPatchStorageLocation(oracleHomePath, cookedPatchID);
        StringBuffer makeLoc = new StringBuffer(loc);
        makeLoc.append(File.separator);
        makeLoc.append("make.txt");
        return makeLoc.toString();
    }

    /**
     * Path of the backup subdirectory in the per-patch directory; cleanupBackupArea removes it
     * after the session.
     */
    public static String getBackupLoc(String oracleHomePath, String cookedPatchID) {
        String loc = getUtilSessionPatchStorageLocation(oracleHomePath, cookedPatchID);
        StringBuffer backupLoc = new StringBuffer(loc);
        backupLoc.append(File.separator);
        backupLoc.append("backup");

        return backupLoc.toString();
    }

    /**
     * Makes sure the per-patch directory exists, creating parents as needed, then re-creates
     * make.txt (except on Windows), the restore script and the backup directory. Anything already
     * there is deleted first, so every session starts with empty files. Each failure is turned
     * into a RuntimeException that carries the IOException's message and stack trace.
     */
    public static void createUtilSessionPatchStorageLocation(String oracleHomePath, String cookedPatchID)
        throws RuntimeException {
        // create the top level patch_storage dir
        String loc = getUtilSessionPatchStorageLocation(oracleHomePath, cookedPatchID);
        StringBuffer buff = new StringBuffer("Try to mkdir on \"");
        buff.append(loc).append("\"");
        OLogger.debug(buff);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(loc);
        if (!Files.exists(f)) {
            boolean ok = true;

            buff = new StringBuffer("File not exit.  Create new file.");
            OLogger.debug(buff);
            try {
                Files.createDirectories(f);
            } catch (Exception e) {
                ok = false;
            }
            if (!ok || !Files.exists(f)) {
                buff = new StringBuffer("File didn't get created or error code returned.");
                OLogger.debug(buff);
                buff = new StringBuffer("Can't create patch_storage loc. for ");
                buff.append(cookedPatchID).append(" using \"").append(loc).append("\".");
                throw new RuntimeException(buff.toString());
            }
        }

        // make.txt is not supported on Windows

        if (!OPatchEnv.isWindows()) {
            // create the make.txt
            String makeLoc = getMakeTxtLoc(oracleHomePath, cookedPatchID);

            // If the delete below fails it is only logged; Files.createFile then throws
            // FileAlreadyExistsException, which is reported as a RuntimeException.
            f = WrapperFactory.getNioServiceWrapper().getPath(makeLoc);
            // clean up
            if (Files.exists(f)) {
                try {

                    Files.delete(f);
                } catch (IOException e) {
                    OLogger.debug(e.getMessage());
                }
            }

            try {
                Files.createFile(f);
            } catch (IOException e) {
                buff = new StringBuffer("Can't create make file \"");
                buff.append(makeLoc).append("\". : ").append(e.getMessage());
                RuntimeException re = new RuntimeException(buff.toString());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }

        }

        // create the restore.bat/sh

        String restore = getRestoreLoc(oracleHomePath, cookedPatchID);

        // Same delete-then-create rule as for make.txt, applied to the platform's restore script.
        f = WrapperFactory.getNioServiceWrapper().getPath(restore);
        // clean up
        if (Files.exists(f)) {
            try {
                Files.delete(f);
            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }
        }

        try {
            Files.createFile(f);
        } catch (IOException e) {
            buff = new StringBuffer("Can't create restore file \"");
            buff.append(restore).append("\". : ").append(e.getMessage());
            RuntimeException re = new RuntimeException(buff.toString());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

        // create backup direcotry

        String backup = getBackupLoc(oracleHomePath, cookedPatchID);
        // Files.delete refuses a non-empty directory and that failure is only logged;
        // Files.createDirectories then accepts the existing directory, so a backup directory that
        // still has content is kept as it is.
        f = WrapperFactory.getNioServiceWrapper().getPath(backup);
        // clean up
        if (Files.exists(f)) {
            try {
                Files.delete(f);
            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }
        }

        try {
            Files.createDirectories(f);
        } catch (Exception e) {
            buff = new StringBuffer("Can't create backup direcotry \"");
            buff.append(backup).append("\". : ").append(e.getMessage());
            RuntimeException re = new RuntimeException(buff.toString());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

    }

    /**
     * Root of every per-patch path in this class: the home's patch storage directory joined with
     * cookedPatchID. For a storage path <ps> and cooked ID 123 it gives <ps>/123, and the helpers
     * above append restore.sh, make.txt or backup to that.
     */
    public static String getUtilSessionPatchStorageLocation(String oracleHomePath, String cookedPatchID) {
        String patchStorage = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath);
        StringBuffer buff = new StringBuffer(patchStorage);
        buff.append(File.separator).append(cookedPatchID);
        return buff.toString();
    }

    /**
     * Stores <ps>/<cookedPatchID>/library_backup in OPatchEnv; cleanupBackupArea later deletes
     * whatever path OPatchEnv holds at that point.
     */
    public static void setupRLibBackupDir(String oracleHomePath, String cookedPatchID) {
        String patchBackupDir = getUtilSessionPatchStorageLocation(oracleHomePath, cookedPatchID);
        StringBuilder sb = new StringBuilder(patchBackupDir);
        sb.append(File.separator);
        sb.append("library_backup");
        OPatchEnv.setRLibBackupDir(sb.toString());
    }

    /**
     * Builds advice on recovering from a failed relink that points at make.txt under psLoc, and
     * logs it as a warning under the same message key as the two restore messages below.
     */
    public static void makeFailureAdvise(String sessionName, String psLoc) {
        StringBuffer buff = new StringBuffer("\n");
        buff.append("Oraclel binary re-links failed.  You can ");
        buff.append("either manually restore the ORACLE_HOME ");
        buff.append("or resolve issues and invoke re-links again using the file make.txt (Unix only)\n");
        buff.append("OPatch has not and won't restore your ORACLE_HOME.\n");
        buff.append("The make.txt is located under \n\"").append(psLoc).append("\"\n");

        OLogger.warn("OUI-67124", new Object[]{buff.toString()});
    }

    /**
     * Logs the manual restore steps (restore script, then make.txt) together with the directory
     * that holds both files.
     */
    public static void restoreInstruction(String sessionName, String psLoc) {
        StringBuffer buff = new StringBuffer("\n");
        buff.append("To restore the ORACLE_HOME, do the following: \n");
        buff.append(" - run restore.[sh,bat]\n");
        buff.append(" - run make.txt (Unix only)\n");
        buff.append("These files are located under \n\"").append(psLoc).append("\"\n");

        OLogger.warn("OUI-67124", new Object[]{buff.toString()});
    }

    /**
     * ok chooses the text: true asks the user to check a restore that already ran, false asks the
     * user to run the restore script and make.txt by hand. The message begins with sessionName.
     */
    public static void warnRestoreMessage(String sessionName, String psLoc, boolean ok) {
        StringBuffer buff = new StringBuffer("\n" + sessionName);
        if (ok) {
            buff.append(" restored the home. Please check your ORACLE_HOME to make sure: \n");
            buff.append("  - files are restored properly.\n");
            buff.append("  - binaries are re-linked correctly.\n");
            buff.append("(use restore.[sh,bat] and make.txt (Unix only) as a reference. ");
            buff.append("They are located under \n\"").append(psLoc).append("\"\n");
        } else {
            buff.append(" was not able to restore the home.  Please invoke the following scripts:\n");
            buff.append("  - restore.[sh,bat]\n");
            buff.append("  - make.txt (Unix only)\n");
            buff.append("to restore the ORACLE_HOME.  They are located under \n\"").append(psLoc).append("\"\n");

        }

        OLogger.warn("OUI-67124", new Object[]{buff.toString()});
    }

    /**
     * Loads a patch from the filemap stored in the home for patchID, then turns off the make
     * action, the shutdown and startup prompts and restore-file creation. Any Throwable, Errors
     * included, is logged with the filemap location and rethrown as a RuntimeException that keeps
     * the message and stack trace but not the original type. patchLoc starts as "" so the error
     * message has a value even if finding the location fails.
     */
    private static PatchObject loadPatchObject(String sessionName, String oracleHomePath, String patchID)
        throws RuntimeException {
        StringBuffer buff = new StringBuffer("OPatchUtilHelper::loadPatchObject()");
        OLogger.debug(buff);
        PatchObject patchObject = null;
        String patchLoc = "";
        try {
            buff = new StringBuffer(" loading patch from ");
            patchLoc = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, patchID);

            buff.append(patchLoc);
            OLogger.debug(buff);
            patchObject = PatchObjectUtil.loadPatch(oracleHomePath, patchID);

            buff = new StringBuffer(" PatchObject::disableMakeAction()");
            OLogger.debug(buff);
            patchObject.disableMakeAction();

            buff = new StringBuffer(" PatchObject::disablePromptForShutdown()");
            OLogger.debug(buff);
            patchObject.disablePromptForShutdown();

            buff = new StringBuffer(" PatchObject::disablePromptForStartup()");
            OLogger.debug(buff);
            patchObject.disablePromptForStartup();

            buff = new StringBuffer(" PatchObject::disableRestoreFileCreation()");
            OLogger.debug(buff);
            patchObject.disableRestoreFileCreation();
        } catch (Throwable t) {
            OLogger.error("OUI-67100", new Object[]{sessionName, patchLoc});
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        return patchObject;
    }

    /**
     * Loads a patch from a patch directory. Unlike the home-based overload it leaves the make
     * action on. SymbolFailureException and PatchValidationException are rethrown unchanged so
     * callers can still catch them by type; anything else is logged and wrapped as a
     * RuntimeException.
     */
    private static PatchObject loadPatchObject(String sessionName, String patchLoc) throws RuntimeException {
        StringBuffer buff = new StringBuffer("OPatchUtilHelper::loadPatchObject()");
        OLogger.debug(buff);

        PatchObject patchObject = null;

        try {
            buff = new StringBuffer(" loading patch from ");
            buff.append(patchLoc);
            OLogger.debug(buff);
            patchObject = PatchObjectUtil.loadPatch(patchLoc);

            buff = new StringBuffer(" PatchObject::disablePromptForShutdown()");
            OLogger.debug(buff);
            patchObject.disablePromptForShutdown();

            buff = new StringBuffer(" PatchObject::disablePromptForStartup()");
            OLogger.debug(buff);
            patchObject.disablePromptForStartup();

            buff = new StringBuffer(" PatchObject::disableRestoreFileCreation()");
            OLogger.debug(buff);
            patchObject.disableRestoreFileCreation();

        } catch (Throwable t) {
            if (t instanceof SymbolFailureException) {
                throw (SymbolFailureException) t;
            } else if (t instanceof PatchValidationException) {
                throw (PatchValidationException) t;
            }
            OLogger.error("OUI-67100", new Object[]{sessionName, patchLoc});
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        return patchObject;
    }

    /**
     * Always ends in a RuntimeException. A null or empty detail gives a generic message. The first
     * Exception element stops the scan and is rethrown wrapped, with its stack trace. Otherwise
     * the String elements are joined, so ["a", "b"] gives "Detail: a, b, ". Elements of other
     * types are ignored.
     */
    protected static void processPrereqNotExecuted(Vector detail) throws RuntimeException {
        StringBuffer buff = new StringBuffer("OPatchUtilHelper::processPrereqNotExecuted()");
        OLogger.debug(buff);

        if (detail == null || detail.size() == 0) {
            buff = new StringBuffer("Pre-req. API not executed but no detail is available.");
            OLogger.log(OLogger.SEVERE, buff.toString());
            throw new RuntimeException(buff.toString());
        }

        ArrayList list = new ArrayList();

        for (int i = 0; i < detail.size(); i++) {
            Object obj = detail.get(i);
            if (obj instanceof Exception) {
                Exception e = (Exception) obj;
                buff = new StringBuffer("An exception occured when calling Pre-req. API. Detail: ");
                buff.append(e.getMessage());
                OLogger.log(OLogger.SEVERE, buff.toString());
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
                throw re;
            } else if (obj instanceof String) {
                String s = (String) obj;
                list.add(s);
            }
        }

        buff = new StringBuffer("Pre-req. API didn't execute.  Detail: ");
        for (int i = 0; i < list.size(); i++) {
            String s = (String) list.get(i);
            buff.append(s).append(", ");
        }
        OLogger.log(OLogger.SEVERE, buff.toString());
        throw new RuntimeException(buff.toString());
    }

    /**
     * IDs the user supplied come first; without them, the single rollback patch ID from OPatchEnv
     * is wrapped in a one-element array. A null or "" ID throws. The empty array set at the start
     * is always replaced.
     */
    public static String[] getPatchesToRollback() throws RuntimeException {

        String list[] = new String[0];
        list = OPatchEnv.getUserSuppliedPatchIDs();
        if (list == null || list.length == 0) {
            String patchID = OPatchEnv.getRollbackPatchid();
            if (patchID == null || patchID.equals("")) {
                throw new RuntimeException("Can't get the patch ID.");
            }
            list = new String[1];
            list[0] = patchID;
        }

        return list;
    }

    /**
     * Passes null one-offs and an empty session name to getPatchesToApply, so the patches come
     * from the base directory or list file, or the single patch location, rather than from the
     * inventory. Each catch clause rethrows the same exception.
     */
    protected static PatchObject[] getPatchesToRollbackSql(String oracleHomePath) throws Exception,
        FileNotFoundException, IOException {
        PatchObject[] pos;
        try {
            pos = getPatchesToApply(oracleHomePath, null, "");
            return pos;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * If any location is an esys patch, the exit code is set to 21 and a RuntimeException is
     * thrown. The code is set before the throw so it is already in place while the exception
     * travels up. A null or empty list passes.
     */
    protected static void checkHasSystemPatch(String[] patchLocs) {
        if (patchLocs == null || patchLocs.length == 0)
            return;

        boolean isEsysPatch = false;
        for (String patchLoc : patchLocs) {
            if (OPatchSessionHelper.checkIsEsysPatch(patchLoc)) {
                isEsysPatch = true;
                break;
            }
        }
        if (isEsysPatch) {
            OPatchEnv.setOpatchExitCode(21);
            throw new RuntimeException(OLogger.getString("OUI-68011") + "  Please use opatchauto.");
        }
    }

    /**
     * Null oneOffs returns every patch found at the base directory, the list file or the single
     * patch location. Non-null oneOffs loads the same way, then keeps only the loaded patches that
     * match an entry by both unique ID and patch ID, and requires one match per entry. With no
     * base directory, no list file and an empty patch location, an empty array is returned. Under
     * the snowball model (code 2) the result is sorted unless the user supplied the patch IDs.
     */
    public static PatchObject[] getPatchesToApply(String oracleHomePath, OneOffEntry[] oneOffs, String sessionName)
        throws Exception, FileNotFoundException, IOException {
        PatchObject[] pObjs = new PatchObject[0];
        if (oneOffs == null) {
            if (OUSession.isPatchBaseDirProvided() || OUSession.isPatchBaseFileProvided()) {
                String[] patchLocs = null;
                try {
                    patchLocs = OUSession.parseBaseDirListFile();
                } catch (Exception e) {
                    throw e;
                }

                checkHasSystemPatch(patchLocs);

                try {
                    ArrayList pObjsList = new ArrayList();

                    ArrayList<IndexPair> filteredSet = new ArrayList<IndexPair>();
                    ArrayList compositeList = new ArrayList();
                    for (int i = 0; i < patchLocs.length; i++) {
                        // A composite's constituent IDs are read from its composite file and each
                        // is loaded from the subdirectory of that name. The map is keyed by the ID
                        // each loaded patch reports but looked up by the listed ID, so a
                        // subdirectory whose metadata reports a different ID leads to the
                        // composite error below. Constituents skip the duplicate filter used for
                        // plain patches.
                        if (PQSession.isComposite(patchLocs[i])) {

                            compositeList.add(patchLocs[i]);

                            String compositeXMLLoc = CompositePatchObject.getCompositeFilePath(patchLocs[i]);
                            String[] subPatchIDs = CompositePatchObject.getConstituentList(compositeXMLLoc);
                            try (DirectoryStream<Path> subPatches = Files.newDirectoryStream(WrapperFactory.getNioServiceWrapper().getPath(
                                patchLocs[i]))) {
                            } catch (IOException e) {
                                OLogger.debug(e.getMessage());
                            }

                            HashMap<String, PatchObject> allSubPatches = new HashMap<String, PatchObject>();

                            for (int k = 0; k < subPatchIDs.length; k++) {
                                String subPatchLoc = patchLocs[i] + File.separator + subPatchIDs[k];
                                PatchObject pObject = loadAndInitPatchObject(sessionName, subPatchLoc);
                                allSubPatches.put(pObject.getPatchID(), pObject);
                            }

                            for (int k = 0; k < subPatchIDs.length; k++) {

                                PatchObject correctSubPatch = allSubPatches.get(subPatchIDs[k]);
                                if (correctSubPatch == null) {
                                    RuntimeException e;
                                    String errorMsg = OLogger.getString("S_OPATCH_GET_COMPOSITE_ERROR",
                                        new Object[]{patchLocs[i]});
                                    e = new RuntimeException(errorMsg);
                                    throw e;
                                }

                                pObjsList.add(correctSubPatch);
                            }
                        } else {
                            PatchObject pObject = loadAndInitPatchObject(sessionName, patchLocs[i]);

                            // filter out patches that have the same patch id
                            // and unique id
                            IndexPair id_UPI = new IndexPair(pObject.getPatchID(), pObject.getPatchUniqID());

                            // filteredSet is a list, so contains relies on IndexPair.equals. The
                            // same patch given at two paths, with the same patch ID and unique ID,
                            // is loaded twice but kept once, at its first position.
                            if (!filteredSet.contains(id_UPI)) {
                                pObjsList.add(pObject);
                                filteredSet.add(id_UPI);
                            }
                        }
                    }

                    // Checked only after every location has loaded, so a load failure at a later
                    // location is reported before the too-many-composites error. The message lists
                    // each composite location on its own line.
                    if (compositeList.size() > 1) {
                        String compositeString = "";
                        for (int j = 0; j < compositeList.size(); j++) {
                            compositeString = compositeString + "\n" + compositeList.get(j);
                        }

                        String errorMsg = OLogger.getString("OUI-67951", new Object[]{compositeString});
                        throw new RuntimeException(errorMsg);
                    }

                    pObjs = new PatchObject[pObjsList.size()];
                    pObjsList.toArray(pObjs);

                } catch (Exception e) {
                    throw e;
                }
            } else {
                String patchLoc = OPatchEnv.getPatchloc();
                if (patchLoc != null && !patchLoc.equals("")) {
                    // This path also prints the message to the console before setting exit code 21
                    // and throwing, which checkHasSystemPatch does not do.
                    if (OPatchSessionHelper.checkIsEsysPatch(patchLoc)) {
                        OLogger.println(OLogger.getString("OUI-68011") + "  Please use opatchauto.");
                        OPatchEnv.setOpatchExitCode(21);
                        throw new RuntimeException(OLogger.getString("OUI-68011") + "  Please use opatchauto.");
                    }
                    pObjs = new PatchObject[1];
                    pObjs[0] = loadAndInitPatchObject(sessionName, patchLoc);
                }
            }
        } else {
            // Same loading rules as the null-oneOffs branch; the matching against oneOffs follows
            // below.
            if (OUSession.isPatchBaseDirProvided() || OUSession.isPatchBaseFileProvided()) {
                String[] patchLocs = null;
                try {
                    patchLocs = OUSession.parseBaseDirListFile();
                } catch (Exception e) {
                    throw e;
                }
                checkHasSystemPatch(patchLocs);

                try {
                    ArrayList pList = new ArrayList();
                    ArrayList pObjsList = new ArrayList();
                    ArrayList<IndexPair> filteredSet = new ArrayList<IndexPair>();
                    ArrayList compositeList = new ArrayList();

                    for (int i = 0; i < patchLocs.length; i++) {
                        if (PQSession.isComposite(patchLocs[i])) {

                            compositeList.add(patchLocs[i]);

                            String compositeXMLLoc = CompositePatchObject.getCompositeFilePath(patchLocs[i]);
                            String[] subPatchIDs = CompositePatchObject.getConstituentList(compositeXMLLoc);
                            DirectoryStream<Path> subPatches = null;
                            try {
                                subPatches = Files.newDirectoryStream(WrapperFactory.getNioServiceWrapper().getPath(
                                    patchLocs[i]));
                            } catch (IOException e) {
                                OLogger.debug(e.getMessage());
                            }

                            HashMap<String, PatchObject> allSubPatches = new HashMap<String, PatchObject>();

                            for (int k = 0; k < subPatchIDs.length; k++) {
                                String subPatchLoc = patchLocs[i] + File.separator + subPatchIDs[k];
                                PatchObject pObject = loadAndInitPatchObject(sessionName, subPatchLoc);
                                allSubPatches.put(pObject.getPatchID(), pObject);
                            }

                            for (int k = 0; k < subPatchIDs.length; k++) {
                                PatchObject correctSubPatch = allSubPatches.get(subPatchIDs[k]);
                                if (correctSubPatch == null) {
                                    RuntimeException e;
                                    String errorMsg = OLogger.getString("S_OPATCH_GET_COMPOSITE_ERROR",
                                        new Object[]{patchLocs[i]});
                                    e = new RuntimeException(errorMsg);
                                    throw e;
                                }
                                pObjsList.add(correctSubPatch);

                            }
                        } else {
                            PatchObject pObj = loadAndInitPatchObject(sessionName, patchLocs[i]);

                            IndexPair id_UPI = new IndexPair(pObj.getPatchID(), pObj.getPatchUniqID());

                            if (!filteredSet.contains(id_UPI)) {
                                pObjsList.add(pObj);
                                filteredSet.add(id_UPI);
                            }
                        }
                    }

                    if (compositeList.size() > 1) {
                        String compositeString = "";
                        for (int j = 0; j < compositeList.size(); j++) {
                            compositeString = compositeString + "\n" + compositeList.get(j);
                        }

                        String errorMsg = OLogger.getString("OUI-67951", new Object[]{compositeString});
                        throw new RuntimeException(errorMsg);
                    }

                    // For each loaded patch, the first entry whose unique ID (the PSE number) and
                    // patch ID both match is attached, together with that entry's cbcc result.
                    // Loaded patches with no matching entry are left out.
                    for (int i = 0; i < pObjsList.size(); i++) {
                        PatchObject pObj = (PatchObject) pObjsList.get(i);
                        for (int j = 0; j < oneOffs.length; j++) {
                            if ((pObj.getPatchUniqID().equals(oneOffs[j].getPSENumber()) && pObj.getPatchID().equals(
                                oneOffs[j].getID()))) {

                                pObj.setOneOffEntryObj(oneOffs[j]);

                                // In the case of composite patches, setting
                                // cbccResult
                                // into constituent patches.
                                pObj.setCbccResult(oneOffs[j].getPatchObject().getCbccResult());
                                pList.add(pObj);
                                break;
                            }
                        }
                    }

                    // Any difference in count fails. For example, three oneOffs and only two
                    // matches throws, and so do extra matches from duplicated constituents.
                    if (pList.size() != oneOffs.length) {
                        RuntimeException re = new RuntimeException("Unable to get the PatchObjects to the given oneOffs.");
                        throw re;
                    }

                    // Sized from oneOffs; after the count check this equals pList's size, so
                    // toArray fills it in match order.
                    pObjs = new PatchObject[oneOffs.length];

                    pList.toArray(pObjs);
                } catch (Exception e) {
                    throw e;
                }

            } else {
                String patchLoc = OPatchEnv.getPatchloc();
                if (patchLoc != null && !patchLoc.equals("")) {
                    if (OPatchSessionHelper.checkIsEsysPatch(patchLoc)) {
                        OLogger.println(OLogger.getString("OUI-68011") + "  Please use opatchauto.");
                        OPatchEnv.setOpatchExitCode(21);
                        throw new RuntimeException(OLogger.getString("OUI-68011") + "  Please use opatchauto.");
                    }
                    pObjs = new PatchObject[1];
                    pObjs[0] = loadAndInitPatchObject(sessionName, patchLoc);
                }
            }
        }

        // The snowball sort runs after both branches, so it covers directory-based and
        // location-based results alike.
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);

        // snowball model: sort unless the user supplied the patch IDs
        if (modelCode == 2 && !OPatchEnv.isUserSuppliedPatchIDs()) {
            pObjs = OPatchSessionHelper.sortForApplySnowballs(pObjs);
        }

        return pObjs;
    }

    /**
     * Loads through the home's stored filemap, derives the pre, init and post readme and script
     * paths from the patch location, and attaches one action of each kind through OPatchACL,
     * passing a new instance of this class as the caller. A RuntimeException is logged and
     * rethrown. If a setter throws IllegalAccessException, the remaining setters are skipped and
     * the object is returned as far as it was set up.
     */
    public static PatchObject loadAndInitPatchObject(String sessionName, String oracleHomePath, String patchID) {
        StringBuffer buff = new StringBuffer("OPatchUtilHelper::loadAndInitPatchObject()");
        OLogger.debug(buff);
        PatchObject patchObject = null;
        try {
            patchObject = OPatchUtilHelper.loadPatchObject(sessionName, oracleHomePath, patchID);

            String patchLoc = patchObject.getPatchLocation();
            String preReadMeLoc = PatchObject.getPreReadMeFilePath(patchLoc);
            String initReadMeLoc = PatchObject.getInitReadMeFilePath(patchLoc);
            String postReadMeLoc = PatchObject.getPostReadMeFilePath(patchLoc);
            String preScriptLoc = PatchObject.getPreScriptFilePath(patchLoc);
            String initScriptLoc = PatchObject.getInitScriptFilePath(patchLoc);
            String postScriptLoc = PatchObject.getPostScriptFilePath(patchLoc);
            PreReadMeAction preRead = new PreReadMeAction(preReadMeLoc);
            PreScriptAction preScript = new PreScriptAction(preScriptLoc);
            PostReadMeAction postRead = new PostReadMeAction(postReadMeLoc);
            PostScriptAction postScript = new PostScriptAction(postScriptLoc);

            InitReadMeAction initRead = new InitReadMeAction(initReadMeLoc);
            InitScriptAction initScript = new InitScriptAction(initScriptLoc);
            OPatchACL.setPreReadMeAction(new OPatchUtilHelper(), preRead, patchObject);
            OPatchACL.setPreScriptAction(new OPatchUtilHelper(), preScript, patchObject);
            OPatchACL.setPostReadMeAction(new OPatchUtilHelper(), postRead, patchObject);
            OPatchACL.setPostScriptAction(new OPatchUtilHelper(), postScript, patchObject);
            OPatchACL.setInitReadMeAction(new OPatchUtilHelper(), initRead, patchObject);
            OPatchACL.setInitScriptAction(new OPatchUtilHelper(), initScript, patchObject);
        } catch (RuntimeException e) {
            buff = new StringBuffer("OPatchUtilHelper::loadAndInitPatchObject cannot load PatchObject: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            throw e;
        } catch (IllegalAccessException e) {
        }
        return patchObject;
    }

    /**
     * Same attachment of the six readme and script actions as the home-based overload; only the
     * loader differs, so the make action stays on and the two typed validation exceptions pass
     * through unchanged.
     */
    public static PatchObject loadAndInitPatchObject(String sessionName, String patchLocation) {
        StringBuffer buff = new StringBuffer("OPatchUtilHelper::loadAndInitPatchObject()");
        OLogger.debug(buff);
        PatchObject patchObject = null;
        try {
            patchObject = OPatchUtilHelper.loadPatchObject(sessionName, patchLocation);

            String patchLoc = patchObject.getPatchLocation();
            String preReadMeLoc = PatchObject.getPreReadMeFilePath(patchLoc);
            String initReadMeLoc = PatchObject.getInitReadMeFilePath(patchLoc);
            String postReadMeLoc = PatchObject.getPostReadMeFilePath(patchLoc);
            String preScriptLoc = PatchObject.getPreScriptFilePath(patchLoc);
            String initScriptLoc = PatchObject.getInitScriptFilePath(patchLoc);
            String postScriptLoc = PatchObject.getPostScriptFilePath(patchLoc);
            PreReadMeAction preRead = new PreReadMeAction(preReadMeLoc);
            PreScriptAction preScript = new PreScriptAction(preScriptLoc);
            PostReadMeAction postRead = new PostReadMeAction(postReadMeLoc);
            PostScriptAction postScript = new PostScriptAction(postScriptLoc);

            InitReadMeAction initRead = new InitReadMeAction(initReadMeLoc);
            InitScriptAction initScript = new InitScriptAction(initScriptLoc);
            OPatchACL.setPreReadMeAction(new OPatchUtilHelper(), preRead, patchObject);
            OPatchACL.setPreScriptAction(new OPatchUtilHelper(), preScript, patchObject);
            OPatchACL.setPostReadMeAction(new OPatchUtilHelper(), postRead, patchObject);
            OPatchACL.setPostScriptAction(new OPatchUtilHelper(), postScript, patchObject);
            OPatchACL.setInitReadMeAction(new OPatchUtilHelper(), initRead, patchObject);
            OPatchACL.setInitScriptAction(new OPatchUtilHelper(), initScript, patchObject);
        } catch (RuntimeException e) {
            buff = new StringBuffer("OPatchUtilHelper::loadAndInitPatchObject cannot load PatchObject: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            throw e;
        } catch (IllegalAccessException e) {
        }
        return patchObject;
    }

    /**
     * Loads the patches by location, then converts them; as a side effect getOneOffObjects
     * replaces cachedApplyOneOffs.
     */
    public static OneOffEntry[] getPatchesToApply(String oracleHomePath, String sessionName) throws Exception,
        FileNotFoundException, IOException {
        PatchObject[] pObjs = getPatchesToApply(oracleHomePath, null, sessionName);
        return getOneOffObjects(oracleHomePath, pObjs);
    }

    /**
     * Get OneOffs from PatchObjects
     */
    public static OneOffEntry[] getOneOffObjects(String oracleHomePath, PatchObject[] pObjs) {
        // One entry per patch, in the same order. When the home already has a one-off with the
        // same ID, its applied date is copied onto the new entry.
        OneOffEntry[] oneOffs = new OneOffEntry[pObjs.length];

        try {
            for (int i = 0; i < pObjs.length; i++) {
                oneOffs[i] = pObjs[i].toOneOffEntry(oracleHomePath);

                OneOffEntry installedOneOff = PrereqAPI.getInstalledOneOff(oracleHomePath, oneOffs[i].getID());
                if (installedOneOff != null) {
                    oneOffs[i].setAppliedDate(installedOneOff.getAppliedDate());
                }
            }
        } catch (Throwable t) {
            OLogger.printlnOnLogAndVerbose(t.getMessage());
            return (OneOffEntry[]) null;
        }

        // cache the OneOffs we get
        cachedApplyOneOffs = oneOffs;

        return oneOffs;
    }

    /**
     * Builds one PatchObject per ID, in order, each loaded from the home's stored filemap and
     * given its readme and script actions. A null or empty list, or a null element (the error
     * names its position), throws a RuntimeException.
     */
    public static PatchObject[] getPatchesToRollback(String oracleHomePath, String[] patchIDs, String sessionName)
        throws RuntimeException, FileNotFoundException, IOException, Exception {

        StringBuffer buff = new StringBuffer("OPatchUtilHelper::getPatchObjects(String[] ids)");
        OLogger.debug(buff);

        if (patchIDs != null && patchIDs.length != 0) {

            PatchObject[] patchObjects = new PatchObject[patchIDs.length];
            for (int i = 0; i < patchIDs.length; i++) {
                String patchID = patchIDs[i];

                if (patchID == null) {
                    buff = new StringBuffer("Can't construct list of PatchObject. ");
                    buff.append("One of the patch ID at position ").append(i).append(" in the given list is Null.");
                    OLogger.debug(buff);
                    RuntimeException e = new RuntimeException(buff.toString());
                    throw e;
                }
                buff = new StringBuffer("Loading patch ID " + patchID);

                // The filemap location is worked out here only for the debug line; loading finds
                // it again by itself.
                String patchLoc = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, patchID);
                PatchObject po = loadAndInitPatchObject(sessionName, oracleHomePath, patchID);

                buff.append("Loading the patch object from ");
                buff.append(patchLoc);
                OLogger.debug(buff);
                patchObjects[i] = po;

            }
            return patchObjects;
        } else {
            buff = new StringBuffer("Can't construct list of PatchObject. ");
            buff.append("Given list of patch IDs is either Null or empty.");
            OLogger.debug(buff);
            RuntimeException e = new RuntimeException(buff.toString());
            throw e;
        }
    }

    /**
     * Reads the home's RAC type, takes the local, min-downtime, all-node and silent flags from
     * OPatchEnv, asks Rules for a patch order from them plus the caller's rolling value, and lets
     * RacProcessor run the shutdown logic. RacProcessor's node selection is returned to the
     * caller.
     */
    public static RacProcessor.MinDowntimeNodeSelection promptForShutdown(String oracleHomePath,
        IIPMReadServices readServices, String sessionName, boolean rolling, boolean shutdown, String shutdownMsg) {

        Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
        Rac.RacType racType = rac.getInstance(readServices);

        boolean local = OPatchEnv.isLocal();
        boolean minDowntime = OPatchEnv.isMinDowntime();
        boolean allNode = OPatchEnv.isAllNode();
        boolean silent = OPatchEnv.isSilent();
        String localNode = racType.getLocalNode();

        String[] remoteNodes = racType.getRemoteNodes();

        Rules.RacPatchOrder order = Rules.getRacPatchOrder(racType, local, rolling, minDowntime, allNode, silent);

        return RacProcessor.shutDownLogicsForProcessLocal(sessionName, oracleHomePath, racType, order, localNode,
            remoteNodes, shutdown, shutdownMsg);

    }

    /**
     * Same inputs as promptForShutdown, except that rolling is always false and shutdown always
     * true; it hands the result to RacProcessor's startup logic and returns nothing.
     */
    public static void promptForStartup(String oracleHomePath, IIPMReadServices readServices) {

        RacProcessor.MinDowntimeNodeSelection selects = null;

        Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
        Rac.RacType racType = rac.getInstance(readServices);

        boolean local = OPatchEnv.isLocal();
        boolean minDowntime = OPatchEnv.isMinDowntime();
        boolean allNode = OPatchEnv.isAllNode();
        boolean silent = OPatchEnv.isSilent();
        boolean rolling = false; // we only start up non-rolling DBs
        boolean shutdown = true;
        String localNode = racType.getLocalNode();

        String[] remoteNodes = racType.getRemoteNodes();

        Rules.RacPatchOrder order = Rules.getRacPatchOrder(racType, local, rolling, minDowntime, allNode, silent);

        RacProcessor.startupLogicsForProcessLocal(racType, order, localNode, remoteNodes, shutdown);
    }

    /**
     * Checks whether the merged patch applies to the home's platform, logging an error or, when
     * Rules allows continuing, a warning. Returns the same mergedPatchObject it was given.
     */
    public static MergedPatchObject componentPrereqCheck(IIPMReadServices readServices,
        MergedPatchObject mergedPatchObject) throws RuntimeException, IOException, UnsupportedOperationException {
        StringBuffer buff = new StringBuffer("OPatchUtilHelper::componentPrereqCheck()");
        OLogger.debug(buff);
        PatchComponent[] presentReqComponents = null;
        PatchComponent[] presentOptComponents = null;
        boolean compMissing = false;
        String oracleHomePath = readServices.getOracleHomePath();
        String msg = "";
        try {
            boolean patchCompatible = PatchObjectUtil.patchApplicableOnPlatform(oracleHomePath, readServices,
                mergedPatchObject);
            if (!patchCompatible) {
                if (!Rules.shouldIgnoreErrorToContinue()) {
                    msg = OLogger.error("OUI-67020",
                        new Object[]{mergedPatchObject.getPatchID(), oracleHomePath});
                    throw new UnsupportedOperationException(msg);
                } else {
                    OLogger.warn("OUI-67020",
                        new Object[]{mergedPatchObject.getPatchID(), oracleHomePath});
                }
            }

            readServices.getInstalledComponents();

            PatchComponent[] reqComponents = mergedPatchObject.getRequiredPatchComponents();
            PatchComponent[] optComponents = mergedPatchObject.getOptionalPatchComponents();

            buff = new StringBuffer("ApplySession searches for required compoments.");
            OLogger.debug(buff);
        } catch (Exception e) {
        }
        return mergedPatchObject;
    }

    /**
     * Gives a parallel array of patch locations; null input gives null, not an empty array.
     */
    public static String[] getPatchLocs(PatchObject[] pObjs) {
        if (pObjs != null) {
            String[] patchLocs = new String[pObjs.length];
            for (int i = 0; i < pObjs.length; i++) {
                patchLocs[i] = pObjs[i].getPatchLocation();
            }
            return patchLocs;
        }
        return null;
    }

    /**
     * Keeps the caller's array as it is; a null here makes isAutoRollbackNeeded return false.
     */
    public static void setAutoRollbackOneOffs(OneOffEntry[] oneOffs) {
        autoRollbackOneOffs = oneOffs;
    }

    /**
     * Convenient method
     */
    public static void setAutoRollbackOneOffs(PatchObject[] patches, String oracleHome) {
        int size = patches.length;
        // An empty patches array leaves the earlier auto-rollback list in place instead of
        // clearing it.
        if (size > 0) {
            autoRollbackOneOffs = new OneOffEntry[size];
            for (int i = 0; i < size; i++) {
                autoRollbackOneOffs[i] = patches[i].toOneOffEntry(oracleHome);
            }
        }
    }

    /**
     * Convenient method
     */
    public static void setNRollbackOneOffs(PatchObject[] patches, String oracleHome) {
        int size = patches.length;
        // As with auto rollback, an empty array keeps the previous nrollback list.
        if (size > 0) {
            nrollbackOneOffs = new OneOffEntry[size];
            for (int i = 0; i < size; i++) {
                nrollbackOneOffs[i] = patches[i].toOneOffEntry(oracleHome);
            }
        }
    }

    /**
     * Set patch ids that have been rollbacked
     * @param rollbackPatchIds
     */
    public static void setNRollbackPatchIds(Set<String> rollbackPatchIds) {
        nrollbackPatchIds = rollbackPatchIds;
    }

    /**
     * Get patch ids of patches being rollbacked
     * @return the nrollbackPatchIds
     */
    public static Set<String> getNRollbackPatchIds() {
        return nrollbackPatchIds;
    }
    
    /**
     * Convenient method to serve for napply
     */
    public static void setCachedApplyOneOffs(PatchObject[] patches, String oracleHome) {
        int size = patches.length;
        // An empty array keeps the previous cache; otherwise the cache is rebuilt from the
        // patches.
        if (size > 0) {
            cachedApplyOneOffs = new OneOffEntry[size];
            for (int i = 0; i < size; i++) {
                cachedApplyOneOffs[i] = patches[i].toOneOffEntry(oracleHome);
            }
        }
    }

    public static OneOffEntry[] getAutoRollbackOneOffs() {
        return autoRollbackOneOffs;
    }

    /**
     * The first call after resetSession or destroyObject returns the current list and copies it
     * into autoRollbackOneOffsToCleanUp. Later calls empty autoRollbackOneOffs and return null.
     * Example: with [A] set, the first call returns [A], the second returns null, and
     * isAutoRollbackNeeded is then false, while the cleanup copy still holds [A].
     */
    public static OneOffEntry[] getAutoRollbackOneOffsIfNotRead() {

        if (readAutoRollbackList) {
            autoRollbackOneOffs = new OneOffEntry[0];
            return null;
        }

        readAutoRollbackList = true;

        autoRollbackOneOffsToCleanUp = autoRollbackOneOffs;
        return autoRollbackOneOffs;
    }

    /**
     * Only clears the read flag; unlike destroyObject it keeps every array.
     */
    public static void resetSession() {
        readAutoRollbackList = false;
    }

    /**
     * Get the PatchObjects for all the one offs that need to be auto rolled
     * back
     */
    public static PatchObject[] getAutoRollbackPatchObjects(String oracleHomePath) {
        // Each entry is loaded by its triplet ID through the home-based loader; "NApply" is the
        // session name that a load error reports. A failure ends the whole call.
        PatchObject[] patchObjects = new PatchObject[autoRollbackOneOffs.length];
        for (int i = 0; i < autoRollbackOneOffs.length; i++) {
            String patchID = autoRollbackOneOffs[i].getTripletID();
            PatchObject po = loadPatchObject("NApply", oracleHomePath, patchID);
            patchObjects[i] = po;
        }
        return patchObjects;
    }

    /**
     * Check if there are any patches that need to be auto rolled back
     */
    public static boolean isAutoRollbackNeeded() {
        // Both null and an empty array mean no auto rollback is needed.
        return autoRollbackOneOffs == null ? false : autoRollbackOneOffs.length == 0 ? false : true;

    }

    /**
     * Calls seven RacFileMerger steps in a fixed order against the storage area of cookedPatchID;
     * an IOException from any step stops the steps after it.
     */
    protected static void generateRacFiles(String oracleHomePath, PatchObject[] apPatchObjects, String cookedPatchID,
        String sessionName) throws IOException {

        StringBuffer buff = new StringBuffer("OPatchUtilHelper::generateRacFiles()");
        OLogger.debug(buff);

        RacFileMerger.createCopyDir(oracleHomePath, cookedPatchID, apPatchObjects);
        RacFileMerger.createCopyFile(oracleHomePath, cookedPatchID, apPatchObjects);
        RacFileMerger.createRemoveDir(oracleHomePath, cookedPatchID, apPatchObjects);
        RacFileMerger.createRemoveFile(oracleHomePath, cookedPatchID, apPatchObjects);
        RacFileMerger.createRemoteCommandFile(oracleHomePath, cookedPatchID, apPatchObjects);
        RacFileMerger.createMakeFile(oracleHomePath, cookedPatchID, apPatchObjects);
        RacFileMerger.createModeFile(oracleHomePath, cookedPatchID, sessionName);
    }

    /**
     * For one patch storage subdirectory, removes its backup, rac and scratch subdirectories, its
     * restore script, and make.txt unless no-relink is set. A path that is missing or not a
     * directory makes it return at once. The library backup path comes from OPatchEnv, not from
     * dirToBeDeleted, so the first call that finds it deletes it.
     */
    protected static void cleanupBackupArea(String oracleHomePath, String dirToBeDeleted) {

        Path dFile = WrapperFactory.getNioServiceWrapper().getPath(dirToBeDeleted);
        if (!(Files.exists(dFile) && Files.isDirectory(dFile))) {
            return;
        }

        String backupDirPath = dFile.toAbsolutePath().toString() + File.separator + "backup";
        Path backupDirFile = WrapperFactory.getNioServiceWrapper().getPath(backupDirPath);
        String restoreFile = "";
        if (OPatchEnv.isWindows()) {
            restoreFile = "restore.bat";
        } else {
            restoreFile = "restore.sh";
        }

        String restoreFilePath = dFile.toAbsolutePath().toString() + File.separator + restoreFile;
        Path restoreFileObj = WrapperFactory.getNioServiceWrapper().getPath(restoreFilePath);

        String makeFilePath = dFile.toAbsolutePath().toString() + File.separator + "make.txt";
        Path makeFileObj = WrapperFactory.getNioServiceWrapper().getPath(makeFilePath);

        String racDirPath = dFile.toAbsolutePath().toString() + File.separator + "rac";
        Path racDirObj = WrapperFactory.getNioServiceWrapper().getPath(racDirPath);

        String scratchDirPath = dFile.toAbsolutePath().toString() + File.separator + "scratch";
        Path scratchDirObj = WrapperFactory.getNioServiceWrapper().getPath(scratchDirPath);

        String rLibBackupPath = OPatchEnv.getRLibBackupDir();
        Path rLibBackupObj = WrapperFactory.getNioServiceWrapper().getPath(rLibBackupPath);

        if (Files.exists(backupDirFile)) {
            OPatchSessionHelper.deleteRecurse(backupDirPath);
        }

        if (Files.exists(racDirObj)) {
            OPatchSessionHelper.deleteRecurse(racDirPath);
        }

        if (Files.exists(scratchDirObj)) {
            OPatchSessionHelper.deleteRecurse(scratchDirPath);
        }

        if (Files.exists(restoreFileObj)) {
            OPatchSessionHelper.deleteRecurse(restoreFilePath);
        }

        if (Files.exists(rLibBackupObj)) {
            OPatchSessionHelper.deleteRecurse(rLibBackupPath);
        }
        
        // With no-relink set, this notice is printed on every call, once per directory scanned.
        if (OPatchEnv.isNolink()) {
            OLogger.println("Option -no_relink is specified, so OPatch will not clean up the make file.");
        }
        
        if (!OPatchEnv.isNolink()) {
            if (Files.exists(makeFileObj)) {
                OPatchSessionHelper.deleteRecurse(makeFilePath);
            }
        }
    }

    /**
     * Deletes patch storage directories whose patches are no longer in the inventory; it returns
     * without doing anything when the read services cannot be had or the inventory is not loaded.
     * Snowball homes are emptied except for the unzip directories. Otherwise the session type
     * decides which directories are candidates: rollback deletes the session's cooked ID, util
     * nrollback the nrollback list, util napply and apply the auto-rollback snapshot, and util
     * cleanup every subdirectory. Any candidate whose cooked ID the inventory still lists is kept.
     */
    public static void cleanupPatchStorage(String oracleHomePath) {
        IIPMReadServices readServices = null;
        String patchStoragePath = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath);
        String sessionType = OPatchEnv.getSessionType();
        String utilOption = OPatchEnv.getUtilOption();

        try {
            readServices = PrereqSession.getReadServices(oracleHomePath);
        } catch (Throwable t) {
            return;
        }

        if (!readServices.isInventoryLoaded()) {
            return;
        }

        // The model code here comes from OPatchEnv's home, not from the oracleHomePath argument.
        if (PatchingModel.returnModelCode(OPatchEnv.getOracleHome()) == 2) {
            // in case of snowball, empty the patch storage area except
            // for the unzip directories
            OLogger.println("OPatchUtilHelper::Clean .patch_store of snowball...");
            List<String> filter = new ArrayList<String>();
            filter.add("unzip_action");
            filter.add("patch_unzip");
            // The filter names the two unzip directories that are kept while the rest is emptied.
            OPatchSessionHelper.emptyDirectory(patchStoragePath, true, filter);
            return;
        }

        // existed patches can be a superset of the
        // patch storage directories as those directories could have
        // been created for a patch other than the ones
        // that we are rolling back or NApply or NRollback list.
        // so just check against the inventory should suffice
        // here as they are exclusive set of patchstorage directory

        HashMap<String, String> existedPatches = new HashMap<String, String>();

        // active patches
        OneOffEntry[] activePatches = readServices.getInstalledPatches();

        // inactivePatches
        OneOffEntry[] inactivePatches = readServices.getInactivePatches();

        // Active and inactive patches both count as existing; null entries are skipped, and only
        // the keys are looked up below.
        for (OneOffEntry oneOff : activePatches) {
            if (oneOff != null) {
                String cookedPatchId = oneOff.getCookedPatchID();
                String id = oneOff.getPatchID();
                existedPatches.put(cookedPatchId, id);
            }
        }

        for (OneOffEntry oneOff : inactivePatches) {
            if (oneOff != null) {
                String cookedPatchId = oneOff.getCookedPatchID();
                String id = oneOff.getPatchID();
                existedPatches.put(cookedPatchId, id);
            }
        }

        StringBuilder buff = new StringBuilder(patchStoragePath);
        buff.append(File.separator);
        // len marks the end of "<ps>/". Each setLength(len) cuts the buffer back before a cooked
        // ID is appended, so "<ps>/123" is followed by "<ps>/456", not "<ps>/123456".
        int len = buff.length();

        if (sessionType.equals("rollback")) {
            String cookedPatchId = OPatchEnv.getCookedPatchID();
            if (!existedPatches.containsKey(cookedPatchId)) {
                buff.setLength(len);
                buff.append(cookedPatchId);
                OPatchSessionHelper.deleteRecurse(buff.toString());
            }
        } else if (sessionType.equals("util")
                && utilOption.equals("nrollback")) {
            int size = nrollbackOneOffs.length;

            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    String cookedPatchId = nrollbackOneOffs[i].getCookedPatchID();
                    if (!existedPatches.containsKey(cookedPatchId)) {
                        buff.setLength(len);
                        buff.append(cookedPatchId);
                        OPatchSessionHelper.deleteRecurse(buff.toString());
                    }

                }
            }
        } else if (sessionType.equals("util") && utilOption.equals("napply")
                || sessionType.equals("apply")) {
            int size = autoRollbackOneOffsToCleanUp.length;

            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    String cookedPatchId = autoRollbackOneOffsToCleanUp[i].getCookedPatchID();
                    String id = autoRollbackOneOffsToCleanUp[i].getPatchID();
                    if (!existedPatches.containsKey(cookedPatchId)) {
                        buff.setLength(len);
                        buff.append(cookedPatchId);
                        OPatchSessionHelper.deleteRecurse(buff.toString());
                    }
                }
            }
        } else if (sessionType.equals("util")
                && utilOption.equals("cleanup")) {
            Path patchStorageFile = WrapperFactory.getNioServiceWrapper().getPath(patchStoragePath);
            if (Files.exists(patchStorageFile)) {
                DirectoryStream<Path> subDirs = null;

                try {
                    subDirs = Files.newDirectoryStream(patchStorageFile);
                } catch (IOException e) {
                    OLogger.debug(e.getMessage());
                }

                for (Path subDirPath : subDirs) {
                    String subDir = subDirPath.getFileName().toString();
                    buff.setLength(len);
                    buff.append(subDir);
                    // Given NApply, 123 (in inventory), 456 (not in inventory) and a plain file
                    // x.txt, only <ps>/456 is deleted.
                    if (!subDir.equals("NApply")
                            && !subDir.equals("NRollback")
                            && Files.isDirectory(WrapperFactory.getNioServiceWrapper().getPath(buff.toString()))
                            && !existedPatches.containsKey(subDir)) {
                        OPatchSessionHelper.deleteRecurse(buff.toString());
                    }
                }
            }
        }

    }

    /**
     * Runs the per-directory backup cleanup on every top-level entry of the storage area (files
     * return at once), goes one level deeper only inside NApply and NRollback, and then calls
     * cleanupPatchStorage. Backup artifacts are therefore removed before whole directories are
     * judged against the inventory.
     */
    protected static void cleanupBackupArea(String oracleHomePath) {
        String patchStorage = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath);

        Path psFile = WrapperFactory.getNioServiceWrapper().getPath(patchStorage);

        if (!Files.exists(psFile)) {
            OLogger.println("No patch storage area for given Oracle Home.");
            return;
        }

        try (DirectoryStream<Path> dirList = Files.newDirectoryStream(psFile)) {
            for (Path dirListPath : dirList) {
                Path currentFile = dirListPath;
                cleanupBackupArea(oracleHomePath, currentFile.toAbsolutePath().toString());
                String dirName = currentFile.getFileName().toString();
                // Only these two container directories hold per-patch subdirectories that are
                // cleaned one level down.
                if (!dirName.equals("NApply") && !dirName.equals("NRollback")) {
                    continue;
                }

                DirectoryStream<Path> dList = null;
                try {
                    dList = Files.newDirectoryStream(currentFile);
                } catch (IOException e) {
                    OLogger.debug(e.getMessage());
                }

                for (Path dListPath : dList) {
                    Path cFile = dListPath;
                    cleanupBackupArea(oracleHomePath, cFile.toAbsolutePath().toString());
                }
            }
        } catch (IOException e) {
            OLogger.debug(e.getMessage());
        }

        cleanupPatchStorage(oracleHomePath);
    }

    /**
     * Fills an NApplyData and stores it in OPatchEnv. With force-conflict set, the installed
     * one-offs are recorded first as the before-state; a failure to read them is ignored and
     * leaves that state unset. Composite detection and the identical-patch lookup run next, and a
     * lookup failure becomes a RuntimeException. GetFinalList runs last, once every field above
     * has been set on data.
     */
    public static NApplyData prepareNApplyData(PatchObject[] piList) {

        NApplyData data = new NApplyData();
        String oracleHomePath = OPatchEnv.getOracleHome();
        // setting the modelCode
        data.setModelCode(PatchingModel.returnModelCode(oracleHomePath));
        boolean fc = OPatchEnv.isForceConflict();

        if (fc) {
            try {
                OneOffEntry[] OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
                data.setBeforePohs(OHOneOffs);
            } catch (Throwable e) {
            }
        }
        // Patches are converted in the given order; the action sets below line up with this array
        // by index.
        OneOffEntry[] inPatch = new OneOffEntry[piList.length];
        for (int i = 0; i < piList.length; i++) {
            inPatch[i] = piList[i].toOneOffEntry(oracleHomePath);
        }
        data.setPatchesToApply(inPatch);
        BuildComposite bc = new BuildComposite(data);
        bc.checkComposite(data);
        if (data.isComposite()) {
            bc.buildCompositeArray(data);
            try {
                data.setCompositeIdenticalPatches(CompositePatchObject.GetIdenticalPatch(data.getCompositeSubArray(),
                    oracleHomePath));
            } catch (Exception e) {
                StringBuffer buff = new StringBuffer(" Fail To set Composite IndenticalPatch for Napply data.");
                buff.append(e.getMessage());
                OLogger.log(null, buff);
                throw new RuntimeException(buff.toString());
            }
        }

        HashSet[] filteredPatchActions = null;

        // One empty action set per input patch, at the same index as its one-off.
        filteredPatchActions = new HashSet[inPatch.length];
        for (int i = 0; i < inPatch.length; i++) {
            filteredPatchActions[i] = new HashSet();
        }
        
        data.setPatchActions(filteredPatchActions);

        GetFinalList gfl = new GetFinalList(data);
        gfl.getFinal(oracleHomePath, data);

        OPatchEnv.setNapplyData(data);

        return data;
    }

    /**
     * newdirs.txt sits at <home>/<storage name>/newdirs.txt and is created if absent. The method
     * must run before newdir is created, because the recording walk stops at the first path that
     * already exists.
     */
    public static void saveNewDirPS(String oracleHomePath, Path newdir) throws IOException {

        OLogger.justlog(OLogger.INFO, "Entering OPatchUtilHelper::saveNewDirPS()");
        String newdirsFileLoc = oracleHomePath + File.separator + OPatchEnv.getPatchStorageName() + File.separator
                + "newdirs.txt";
        Path newdirsPath = Paths.get(newdirsFileLoc);
        if (!Files.exists(newdirsPath)) {
            Files.createFile(newdirsPath);
        }

        saveNewDirPsRecursive(newdirsPath, newdir);
        OLogger.justlog(OLogger.INFO, "Exiting OPatchUtilHelper::saveNewDirPS()");
    }

    /**
     * Records newdir, then each missing ancestor, one per line. Example: when /h/a exists and
     * /h/a/b/c is about to be made, it writes /h/a/b/c and then /h/a/b and stops at /h/a. APPEND
     * without CREATE requires the file to exist, which saveNewDirPS ensures. The bytes use the
     * platform charset, the same one loadNewdirsPS reads with.
     */
    private static void saveNewDirPsRecursive(Path newdirsPath, Path newdir) throws IOException {
        OLogger.justlog(OLogger.INFO, "Entering OPatchUtilHelper::saveNewDirPsRecursive()");
        if (Files.exists(newdir)) {
            return;
        }

        Path parent = newdir.getParent();

        String newdirString = newdir.toString() + System.getProperty("line.separator");
        Files.write(newdirsPath, newdirString.getBytes(), StandardOpenOption.APPEND);
        OLogger.justlog(OLogger.INFO, "Just wrote: " + newdirString + " to file: " + newdirsPath.toString());

        saveNewDirPsRecursive(newdirsPath, parent);
        OLogger.justlog(OLogger.INFO, "Exiting OPatchUtilHelper::saveNewDirPsRecursive()");
    }

    /**
     * Reads every recorded path into newdirsList. A missing file leaves the list as it was (null
     * if never loaded); a read error becomes a RuntimeException.
     */
    public static void loadNewdirsPS(String oracleHomePath) {
        OLogger.justlog(OLogger.INFO, "Entering OPatchUtilHelper::loadNewdirsPS()");
        String newdirsFileLoc = oracleHomePath + File.separator + OPatchEnv.getPatchStorageName() + File.separator
                + "newdirs.txt";

        Path newdirsFilePath = Paths.get(newdirsFileLoc);

        if (!Files.exists(newdirsFilePath)) {
            OLogger.justlog(OLogger.INFO, "File " + newdirsFileLoc
                    + " does not exists (meaning no new directory has been added, so no deleting.");
            return;
        }

        try {
            newdirsList = Files.readAllLines(newdirsFilePath, Charset.defaultCharset());
        } catch (IOException e) {
            throw new RuntimeException("Failed to load new dirs from newdirs.txt to newdirs list");
        }
        OLogger.justlog(OLogger.INFO, "Exiting OPatchUtilHelper::loadNewdirsPS()");
    }

    /**
     * Removes newdir if it is empty and recorded, then tries its parent. It stops at the first
     * directory that is not empty or not recorded, or when the list was never loaded. Matching
     * uses exact Path.toString text. Example: with /h/a/b/c and /h/a/b recorded, emptying c
     * deletes c, then b, and stops at /h/a. On Windows the delete is skipped but the entry is
     * still dropped; the parent then still holds it and is not empty, so the walk stops there.
     */
    public static void checkAndRemoveNewDirs(Path newdir) throws IOException {
        OLogger.justlog(OLogger.INFO, "Entering OPatchUtilHelper::checkAndRemoveNewDirs()");
        DirectoryStream<Path> dirStream = Files.newDirectoryStream(newdir);

        if (dirStream.iterator().hasNext()) {
            OLogger.justlog(OLogger.INFO, "Directory " + newdir.toString() + " is not empty, so no deleting yet.");
            return;
        }

        if (newdirsList == null) {
            return;
        }

        if (!newdirsList.contains(newdir.toString())) {
            OLogger.justlog(OLogger.INFO, "Directory " + newdir.toString()
                    + " does not exists in newdirs.txt. "
                    + "(meaning this is no new directory, so no deleting.");
            return;
        }

        // The parent is taken before the delete so the walk can move upward afterward.
        Path parent = newdir.getParent();
        if (!OPatchEnv.isWindows()) {
            Files.delete(newdir);
        }
        OLogger.justlog(OLogger.INFO, "Directory " + newdir.toString() + " has been deleted from oracle home");

        newdirsList.remove(newdir.toString());

        checkAndRemoveNewDirs(parent);

        OLogger.justlog(OLogger.INFO, "Exiting OPatchUtilHelper::checkAndRemoveNewDirs()");
    }

    /**
     * Writes the in-memory list, after removals, to newdirs.txt_tmp, deletes the old file and
     * renames the temp file into its place. An empty list leaves an empty file. Nothing happens if
     * the file is missing or the list was never loaded.
     */
    public static void updateNewdirsTxtPS(String oracleHomePath) {
        OLogger.justlog(OLogger.INFO, "Entering OPatchUtilHelper::updateNewdirsTxtPS()");
        String newdirsFileLoc = oracleHomePath + File.separator + OPatchEnv.getPatchStorageName() + File.separator
                + "newdirs.txt";

        Path newdirsFilePath = Paths.get(newdirsFileLoc);
        if (!Files.exists(newdirsFilePath) || newdirsList == null) {
            OLogger.justlog(OLogger.INFO, "File " + newdirsFileLoc + " does not exists. No updating needed");
            return;
        }

        File newdirsFile = new File(newdirsFileLoc);
        File tempFile = new File(newdirsFileLoc + "_tmp");

        Path tempFilePath = Paths.get(newdirsFileLoc + "_tmp");
        try {
            // Files.createFile fails if a newdirs.txt_tmp is already present, and that failure
            // becomes a RuntimeException before the real file is touched.
            Files.createFile(tempFilePath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temp newdirs.txt_tmp file. " + "Exception:" + e.getMessage());
        }

        for (String s : newdirsList) {
            String newdirString = s + System.getProperty("line.separator");
            try {
                Files.write(tempFilePath, newdirString.getBytes(), StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new RuntimeException("Failed to write: " + newdirString + " to file: " + tempFilePath.toString()
                        + " with exception: " + e.getMessage());

            }
            OLogger.justlog(OLogger.INFO, "Just wrote: " + newdirString + " to file: " + tempFilePath.toString());

        }

        // The original must be gone before renameTo, which on some platforms will not replace an
        // existing target.
        if (newdirsFile.exists()) {
            newdirsFile.delete();
        }

        tempFile.renameTo(newdirsFile);

        OLogger.justlog(OLogger.INFO, "Exiting OPatchUtilHelper::updateNewdirsTxtPS()");
    }

    /**
     * Only constructs an instance and does nothing else.
     */
    public static void main(String args[]) {
        new OPatchUtilHelper();
    }
}
