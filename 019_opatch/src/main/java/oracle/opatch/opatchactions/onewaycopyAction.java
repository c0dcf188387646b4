/*
 * Copies one file from a patch's files directory (files_online when the environment is online) to
 * a relative directory and name under a home path, and supports checking, backing up, verifying
 * and restoring that copy. The constructor fills the fields from parsed argument lists, and every
 * path method builds strings from those fields without touching the file system. A caller checks
 * applicable, may take a backup with backupForRestore, then calls apply; apply throws if the
 * source is missing, since it relies on that earlier check. verify and restore come afterwards and
 * compare the two files or copy the backup back. Backups and new-file markers are both named by
 * fileName under per-patch directories from OPatchEnv, so backupForRestore, restorable and restore
 * must be given the same cookedPatchID.
 */
package oracle.opatch.opatchactions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import oracle.opatch.Applicable;
import oracle.opatch.ConflictDetectable;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OUIReplacer;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.RemoteShellPropagate;
import oracle.opatch.Restorable;
import oracle.opatch.Rules;
import oracle.opatch.SystemCall;
import oracle.opatch.Verifiable;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictHandler;
import oracle.opatch.opatchutil.DeltaFileProcessor;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Rollback-related methods here are no-ops or return empty strings, while restore copies a saved
 * backup back over the destination.
 */
