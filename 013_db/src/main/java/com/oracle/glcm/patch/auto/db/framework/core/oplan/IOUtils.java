/*
 * Runs file ownership, permission and log-archiving operations for the patching flow, mostly by
 * launching shell commands such as chown, chmod and zip through a ProcessBuilder or GISystemCall,
 * plus a few plain stream-copy helpers. The ownership helpers read the owner and group of a
 * reference file, usually oraInst.loc in an Oracle home, and apply them to a target.
 * chownAllLogFiles and zipLogFiles use that reference to fix up the opatchautodb and opatchauto
 * log folders under cfgtoollogs. Failures become PatchPlanUserException, PatchPlanException or
 * OPatchAutoException, except in the log helpers, which only log them.
 */
package com.oracle.glcm.patch.auto.db.framework.core.oplan;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanUserException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.helper.util.HelperUtility;

import dbmodel.common.OracleHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class IOUtils {

    private static Logger logger = Logger.getLogger(IOUtils.class.getName());

    /**
     * Runs chown directly as the current process user, not through GISystemCall, and blocks until
     * it exits; any non-zero exit status counts as failure. The interrupt and I/O failures from
     * starting or waiting on the process are wrapped in PatchPlanException.
     */
    public static void copyOwnerGroup(File src, File dst) {
        try {
            String ownerSrcFile = OUIDriver.checkFileOwner(src);
            String groupSrcFile = OUIDriver.checkFileGroup(src);
            logger.config("Copying owner/group: " + ownerSrcFile + "/" + groupSrcFile + "of " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
            ProcessBuilder chown = new ProcessBuilder();
            chown.command( "chown", ownerSrcFile + ":" + groupSrcFile, dst.getAbsolutePath() );
            Process ch = chown.start();
            int chown_failed = ch.waitFor();

            if (chown_failed != 0) {
                throw new PatchPlanUserException("UNABLE_TO_CHANGE_FILE_OWNER", dst.getAbsolutePath());
            }
        }
        catch (InterruptedException e) {
            throw new PatchPlanException(e.getMessage(), e);
        }
        catch (IOException e) {
            throw new PatchPlanException(e.getMessage(), e);
        }
    }

    /**
     * Applies src's owner:group recursively with chown -R under dir, run through GISystemCall with
     * no user and no password. Because the catch takes every Exception, the PatchPlanUserException
     * thrown on a failed command is itself caught and rewrapped as PatchPlanException.
     */
    public static void copyOwnerGroupForAllFiles(File src, File dir) {
        try {
            String ownerSrcFile = OUIDriver.checkFileOwner(src);
            String groupSrcFile = OUIDriver.checkFileGroup(src);
            logger.config("Copying owner/group: " + ownerSrcFile + "/" + groupSrcFile + " of " + src.getAbsolutePath() + " to all files under " + dir.getAbsolutePath());

            byte[] pwd = null;
            GISystemCall.ExecReturn retVal = GISystemCall.process("chown -R " + ownerSrcFile + ":" + groupSrcFile + " " + dir.getAbsolutePath(), null, pwd);
            if(!retVal.isOK()) {
                throw new PatchPlanUserException("UNABLE_TO_CHANGE_FILE_OWNER", dir.getAbsolutePath());
            }
        }
        catch (Exception e) {
            throw new PatchPlanException(e.getMessage(), e);
        }
    }

    /**
     * Does nothing on Windows. Otherwise it runs chmod as the file's current owner, using the
     * given password, so the caller must supply credentials for that owner.
     */
    public static void chmodTo775(File file, byte[] passwd) {
        if(!ComdevHelper.isWindows()){
            logger.info("Change the permission of the file " + file.getAbsolutePath() + "to 775");
            String ownerSrcFile = OUIDriver.checkFileOwner(file);
            GISystemCall.ExecReturn retVal = GISystemCall.process("chmod 775 " + file.getAbsolutePath(), ownerSrcFile, passwd);
            if(!retVal.isOK()) {
                throw new PatchPlanUserException("UNABLE_TO_CHANGE_FILE_PERMISSION", file.getAbsolutePath());
            }
        }
    }

    /**
     * Same as chmodTo775, but the mode string is passed to chmod unchanged, so it may be octal or
     * symbolic.
     */
    public static void chmodFile(File file, String perm, byte[] passwd) {
        if(!ComdevHelper.isWindows()){
            logger.info("Change the permission of the file " + file.getAbsolutePath() + " to " + perm);
            String ownerSrcFile = OUIDriver.checkFileOwner(file);
            GISystemCall.ExecReturn retVal = GISystemCall.process("chmod " + perm + " " + file.getAbsolutePath(), ownerSrcFile, passwd);
            if(!retVal.isOK()) {
                throw new PatchPlanUserException("UNABLE_TO_CHANGE_FILE_PERMISSION", file.getAbsolutePath());
            }
        }
    }

    /**
     * Unlike chmodTo775, it passes no user and no password to GISystemCall instead of running as
     * the file owner.
     */
    public static void chmodTo775WithSuPrevilage(File file) {
        if(!ComdevHelper.isWindows()){
            logger.info("Change the permission of the file " + file.getAbsolutePath() + "to 775");
            byte[] pwd = null;
            GISystemCall.ExecReturn retVal = GISystemCall.process("chmod 775 " + file.getAbsolutePath(), null, pwd);
            if(!retVal.isOK()) {
                throw new PatchPlanUserException("UNABLE_TO_CHANGE_FILE_PERMISSION", file.getAbsolutePath());
            }
        }
    }

    /**
     * Skipped silently on Windows or when the path is not an existing directory. The permission is
     * trimmed before use, so " 755 " gives "chmod -R 755 <dir>".
     */
    public static void chmodAllFilesOfDirectory(File directory, String permission, String homeOwner, byte[] passwd) throws OPatchAutoException {
        if(!ComdevHelper.isWindows() && directory.isDirectory()) {
            logger.info("Changing the permission of the directory " + directory.getAbsolutePath() + " to " + permission + " as " + homeOwner);
            String command = "chmod -R " + permission.trim() + " " + directory.getAbsolutePath();
            GISystemCall.ExecReturn retVal = GISystemCall.process(command, homeOwner, passwd);
            if(!retVal.isOK()) {
                // The failure is reported by numeric message key, with the directory as its only
                // argument.
                throw new OPatchAutoException(Integer.toString(72149), new Object[] {directory});
            }
        }
    }


    /**
     * Best-effort: the Oracle home comes from the OPatch.ORACLE_HOME system property, and
     * oraInst.loc there is the ownership reference. Any exception, including a missing property,
     * is logged and swallowed so callers never fail on log cleanup.
     */
    public static void chownAllLogFiles() {

        try {
            String oracleHome = System.getProperty("OPatch.ORACLE_HOME");
            File src = new File(oracleHome, "oraInst.loc");

            // The log folder may exist under the detected Oracle base home, under the Oracle home
            // itself, or both. Each one found is handled separately.
            String logDir = HelperUtility.detectOraBaseHome(oracleHome) + File.separator + "cfgtoollogs" + File.separator + "opatchautodb";
            File opatchautodb = new File(logDir);
            if(opatchautodb.isDirectory()) {
                copyOwnerGroupForAllFiles(src, opatchautodb);
            }

            logDir = oracleHome + File.separator + "cfgtoollogs" + File.separator + "opatchautodb";
            opatchautodb = new File(logDir);
            if(opatchautodb.isDirectory()) {
                copyOwnerGroupForAllFiles(src, opatchautodb);
            }
        }
        catch (Exception e) {
            logger.info("Warning: Unable to change ownership of log files");
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Both streams are closed even on failure, except
     * that System.out is left open so console output keeps working.
     */
    public static void writeStream(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buff = new byte[1024];
            for (int bytesread = is.read(buff); bytesread != -1; bytesread = is.read(buff)) {
                os.write(buff, 0, bytesread);
            }
        } finally {
            is.close();
            if (!os.equals(System.out)) {
                os.close();
            }
        }
    }

    /**
     * Decodes with the platform default charset because no charset is given. The returned
     * StringBuffer is the writer's own buffer; closing a StringWriter has no effect on it.
     */
    public static StringBuffer getContent(InputStream is) throws IOException {
        InputStreamReader isr = new InputStreamReader(is);
        StringWriter sw = new StringWriter();

        char[] buff = new char[1024];
        int len = 0;
        try {
            while ((len = isr.read(buff, 0, buff.length)) != -1)
                sw.write(buff, 0, len);
        } finally {
            sw.close();
            isr.close();
        }
        return sw.getBuffer();
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        writeStream(is, os);
    }
	
	/**
	 * Both file streams are closed by writeStream once copying ends.
	 */
	public static void copyFile(File in, File out) throws IOException {
        copyStream(new FileInputStream(in), new FileOutputStream(out));
    }

    /**
     * Swallows the IOException and only logs it, so the caller cannot tell whether the copy
     * succeeded.
     */
    public static void tryCopyFile(File in, File out) {

        try {
            copyFile(in, out);
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to copy file", e);
        }
    }

    /**
     * Zips the logs for every OracleHome target in the patch planner's config graph. Any exception
     * stops the remaining homes and is only logged.
     */
    public static void zipLogFiles() {
        try {
            ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
            List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
            for (OracleHome oh : oracleHomes) {
                String home = oh.getPath();
                zipLogFiles(home);
            }
        }
        catch (Exception e) {
            logger.info("Failed to create a zip of the opatchauto log folders : " + e.getMessage());
        }
    }

    /**
     * Runs zip as root from inside cfgtoollogs, so entries are stored with relative folder names.
     * Each archive then gets the owner and group of the home's oraInst.loc. The two archives are
     * independent: a failure on the first is logged and the second is still attempted.
     */
    public static void zipLogFiles(String home) {

        String cfgtoollogs = HelperUtility.detectOraBaseHome(home) + java.io.File.separator + "cfgtoollogs";
        String opatchautodb = cfgtoollogs + File.separator + "opatchautodb";
        String opatchauto = cfgtoollogs + File.separator + "opatchauto";
        File reference = new File(home, "oraInst.loc");

        String cmd1 = "bash -c ' cd " + cfgtoollogs + "; " + // cd to cfgtoollogs directory
                "zip -rq opatchautodb.zip opatchautodb ' "; // zip the opatchautodb folder

        // The old archive is deleted first because zip updates an existing archive in place, which
        // would keep entries for files no longer present.
        File f1 = new File(cfgtoollogs, "opatchautodb.zip");
        if (f1.exists()) {
            f1.delete();
        }

        Credential cred = null;
        // No credential is passed for the root run.
        GISystemCall.ExecReturn retVal = GISystemCall.process(cmd1, "root", cred);
        if (retVal.isOK()) {
            logger.info("Collected zip file " + f1.getAbsolutePath() + " for diagnosis of the problem.");
            copyOwnerGroup(reference, f1);
        }
        else {
            logger.info("Unable to create the zip file for logs" + retVal.getErrorMessage());
        }

        String cmd2 = "bash -c ' cd " + cfgtoollogs + "; " + // cd to cfgtoollogs directory
                "zip -rq opatchauto.zip opatchauto ' "; // zip the opatchauto folder

        File f2 = new File(cfgtoollogs, "opatchauto.zip");
        if (f2.exists()) {
            f2.delete();
        }

        retVal = GISystemCall.process(cmd2, "root", cred);
        if (retVal.isOK()) {
            logger.info("Collected zip file " + f2.getAbsolutePath() + " for diagnosis of the problem.");
            copyOwnerGroup(reference, f2);
        }
        else {
            logger.info("Unable to create the zip file for logs" + retVal.getErrorMessage());
        }

    }

}