public class onewaycopyAction extends OrderedPatchAction implements Restorable,
        Applicable, RemoteShellPropagate, ConflictDetectable, Verifiable {
    /**
     * Name the copied file gets inside the destination directory, stored exactly as given in the
     * name argument.
     */
    private String copyName;

    /**
     * Directory relative to the home path, after PatchObjectUtil.filterString; getParentDirPath
     * joins it under the home path.
     */
    private String path;

    /**
     * Path of the source below the patch files directory, converted to platform separators; it
     * also names the backup file and the new-file marker.
     */
    private String fileName;

    /**
     * Reason recorded by the last failing applicable call and read by getApplicableDesc; stays
     * null until applicable fails.
     */
    private String nonApplicableDesc;

    /**
     * Mode from the mode argument; with the empty string apply, backupForRestore and restore never
     * change permissions, while a non-empty mode on non-Windows also lets applicable accept a
     * read-only destination.
     */
    private String permission = "";

    /**
     * The action's target does not contain full path. NOTE_1: filename is the
     * name of the file under the patch's "files" directory. NOTE_2: path is
     * the relative path under ORACLE_HOME. NOTE_3: copy name is the name of
     * the file that gets copied into orahome.
     */

    public onewaycopyAction(PatchComponent pc, ArrayList argNames,
            ArrayList argValues, Integer lineNumber) throws NullPointerException,
            Exception, RuntimeException {
        // The line number is kept by the superclass and shows up in toString.
        super(pc, lineNumber.intValue());

        // Values are collected in locals first so the required-argument check runs before any
        // field is set.
        String copyName = null;
        String path = null;
        String fileName = null;

        // Initialization
        if (argNames.size() != argValues.size()) {
            // The failure here indicates that our implementation of the
            // parser gives us a wrong state.
            throw new RuntimeException(
                    "Unknown arguments passed for onewaycopyAction");
        }

        // assign values to our member vairables;
        for (int i = 0; i < argNames.size(); i++) {
            // should not throw exception here, because the parser already
            // prevented this fact
            String arg = (String) argNames.get(i);
            String val = (String) argValues.get(i);
            // Names and values are parallel lists matched by index; unknown names are ignored and
            // a repeated name keeps its last value. mode writes the field directly and shaolue is
            // handed to setHashValue right away.
            if (arg.equals("name"))
                copyName = val;
            if (arg.equals("path"))
                path = val;
            if (arg.equals("file_name"))
                fileName = val;
            if (arg.equals("mode"))
                permission = val;
            if (arg.equals("shaolue"))
                super.setHashValue(val);
        }

        // check
        if ((copyName == null) || (path == null) || (fileName == null)) {
            // The message appends each missing argument without separators, e.g. only path missing
            // gives "The copy action is nullThe file path is null".
            String errMsg = "The copy action is null";
            if (copyName == null) {
                errMsg += "The copy name is null";
            }
            if (path == null) {
                errMsg += "The file path is null";
            }
            if (fileName == null) {
                errMsg += "The file name is null";
            }
            NullPointerException ne = new NullPointerException(errMsg);
            throw ne;
        }

        // filter the ORACLE_HOME relative path and the filename
        try {
            // copyName is kept raw, path is filtered and fileName gets platform separators, so
            // equals, hashCode and every path method see these stored forms.
            this.copyName = copyName;

            String tmp = PatchObjectUtil.filterString(path);
            this.path = tmp;

            // need to adjust windows path / to \ for fileName
            tmp = PatchObjectUtil.getPlatformDependentPath(fileName);
            this.fileName = tmp;
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Returns true if the destination file didn't exist prior to applying, or
     * if destination file was first created by patching this patch, false
     * otherwise.
     */
    public boolean isNewFile(String oracleHomePath, String cookedPatchID,
            boolean beforeApply) {
        StringBuffer buff = null;

        if (beforeApply) {
            // Before apply, newness is just whether the destination file exists, e.g. an existing
            // /h/bin/tool means the file is not new.
            Path copyFile = WrapperFactory.getNioServiceWrapper().getPath(
                    getParentFilePath(oracleHomePath));
            if (Files.exists(copyFile)) {
                buff = new StringBuffer("File \"");
                buff.append(copyFile.toString());
                buff.append("\" is not a new file.\n");
                OLogger.debug(buff);
                return false;
            }

            buff = new StringBuffer("File \"");
            buff.append(copyFile.toString());
            buff.append("\" is a new file.\n");
            OLogger.debug(buff);
            return true;
        }

        // look for the marker file in the rollback directory
        StringBuffer tmpFile = new StringBuffer(OPatchEnv
                .getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        // After apply, newness is read from a marker named fileName + "_opatch_" + cookedPatchID
        // in the rollback directory, e.g. fileName lib/x.so with ID 123 gives
        // <rollbackDir>/lib/x.so_opatch_123.
        tmpFile.append(File.separator);
        tmpFile.append(fileName);
        tmpFile.append("_opatch_");
        tmpFile.append(cookedPatchID);
        Path copyFile = WrapperFactory.getNioServiceWrapper().getPath(
                tmpFile.toString());

        if (Files.exists(copyFile)) {
            buff = new StringBuffer("File \"");
            buff.append(copyFile.toString());
            buff.append("\" is present, so its a new file.\n");
            OLogger.debug(buff);
            return true;
        }

        buff = new StringBuffer("File \"");
        buff.append(copyFile.toString());
        buff.append("\" is not present, so its not a new file.\n");
        OLogger.debug(buff);
        return false;
    }

    public String getCopyName() {
        return copyName;
    }

    public String getPath() {
        return path;
    }

    public String getFilename() {
        return fileName;
    }

    /**
     * Returns ${patchLoc}/files/filename, or the files_online variant for an
     * online patch.
     */
    public String getSourceFile(String patchLocation) {
        // A null patch location becomes the separator, so the result starts with two separators,
        // e.g. //files/lib/x.so on Unix.
        if (patchLocation == null) {
            patchLocation = File.separator;
        }

        // dont want to create a file object. 
        // instead just create a string and concatenate patch loc, files and filename
        // e.g patchLocation \ files \ fileName
        StringBuffer buff = new StringBuffer(patchLocation);
        String new_path = "";
        buff.append(File.separator);
        buff.append("files");
        buff.append(File.separator);
        
        // Example: patch location /p/files_x and fileName lib/files.so; the part after the
        // location is /files/lib/files.so, its first files becomes files_online, giving
        // /p/files_x/files_online/lib/files.so, whereas replacing in the whole string would have
        // changed the location.
        if(OPatchEnv.isOnline()){
            buff.append(fileName);
            new_path = buff.toString();
            // Only the "files" directory segment after the patch location becomes "files_online";
            // the patch location itself is kept as given.
            new_path = patchLocation + new_path.substring(patchLocation.length())
                    .replaceFirst("files", "files_online");
            OLogger.printlnOnLog("Online Patch sourcefile path : " +new_path);

            return new_path;
        }else{
            // Offline result is <patchLocation>/files/<fileName>, e.g. /p/1/files/lib/x.so.
            buff.append(fileName);
            return buff.toString();
        }
    }

    /**
     * This form returns only copyName, not a path; getApplicableDesc and getChildPath use it.
     */
    public String getSourceFile() {
        return copyName;
    }

    /**
     * Full destination file, e.g. home /h, path bin and copyName tool give /h/bin/tool; the result
     * always holds at least two separators, so it is never empty.
     */
    public String getParentFilePath(String oracleHomePath) {
        StringBuffer buff = new StringBuffer(getParentDirPath(oracleHomePath));
        buff.append(File.separator);
        buff.append(copyName);
        return buff.toString();
    }

    public String getParentDirPath(String oracleHomePath) {

        // A null home becomes the separator, so the result starts with two separators.
        if (oracleHomePath == null) {
            oracleHomePath = File.separator;
        }
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator);
        buff.append(path);
        return buff.toString();
    }

    public String getPermission() {
        return permission;
    }
    
    /**
     * Replaces the mode read later by applicable, apply, backupForRestore and restore.
     */
    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * Uses placeholder roots instead of real paths; in online mode the getSourceFile call also
     * writes a log line.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("[onewaycopyAction: copyName=\"");
        buff.append(copyName);
        buff.append("\", path=\"");
        buff.append(path);
        buff.append("\", fileName=\"");
        buff.append(fileName);
        buff.append("\", lineNumer=\"");
        buff.append(String.valueOf(lineNumber));
        buff.append("\", parentPath=\"");
        buff.append(getParentFilePath("%ORACLE_HOME%"));
        buff.append("\", sourcePath=\"");
        buff.append(getSourceFile("%patch_path%"));
        buff.append("\", mode=\"");
        buff.append(getPermission());
        buff.append("\" rawonewaycopyAction=\" ");
        buff.append(getRawActionEntry());
        buff.append("\"]");
        return buff.toString();
    }

    /**
     * Always true, since rollback itself does nothing for this action.
     */
    public boolean rollbackable(String oracleHomePath, String cookedPatchID) {
        return true;
    }

    /**
     * Checks that a backup can be taken: the destination, which is the file apply will overwrite,
     * must be readable if it exists, and the backup directory for cookedPatchID must exist or be
     * creatable and be writable.
     */
    public boolean restorable(String oracleHomePath, String cookedPatchID) {
        StringBuffer buff = new StringBuffer("onewaycopyAction::restorable()");
        OLogger.debug(buff);
        String source = getParentFilePath(oracleHomePath);
        String backupDir = OPatchEnv.getBackupDirectoryPath(oracleHomePath,
                cookedPatchID);
        StringBuffer path = new StringBuffer(backupDir);
        path.append(File.separator);
        path.append(fileName);
        String dst = path.toString();
        buff = new StringBuffer("  Action details: src = \"");
        buff.append(source);
        buff.append("\", dst = \"");
        buff.append(dst);
        buff.append("\"");
        OLogger.debug(buff);
        // if the source file exists, but not readable. return false
        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(source);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        // A missing destination passes here because backupForRestore simply skips it.
        if (Files.exists(srcFile)) {
            if (!Files.isReadable(srcFile)) {
                return false;
            }
        }

        // if the parent directory does not exists, need to create one.
        Path parentFile = dstFile.getParent();
        if (!Files.exists(parentFile)) {
            try {
                // Creating the directory is a side effect that stays even if false is returned
                // below; an IOException means no backup is possible.
                Files.createDirectories(parentFile);
            } catch (IOException e) {
                return false;
            }
        }

        // True only when the backup directory now exists and is writable.
        if (Files.exists(parentFile) && Files.isWritable(parentFile)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Backs up the file that is applied to in case of restore. This is done
     * before apply call.
     */
    public void backupForRestore(String oracleHomePath, String cookedPatchID)
            throws RuntimeException {
        StringBuffer buff = new StringBuffer(
                "onewaycopyAction::backupForRestore()");
        OLogger.debug(buff);
        // The backup goes to <backupDir>/fileName, the same path restorable checked and restore
        // reads.
        String source = getParentFilePath(oracleHomePath);
        buff = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath,
                cookedPatchID));
        buff.append(File.separator);
        buff.append(fileName);

        String dst = buff.toString();

        // if the file does not exist, just return, no more work.
        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(source);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        // An unreadable destination is skipped as well, so no backup exists and restore later
        // leaves the copied file in place.
        if (!Files.exists(srcFile) || !Files.isReadable(srcFile)) {
            buff = new StringBuffer(
                    "onewaycopyAction::backupForRestore(): source file \"");
            buff.append(source);
            buff.append("\" not exist, do not back up");
            OLogger.debug(buff);
            return;
        }

        try {
            buff = new StringBuffer(
                    "onewaycopyAction::backupForRestore(): back up \"");
            buff.append(source);
            buff.append("\" to \"");
            buff.append(dst);
            buff.append("\"");
            OLogger.debug(buff);

            // On non-Windows an existing read-only backup is first given the configured mode so it
            // can be overwritten; with no mode it is left as is.
            if ((!OPatchEnv.isWindows()) && Files.exists(dstFile) &&
                (!Files.isWritable(dstFile)) && (!"".equals(permission))) {
                OUIReplacer.setPermission(dst.toString(), permission);
            }
            // now do the backup
            SystemCall.backupFile(srcFile, dstFile);

        } catch (Throwable t) {
            // Any Throwable, errors included, becomes a RuntimeException with the original message
            // and stack trace, matching the declared throws clause.
            RuntimeException e = new RuntimeException(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            throw e;
        }
    }

    public void restore(String oracleHomePath, String sessionID, boolean apply,
            boolean rollback, String cookedPatchID) throws RuntimeException {
        StringBuffer buff = new StringBuffer("onewaycopyAction::restore()");
        OLogger.debug(buff);

        // find the backed up files from the path
        buff = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath,
                cookedPatchID));
        buff.append(File.separator);
        buff.append(fileName);

        // Source of the restore is the backup file, the destination is the live file, the reverse
        // of backupForRestore.
        String src = buff.toString();

        // The dst file should be the source file. So, reconstruct it.
        String dst = getParentFilePath(oracleHomePath);
        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

        // With no backup, for example because the destination was new or unreadable when
        // backupForRestore ran, nothing happens.
        if (Files.exists(srcFile)) {
            try {
                // make it so a copy of the backedup file gets restored
                buff = new StringBuffer(
                        "onewaycopyAction::restore(): restore file from \"");
                buff.append(src);
                buff.append("\" to \"");
                buff.append(dst);
                buff.append("\"");
                OLogger.debug(buff);

                // Same permission preparation as in backupForRestore, applied to the live
                // destination file.
                if ((!OPatchEnv.isWindows()) && Files.exists(dstFile) &&
                    (!Files.isWritable(dstFile)) && (!"".equals(permission))) {
                    OUIReplacer.setPermission(dst.toString(), permission);
                }
                
                // Now do the action
                SystemCall.copyFile(srcFile, dstFile); // no need for
                                                        // reporting
                                                        // during
                                                        // restore
            } catch (RuntimeException e) {
                throw e;
            }
        }
    }

    /**
     * Describes the backup by the destination path alone.
     */
    public String getBackupForRestoreDesc(String oracleHomePath,
            String cookedPatchID) {
        StringBuffer buff = new StringBuffer();
        buff.append(getParentFilePath(oracleHomePath));
        return buff.toString();
    }

    /**
     * Returns false at the first failed check and records why in nonApplicableDesc; a true result
     * leaves that field untouched. A missing destination directory passes, because apply creates
     * it.
     */
    public boolean applicable(String oracleHomePath, String patchLocation) {
        StringBuffer buff = new StringBuffer("onewaycopyAction::applicable()");
        OLogger.debug(buff);
        String src = getSourceFile(patchLocation);
        String dst = getParentFilePath(oracleHomePath);
        buff = new StringBuffer("  Action details: src = \"");
        buff.append(src);
        buff.append("\", dst = \"");
        buff.append(dst);
        buff.append("\"");
        OLogger.debug(buff);
        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        if (!Files.exists(srcFile) || !Files.isReadable(srcFile)) {
            buff = new StringBuffer(
                    "onewaycopyAction : Source File \"");
            buff.append(src);
            buff.append("\" does not exists or is not readable");
            nonApplicableDesc = buff.toString();
            return (false);
        }

        // now check the direcotry of destination file is either not-exist or
        // writable
        Path parentFile = dstFile.getParent();
        // An existing destination directory must be readable.
        if (Files.exists(parentFile)) {
            if (!Files.isReadable(parentFile)) {
                buff = new StringBuffer("onewaycopyAction : Directory is not readable: \"");
                buff.append(parentFile.toString());
                buff.append("\"");
                nonApplicableDesc = buff.toString();
                return (false);
            }
        }
                
        // now check if the file can be copied if it exist
        // use this function rather than Files.isWriteable
        if (Files.exists(dstFile) && !OPatchSessionHelper
                .CanWrite(oracleHomePath, dstFile)
                    && (OPatchEnv.isWindows() || "".equals(permission))) {
            // Reached when the destination exists and OPatchSessionHelper.CanWrite rejects it;
            // this is fatal on Windows or with no mode, while on other platforms with a mode apply
            // changes the mode before copying, so the check passes.
            buff = new StringBuffer(
                    "onewaycopyAction : Desctination File \"");
            buff.append(dst);
            buff.append("\" is not writeable.");
            nonApplicableDesc = buff.toString();
            return (false);
        }

        // A new destination needs its directory to be writable, if that directory already exists.
        if (!Files.exists(dstFile)) {
            if (Files.exists(parentFile)) {
                if (!Files.isWritable(parentFile)) {
                    buff = new StringBuffer(
                            "onewaycopyAction : Directory is not writeable: \"");
                    buff.append(parentFile.toString());
                    buff.append("\"");
                    nonApplicableDesc = buff.toString();
                    return (false);
                } 
            }
        }

        return true;

    }

    /**
     * A missing source or destination logs a warning and returns false without comparing;
     * otherwise the inherited fileCompare decides, and a mismatch is reported through
     * printVerificationFailure.
     */
    public boolean verify(String oracleHomePath, String patchLocation)
            throws IOException {
        StringBuffer buff = new StringBuffer("onewaycopyAction::verify()");
        OLogger.debug(buff);

        String src = getSourceFile(patchLocation);
        String dst = getParentFilePath(oracleHomePath);

        buff = new StringBuffer("\n(C): Comparing file \"");
        buff.append(src);
        buff.append("\" and \"");
        buff.append(dst);
        buff.append("\"");
        OLogger.log(OLogger.FINE, buff.toString());

        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

        // Check the source file must exist
        if (!Files.exists(srcFile)) {
            buff = new StringBuffer("Source file \"");
            buff.append(src);
            buff.append("\" does not exist.  Can\'t verify.");
            OLogger.log(OLogger.WARNING, buff.toString());
            return false;
        }

        // Check the target file must exist
        if (!Files.exists(dstFile)) {
            buff = new StringBuffer("Destination file \"");
            buff.append(dst);
            buff.append("\" does not exist.  Can\'t verify.");
            OLogger.log(OLogger.WARNING, buff.toString());
            return false;
        }

        InputStream srcStream = Files.newInputStream(srcFile);
        InputStream dstStream = Files.newInputStream(dstFile);

        boolean identical = fileCompare(srcStream, dstStream);

        srcStream.close();
        dstStream.close();

        // Logs the result as TRUE or FALSE before returning it.
        buff = new StringBuffer("  2 files are identical? ");
        buff.append(String.valueOf(identical).toUpperCase());
        OLogger.log(OLogger.FINE, buff.toString());

        if (!identical) {
            printVerificationFailure(this, src, dst);
        }

        return identical;
    }

    /**
     * Copies source to destination unless in report mode; throws RuntimeException when the
     * directory cannot be made in write mode, when the source is missing, or when the copy fails.
     */
    public void apply(String oracleHomePath, String patchLocation)
            throws RuntimeException {
        StringBuffer buff = new StringBuffer("onewaycopyAction::apply()");
        OLogger.debug(buff);
        String src = getSourceFile(patchLocation);
        String dst = getParentFilePath(oracleHomePath);
        buff = new StringBuffer(" onewaycopyAction: src=\"");
        buff.append(src);
        buff.append("\", dst=\"");
        buff.append(dst);
        buff.append("\"");
        OLogger.verbose(this, buff);

        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        Path parentFile = dstFile.getParent();

        DeltaFileProcessor deltaFileProcessor = OUSession.getDeltaFileProcessor();
        // The hash comparison decides whether the delta processor is given this destination
        // through addNApplyDeltaFiles and whether a missing directory is created below.
        boolean sameHash = deltaFileProcessor.compareHash(srcFile, dstFile, this);
        if (!sameHash) {
            deltaFileProcessor.addNApplyDeltaFiles(dst, this);
        }

        // flag to control report/write mode
        boolean report = (!Rules.SystemWrite_continue());
        // report is true when Rules.SystemWrite_continue() returns false; then nothing is written
        // and steps are only logged.
        if (report) {
            buff = new StringBuffer(
                    "onewaycopyAction::apply() in report mode.");
        } else {
            buff = new StringBuffer("onewaycopyAction::apply().");
        }
        OLogger.debug(buff);

        if (!Files.exists(parentFile)) {
            // The directory is created only in write mode with differing hashes; an IOException is
            // only logged, and the check below then throws.
            if (!report && !sameHash) {
                try {
                    Files.createDirectories(parentFile);
                } catch (IOException e) {
                    OLogger.debug("Errors occured while creating the directory \'"+
                            parentFile + "\'");
                }
            } else {
                OLogger.debug("Directory " + parentFile +
                        " no exist. Ignored since we are in analyze mode.");
            }
        }

        // In write mode a still-missing directory is fatal; in report mode it is not checked.
        if (!Files.exists(parentFile) && !report) {
            buff = new StringBuffer(
                    "onewaycopyAction::apply(): cannot mkdirs on parent directory ");
            try {
                // If normalizing throws, the message simply ends without the directory.
                buff.append(parentFile.toAbsolutePath().normalize().toString());
            } catch (Exception e) {
                // No parent, no need for normalizing
            }

            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }
        // Check the source file must exist
        if (!Files.exists(srcFile)) {
            buff = new StringBuffer("onewaycopyAction::apply()");
            buff
                    .append(": the src file is not there.  This should not happen because ");
            buff
                    .append("caller has certified that this onewaycopyAction is applicable. src = ");
            buff.append(src);
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }

        try {
            if (!report) {
                StringBuffer ts = new StringBuffer("Start Copy Action at ");
                OLogger.logTime(ts);

                // Before copying, a read-only destination on non-Windows gets the configured mode
                // so the copy can write it.
                if ((!OPatchEnv.isWindows()) && Files.exists(dstFile) &&
                    (!Files.isWritable(dstFile)) && (!"".equals(permission))) {
                    OUIReplacer.setPermission(dst.toString(), permission);
                }
                // Now do the action
                SystemCall.copyFile(srcFile, dstFile);
                
                // After copying, the mode is set again so the copied file ends with it whether or
                // not it existed before.
                if ((!OPatchEnv.isWindows()) && (!"".equals(permission))) {
                    OUIReplacer.setPermission(dst.toString(), permission);
                }
                
                ts = new StringBuffer("Finish Copy Action at ");
                OLogger.logTime(ts);
            } else {
                buff = new StringBuffer(
                        "onewaycopyAction::apply() skips copying the file from ");
                buff.append(srcFile);
                buff.append(" to ");
                buff.append(dstFile);
                OLogger.debug(buff);
            }
        } catch (RuntimeException e) {
            OLogger.printStackTrace(e);
            // A RuntimeException from the copy or permission calls is rethrown with the localized
            // OUI-67204 text for src and dst and the original stack trace; the original message
            // goes only to the debug log.
            String warnMsg = OLogger.getString("OUI-67204", new Object[]{src,dst,""});
            buff = new StringBuffer("onewaycopyAction::apply() failed: \"");
            buff.append(e.getMessage());
            buff.append("\"");
            OLogger.debug(buff);
            RuntimeException re = new RuntimeException(warnMsg);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        
        buff = new StringBuffer(" onewaycopyAction done");
        OLogger.verbose(this, buff);
    }

    /**
     * Meant for after applicable returned false: it prepends the stored reason to the localized
     * OUI-67152 text, using copyName as the source.
     */
    public String getApplicableDesc(String oracleHomePath, String owningComp) {
        String src = getSourceFile();
        String dst = getParentFilePath(oracleHomePath);
        String desc = nonApplicableDesc
                + "\n"
                + OLogger.getString("OUI-67152", new Object[] { owningComp,
                        src, dst });
        return desc;
    }

    /**
     * Propagation uses the destination file path.
     */
    public String getFilePathToPropagate(String oracleHomePath)
            throws RuntimeException {
        return getParentFilePath(oracleHomePath);
    }

    public boolean conflictDetectable(String oracleHomePath) {
        StringBuffer buff = new StringBuffer(
                "onewaycopyAction::conflictDetectable()  ");
        String dst = getParentFilePath(oracleHomePath);
        // getParentFilePath always contains separators, so this is true for every call.
        boolean tmpB = ((dst != null) && (!dst.equals("")));

        buff.append(tmpB);
        OLogger.debug(buff);
        return tmpB;
    }

    public String[] filesTouched(String oracleHomePath) throws RuntimeException {
        // Exactly one path, the destination file, is reported for conflict checks.
        String[] filesList = new String[1];
        String dst = getParentFilePath(oracleHomePath);
        filesList[0] = dst;
        return filesList;
    }

    public String checkConflict(String oracleHomePath, OneOffEntry[] oneoffs)
            throws RuntimeException {
        // Conflict checking is delegated to ConflictHandler with this action passed in.
        return ConflictHandler.checkCommonConflict(oracleHomePath, oneoffs,
                this);
    }

    /**
     * Returns true if o is the same as this.
     * 
     * @param o
     *            an object to compare.
     * @return true if both are the same
     */
    public boolean equals(Object o) {
        // Equality uses only the stored fileName, path and copyName; mode and hash value are
        // ignored. The fields are non-null because the constructor rejects missing arguments.
        if (o instanceof onewaycopyAction) {
            String myFileName = this.getFilename();
            String myPath = this.getPath();
            String myCopyName = this.getCopyName();

            onewaycopyAction it = (onewaycopyAction) o;

            String itFileName = it.getFilename();
            String itPath = it.getPath();
            String itCopyName = it.getCopyName();

            if ((myFileName.equals(itFileName)) && (myPath.equals(itPath))
                    && (myCopyName.equals(itCopyName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns hash code of this onewaycopyAction.
     * 
     * @return hash code value for this onewaycopyAction.
     */
    public int hashCode() {

        // Combines only string lengths, which keeps it consistent with equals since equal strings
        // have equal lengths; e.g. lengths 5, 5 and 3 give ((17*37+5)*37+5)*37+3 = 868134.
        int result = 17;
        result = 37 * result + fileName.length();
        result = 37 * result + copyName.length();
        result = 37 * result + path.length();
        return result;
    }

    public String getActionName() {
        return "CopyAction";
    }

    public String getActionDesc() {
        return "Copy a file from source to destination.";
    }

    public String getRollbackDescription(String oracleHomePath) {
        return "";
    }

    public String getApplyDescription(String oracleHomePath) {
        // Localized OUI-67501 text naming the destination file.
        return OLogger.getString("OUI-67501",
                new Object[] { getParentFilePath(oracleHomePath) });
    }

    public String getChildPath() {
        // Returns copyName, the same value as getSourceFile().
        return getSourceFile();
    }

    public String getRollbackableDesc(String oracleHomePath,
            String owningComponent) {
        // This is a NOOP.
        return "";
    }

    /**
     * Does nothing; the previous file content is brought back by restore using the backup from
     * backupForRestore.
     */
    public void rollback(String oracleHomePath, String cookedPatchID)
            throws RuntimeException {
        // No Need to do anything in rollback.
    }

    public String getRollbackScriptEntry(String oracleHomePath,
            String cookedPatchID) throws RuntimeException {
        return "";
    }

    /**
     * No rollback backup is needed since rollback does nothing.
     */
    public void backupForRollback(String oracleHomePath, String cookedPatchID)
            throws RuntimeException {
        // left blank --- no need for this step.
    }

    public String getBackupForRollbackDesc(String oracleHomePath) {
        return "";
    }

}
