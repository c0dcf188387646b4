package oracle.opatch;

import com.oracle.cie.nextgen.common.logging.OUILogManager;
import com.oracle.cie.nextgen.common.logging.OUILogManagerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.StringTokenizer;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * <p/>
 * OPatchEnv: OPatchEnv class represents the OPatch Env.
 */
public class OPatchEnv {

    /**
     * All state here is static, so one value is shared by every caller in the JVM.
     */
    private static String applyMake = null;
    private static String customLogDir = null;
    private static String nextgenLogFile = null;
    private static boolean disableLog = false;

    private static boolean exitWithUserReq = false;
    private static boolean delayCleanUp = false;

    private static String tempPatchLocation = null;

    private static boolean hmatch = false;

    private static String prereqResult;

    private static boolean twoPhase = false;

    private static boolean casflow = false;
    private static boolean CASPhase1 = false;
    private static boolean CASPhase2 = false;
    private static boolean needCASCleanup = false;
    private static boolean needConflictMapReload = false;
    private static int CASInitCounter = 0;

    private static boolean scriptsforCAS = false;
    private static boolean runWithScripts = false;
    private static String branchKey;

    // This variable is used to indicate whether rollback of the active PSU patch
    // needs to rollback the latest inactive PSU train.
    private static boolean rollbackInactivePsu = false;

    // This variable is used to indicate whether r library installation was successful or not.
    private static boolean isRLibSuccess = false;

    // This variable is used to backup the pre-request r packages.
    private static String rLibBackupDir;

    // This variable is used to indicate whether regeneration is needed to be run.
    private static boolean isRegenerationNeeded = false;

    // This variable is used to make sure that the patch includes release specific r packages or not.
    private static PatchObject[] arbPatchObjectsForRLib = null;

    // This variable is used to transfer the backup directory for the r library between patch apply and regeneration.
    private static String swLibraryDir;

    // Triplet ID is needed to search.
    private static boolean needSearchTripletID = false;

    private static String casViewId;
    private static String casViewPath;

    private static String casTagId;
    private static String casRepoPath;

    /**
     * Writes a shell or batch script that restores the home from the patch backup area. Home paths
     * inside the areas are turned into $OH or %OH%, which the script fills from ORACLE_HOME when
     * it runs. The script's steps, in order: confirm, append to the history file, remove the
     * rollback area, remove the listed oneoff patch directories, copy the backup area over the
     * home, then remove the rollback area again. A null patchesToBeRemoved skips the oneoff
     * removal step.
     */
    protected static void createRestoreFile(String oracleHomePath,
                                            String cookedPatchID, String[] patchesToBeRemoved) throws IOException {
        StringBuffer buff = new StringBuffer("OPatchEnv::createRestoreFile() ");
        OLogger.debug(buff);
        String rtFilePath = getRestoreFileLPath(oracleHomePath, cookedPatchID);
        buff = new StringBuffer("  creating file ");
        buff.append(rtFilePath);
        OLogger.debug(buff);

        buff = new StringBuffer("Creating script \"");
        buff.append(rtFilePath);
        buff.append("\"...");
        OLogger.log(OLogger.FINE, buff.toString());

        Path rbFile = WrapperFactory.getNioServiceWrapper().getPath(rtFilePath);
        boolean isWindow = isWindows();
        try {
            BufferedWriter fw = Files.newBufferedWriter(rbFile, Charset.forName("UTF-8"));
            StringBuffer restoreArea = new StringBuffer(
                    getBackupDirectoryPath(oracleHomePath, cookedPatchID));
            StringBuffer rollbackArea = new StringBuffer(
                    getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
            String varOH = null;
            if (isWindow) {
                varOH = "%OH%";
            } else {
                varOH = "$OH";
            }

            // One trailing separator is dropped so the separator after the home stays in the area
            // path once the home is replaced. Example: home "/u01/oh/" becomes "/u01/oh", and
            // "/u01/oh/bk" then becomes "$OH/bk" rather than "$OHbk". The shortened value is also
            // what the oneoffs location is built from below.
            if (oracleHomePath.endsWith("/") || oracleHomePath.endsWith("\\")) {
                oracleHomePath = oracleHomePath.substring(0, oracleHomePath
                        .length() - 1);
            }

            // The first occurrence of the home path is always replaced with the script variable.
            // Later occurrences are replaced only when they start a new token, that is, when a
            // space or newline comes right before them. The scan stops at the first occurrence
            // that fails this test, so occurrences after it stay literal.
            int index = restoreArea.indexOf(oracleHomePath);
            if (index != -1) {
                restoreArea.replace(index, index + oracleHomePath.length(),
                        varOH);
                index = restoreArea.indexOf(oracleHomePath, index);
            }
            // The index is always past the first replacement here, so index - 1 stays inside the
            // buffer. Example: home "/u01/oh" and area "/u01/oh/a /u01/oh/b" become "$OH/a $OH/b"
            // on Unix.
            while (index != -1
                    && (restoreArea.charAt(index - 1) == ' '
                    || restoreArea.charAt(index - 1) == '\n')) {
                restoreArea.replace(index, index + oracleHomePath.length(),
                        varOH);
                index = restoreArea.indexOf(oracleHomePath, index);
            }

            // The rollback area gets the same substitution rule as the restore area above.
            index = rollbackArea.indexOf(oracleHomePath);
            if (index != -1) {
                rollbackArea.replace(index, index + oracleHomePath.length(),
                        varOH);
                index = rollbackArea.indexOf(oracleHomePath, index);
            }
            while (index != -1
                    && (rollbackArea.charAt(index - 1) == ' '
                    || rollbackArea.charAt(index - 1) == '\n')) {
                rollbackArea.replace(index, index + oracleHomePath.length(),
                        varOH);
                index = rollbackArea.indexOf(oracleHomePath, index);
            }

            // Date, time and home are expanded by the shell when the script runs, not when it is
            // written. Each run appends three lines to the history file under the home's central
            // log directory.
            String ohLiteral = "";
            StringBuffer dateAndTime = new StringBuffer("Date   Time : ");
            StringBuffer ohPath = new StringBuffer("Oracle Home : ");
            StringBuffer commandLine = new StringBuffer("Command     : ");

            if (isWindows()) {
                ohLiteral = "%OH%";
                ohPath.append(ohLiteral);
                commandLine.append("restore.bat");
                dateAndTime.append("%date% %time%");
            } else {
                ohLiteral = "$OH";
                ohPath.append(ohLiteral);
                commandLine.append("restore.sh");
                dateAndTime.append("`date`");
            }

            StringBuffer historyFilename = new StringBuffer();
            historyFilename.append(ohLiteral);
            historyFilename.append(File.separator);
            historyFilename.append(StringResource.CENTRAL_LOG_DIR);
            historyFilename.append(File.separator);
            historyFilename.append("opatch_history.txt");
            StringBuffer hBuff = new StringBuffer("\necho ");
            hBuff.append(dateAndTime);
            hBuff.append(" >> ");
            hBuff.append(historyFilename.toString());
            hBuff.append("\necho ");
            hBuff.append(ohPath);
            hBuff.append(" >> ");
            hBuff.append(historyFilename.toString());
            hBuff.append("\necho ");
            hBuff.append(commandLine);
            hBuff.append(" >> ");
            hBuff.append(historyFilename.toString());
            hBuff.append("\n\n");

            if (isWindow) {
                buff = new StringBuffer("@echo off\n");
                buff.append("REM ");
                buff.append(OLogger.getString("OUI-67213", new Object[]{StringResource.COPY_RIGHT_YEAR}));
                buff.append("\n\n");
                buff.append("echo This script is going to restore the Oracle Home to the previous state.\n");
                buff.append("echo It does not perform any of the following:\n");
                buff.append("echo - Running init/pre/post scripts\n");
                buff.append("echo - Customized steps performed manually by user\n");
                buff.append("echo Please use this script with supervision from Oracle Technical Support.\n\n");
                buff.append("\n\n");
                // Passing -silent as the first argument skips the prompt. Only Y or y proceeds;
                // any other answer exits with status 0 before anything is touched.
                buff.append("REM # Get ORACLE_HOME from environment variable \"ORACLE_HOME\"\nset OH=%ORACLE_HOME%\n\nREM # Error out if OH is not set\nif NOT \"$OH\" == \"\"  goto MODIFY_FILES\n    echo Oracle Home is not set.\n    echo Please set env. variable ORACLE_HOME and try again.\n    echo Script failed to proceed.\n    set %ERROR_LEVEL% = 1\n    exit %ERROR_LEVEL%\n\n:MODIFY_FILES\n\necho About to modify Oracle Home( %OH% )\necho Do you want to proceed? [Y/N]\nif \"%1\" == \"-silent\" goto PROCEED\nset /p response= ^>\n\nif \"%response%\" == \"Y\" goto PROCEED\nif \"%response%\" == \"y\" goto PROCEED\necho User responded with : %response%\nexit 0;\n\n:PROCEED\necho User responded with : Y\n\n");
                buff.append("\n\n");
                buff.append(hBuff);
                buff.append("rmdir /S /Q ");
                buff.append(rollbackArea.toString());
                buff.append("\n\n");
                if (patchesToBeRemoved != null) {
                    buff.append("\n");
                    for (String patchToRemoved : patchesToBeRemoved) {
                        buff.append("rmdir /S /Q ");
                        buff.append(IPMUtil.getOneoffsLocation(oracleHomePath));
                        buff.append(File.separator);
                        buff.append(patchToRemoved);
                        buff.append("\n\n");
                    }
                }
                // The xcopy flags copy subdirectories including empty ones (/E), overwrite without
                // asking (/Y), continue past errors (/C), list each file (/F) and treat the target
                // as a directory (/I).
                buff.append("xcopy ");
                buff.append(restoreArea.toString());
                buff.append(File.separator);
                buff.append("*.*");

                buff.append(" ");
                buff.append(varOH);
                buff.append(" /E /Y /C /F /I \n");
                // The script stops with xcopy's error level on a failed copy, so the rollback area
                // removal after it runs only when the copy succeeded.
                buff.append("IF %ERRORLEVEL% NEQ 0 EXIT /B %ERRORLEVEL% \n");
                buff.append("\n\n");
                buff.append("rmdir /S /Q ");
                buff.append(rollbackArea.toString());
                buff.append("\n");
            } else {
                // The leading backslash on rm, ls and cp makes the shell bypass any alias of those
                // commands.
                buff = new StringBuffer("#!/bin/sh\n");
                buff.append("# ");
                buff.append(OLogger.getString("OUI-67213", new Object[]{StringResource.COPY_RIGHT_YEAR}));
                buff.append("\n\n");

                buff.append("echo This script is going to restore the Oracle Home to the previous state.\n");
                buff.append("echo It does not perform any of the following:\n");
                buff.append("echo - Running init/pre/post scripts\n");
                buff.append("echo - Oracle binary re-link\n");
                buff.append("echo - Customized steps performed manually by user\n");
                buff.append("echo Please use this script with supervision from Oracle Technical Support.\n\n");
                buff.append("\n\n");
                buff.append("# Get ORACLE_HOME from environment variable \"ORACLE_HOME\"\n");
                buff.append("OH=${ORACLE_HOME}\n\n");
                buff.append("# Error out if OH is not set\n");
                buff.append("if [ \"$OH\" = \"\" ]; then\n");
                buff.append("    echo Oracle Home is not set.\n");
                buff
                        .append("    echo Please set env. variable ORACLE_HOME and try again.\n");
                buff.append("    echo Script failed to proceed.\n");
                buff.append("    exit 1\n");
                buff.append("fi\n\n");
                buff.append("echo \"About to modify Oracle Home( $OH )\"\n");
                buff.append("echo \"Do you want to proceed? [Y/N]\"\n");
                buff.append("if [ \"$1\" = \"-silent\" ]; then\n");
                buff.append("   response=\"Y\"\n");
                buff.append("else\n");
                buff.append("    read response;\n");
                buff.append("fi\n\n");
                // Only y or Y proceeds; any other answer exits 0 without modifying the home.
                buff
                        .append("if [ $response = \"y\" ] || [ $response = \"Y\" ]; then\n");
                buff.append("    echo \"User responded with : Y\"\n");
                buff.append("else\n");
                buff
                        .append("    echo \"User responded with : $response\"\n");
                buff.append("    exit 0\n");
                buff.append("fi\n\n");

                buff.append("\n\n");
                buff.append(hBuff);
                buff.append("\\rm -rf ");
                buff.append(rollbackArea.toString());
                buff.append("\n\n");

                // The shell changes into the oneoffs directory first, so each patch is removed by
                // its relative name. On Windows each patch is removed by its full path instead.
                if (patchesToBeRemoved != null) {
                    buff.append("cd ");
                    buff.append(IPMUtil.getOneoffsLocation(oracleHomePath));
                    buff.append("\n");
                    for (String patchToRemoved : patchesToBeRemoved) {
                        buff.append("\\rm -rf ");
                        buff.append(patchToRemoved);
                        buff.append("\n\n");
                    }
                }

                // Each top-level entry of the backup area is copied over the home with forced,
                // recursive copy.
                buff.append("cd ");
                buff.append(restoreArea.toString());
                buff.append("\n");
                buff
                        .append("for dname in \"`\\ls -1A`\" ; do");
                buff.append("\n");
                buff.append("    echo \"copy $dname to $OH\"");
                buff.append("\n");
                buff.append("    \\cp -fR $dname ");
                buff.append(varOH);
                buff.append(" ;");
                buff.append("\n");
                buff.append("    exitCode=$?");
                buff.append("\n");
                buff.append("    if [ $exitCode -ne 0 ]; then");
                buff.append("\n");
                buff.append("        echo \" Error copying $dname to $OH\"");
                buff.append("\n");
                buff.append("    fi");
                buff.append("\n");
                buff.append("    exit $exitCode");
                buff.append("\n");
                buff.append("done");
                buff.append("\n\n");
                buff.append("\\rm -rf ");
                buff.append(rollbackArea.toString());
                buff.append("\n");
            }

            fw.write(buff.toString());
            // This closing line is written after either script body.
            fw.write("\necho Restore script completed.\n");
            fw.flush();
            fw.close();
            // The mode is octal 0710: owner read, write and execute, group execute only, others
            // nothing.
            OUIReplacer.changePermission(rtFilePath, 0710);
        } catch (IOException e) {
            throw e;
        }
    }

    protected static boolean isExitWithUserReq() {
        return OPatchEnv.exitWithUserReq;
    }

    public static boolean isDelayCleanUp() {
        return delayCleanUp;
    }

    public static void setDelayCleanUp(boolean in) {
        delayCleanUp = in;
    }

    public static boolean isNextGen() {
        // An absent property, or any value other than "true" ignoring case, gives false.
        return Boolean.valueOf(System.getProperty("isNextGen", "false"));
    }

    protected static String getTempPatchLocation() {
        return tempPatchLocation;
    }

    protected static void setTempPatchLocation(String in) {
        OPatchEnv.tempPatchLocation = in;
    }

    public static boolean isRLibSuccess() {
        return OPatchEnv.isRLibSuccess;
    }

    protected static void setRLibSuccess(boolean isRLibSuccess) {
        OPatchEnv.isRLibSuccess = isRLibSuccess;
    }

    protected static PatchObject[] getArbPatchObjectsForRLib() {
        return arbPatchObjectsForRLib;
    }

    protected static void setArbPatchObjectsForRLib(PatchObject[] arbPatchObjectsForRLib) {
        OPatchEnv.arbPatchObjectsForRLib = arbPatchObjectsForRLib;
    }

    public static void setRLibBackupDir(String rLibBackupDir) {
        OPatchEnv.rLibBackupDir = rLibBackupDir;
    }

    public static String getRLibBackupDir() {
        return OPatchEnv.rLibBackupDir;
    }

    public static void setRegenerationNeeded() {
        isRegenerationNeeded = true;
    }

    public static boolean isRegenerationNeeded() {
        return isRegenerationNeeded;
    }

    public static void setSwLibraryDir(String swLibraryDir) {
        OPatchEnv.swLibraryDir = swLibraryDir;
    }

    public static String getSwLibraryDir() {
        return OPatchEnv.swLibraryDir;
    }

    public static void setCustomLogDir(String logDir) {
        OPatchEnv.customLogDir = logDir;
    }

    public static String getCustomLogDir() {
        return OPatchEnv.customLogDir;
    }

    /**
     * Sets up logging only when isNextGenHome() holds. The file name is the log directory plus
     * "nextgen_<timestamp>.log". Failures are logged and never thrown.
     */
    public static void setNextgenLogFile() {
        if (isNextGenHome()) {
            String logDir = "";
            String oracleHomePath = getOracleHome();
            logDir = getLogFileLocationName(oracleHomePath);
            try{
                String invokeTime = OLogger.getFormatTimeStamp();
                String filename = logDir + File.separator + "nextgen_" + invokeTime + ".log";
                // The level comes from NEXTGEN_LOG_LEVEL and defaults to INFO when the variable is
                // unset.
                String nextGenLogLevel = System.getenv("NEXTGEN_LOG_LEVEL");
                if (nextGenLogLevel == null) {
                    nextGenLogLevel = "INFO";
                }
                OUILogManager manager = OUILogManagerFactory.getInstance();
                manager.setupLogging(nextGenLogLevel, filename);
                // The name is recorded only after setupLogging succeeds. It stays recorded even if
                // the permission change below fails.
                nextgenLogFile = filename;

                if (!isWindows()) {
                    // The log is restricted to owner read and write plus group read (0640). This
                    // is skipped on Windows, which has no POSIX permissions.
                    Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r-----");
                    Files.setPosixFilePermissions(Paths.get(filename), perms);
                }
                OLogger.debug("setNextgenLogfile " + filename);
            }catch (Exception e) {
                OLogger.printlnOnLog("OPatch is unable to set OUILogManager path for nextgen logging: " + e.getMessage());
            }
        }
    }
    
    public static String getNextgenLogFile() {
       return nextgenLogFile;
    }

    public static void setDisableLog(boolean b) {
        OPatchEnv.disableLog = b;
    }

    public static boolean isLogDisabled() {
        return OPatchEnv.disableLog;
    }

    // Reads the OPATCH_VERSION entry from the embedded version file.
    private static String retrieveOPatchVersion() {
        // Returns "n/a" when the resource is missing, unreadable or has no OPATCH_VERSION line. A
        // null stream ends up in the Throwable handler as well.
        String fileName = "version.txt";
        String ver = "n/a";

        try {
            // The resource name is relative, so it is looked up in this class's package.
            InputStream is = new OPatchEnv().getClass()
                    .getResourceAsStream("version.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String entry = null;
            while ((entry = br.readLine()) != null) {
                if (entry.startsWith("OPATCH_VERSION")) {
                    // Only the text between the first and second colon is kept. Example:
                    // "OPATCH_VERSION:12.2.0.1.40" gives "12.2.0.1.40". The first matching line
                    // wins.
                    StringTokenizer st = new StringTokenizer(entry, ":");

                    if (st.hasMoreTokens()) {
                        st.nextToken();

                        if (st.hasMoreTokens()) {
                            ver = st.nextToken();
                            ver = ver.trim();

                            break;
                        }
                    }
                }
            }
            br.close();
            return ver;
        } catch (Throwable t) {
            StringBuffer buff = new StringBuffer(
                    "OPatchEnv::getOPatchVersion() cannot read embed version file ");
            buff.append(fileName);
            OLogger.debug(buff);
            return ver;
        }
    }


    public static boolean needSearchTripletID() {
        return needSearchTripletID;
    }

    public static void needSearchTripletID(boolean needSearchTripletID) {
        OPatchEnv.needSearchTripletID = needSearchTripletID;
    }

    private static String getOsName() {
        // The empty default keeps the equalsIgnoreCase checks free of null.
        return System.getProperty("os.name", "");
    }

    public static boolean isAIXPlatform() {
        String osname = getOsName();
        if (osname.equalsIgnoreCase("AIX"))
            return true;
        return false;
    }

    public static boolean isHPUXPlatform() {
        String osname = getOsName();
        if (osname.equalsIgnoreCase("HP-UX"))
            return true;
        return false;
    }

    /**
     * Gives "n/a" on Windows and on any platform other than Linux, AIX, HP-UX and SunOS.
     */
    public static String getOLRLocation() {
        String olrLoc = "";
        if (isWindows()) {
            olrLoc = "n/a";
        } else {
            String osname = getOsName();
            if (osname.equalsIgnoreCase("Linux")
                    || osname.equalsIgnoreCase("AIX")) {
                olrLoc = "/etc/oracle/olr.loc";
            } else if (osname.equalsIgnoreCase("HP-UX")
                    || osname.equalsIgnoreCase("SunOS")) {
                olrLoc = "/var/opt/oracle/olr.loc";
            } else {
                olrLoc = "n/a";
            }
        }
        return olrLoc;
    }

    public static long getProcessID() {
        long pid = (long) 0;

        try {
            RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
            String jvmName = runtimeBean.getName();
            // This relies on the runtime name having the form "pid@host". Example: "12345@host"
            // gives 12345. Any other form fails to parse and yields 0.
            pid = Long.valueOf(jvmName.split("@")[0]);
        } catch (Exception e) {
            pid = 0;
        }
        return pid;
    }

    /**
     * Null or anything other than "true", ignoring case, means false.
     */
    public static boolean isApplyMake() {
        if (OPatchEnv.applyMake == null)
            return false;
        if (OPatchEnv.applyMake.equalsIgnoreCase("true"))
            return true;
        return false;
    }

    public static boolean hashMatches() {
        return OPatchEnv.hmatch;
    }

    public static void setHashMatch() {
        OPatchEnv.hmatch = true;
    }

    public static void unsetHashMatch() {
        OPatchEnv.hmatch = false;
    }

    public static String getPrereqResult() {
        // Never returns null: both null and empty come back as "".
        if (prereqResult == null || prereqResult.equals("")) {
            return "";
        }
        return prereqResult;
    }

    /*
     * Returns the inventory oneoffs directory of the given home,
     * creating it if it does not exist yet.
     */
    public static String getPrereqResultFileLoc(String oracleHomePath) {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append("inventory");
        buff.append(File.separator).append("oneoffs");
        String loc = buff.toString();
        Path f = WrapperFactory.getNioServiceWrapper().getPath(loc);
        boolean ok = true;
        // A failed creation is only logged, so the returned path may not exist. Example: "/u01/oh"
        // gives "/u01/oh/inventory/oneoffs".
        if (!Files.exists(f)) {
            try {
                Files.createDirectories(f);
            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }
        }
        return loc;
    }


    public static void setPrereqResult(String in) {
        prereqResult = in;
    }

    public static boolean isFATwoPhase() {
        return twoPhase;
    }

    public static void setFATwoPhase() {
        twoPhase = true;

    }

    public static void unsetFATwoPhase() {
        twoPhase = false;
    }

    public static void setCASPhase1() {
        CASPhase2 = false;
    }

    public static void setCASPhase2() {
        CASPhase1 = false;
    }

    public static void unsetCASPhase1() {
        CASPhase2 = true;
    }

    public static void unsetCASPhase2() {
        CASPhase1 = true;
    }

    public static boolean isCASPhase1() {
        return CASPhase1;
    }

    public static boolean isCASPhase2() {
        return CASPhase2;
    }

    public static boolean isCASFlow() {
        return casflow;
    }

    public static void setCASFlow(boolean b) {
        casflow = b;
    }

    public static boolean isCASCleanupNeeded() {
        return needCASCleanup;
    }

    public static void setNeedCASCleanup(boolean b) {
        needCASCleanup = b;
    }

    public static boolean isConflictMapReloadNeeded() {
        return needConflictMapReload;
    }

    public static void setNeedConflictMapReload(boolean b) {
        needConflictMapReload = b;
    }

    /**
     * The counter has no bounds, so unmatched decrements make it negative.
     */
    public static void incrementCASInitCounter() {
        CASInitCounter = CASInitCounter + 1;
    }

    public static void decrementCASInitCounter() {
        CASInitCounter = CASInitCounter - 1;
    }

    public static int getCASInitCounter() {
        return CASInitCounter;
    }

    public static void setBranchKey(String bKey) {
        branchKey = bKey;
    }

    public static String getBranchKey() {
        return branchKey;
    }

    public static void unsetBranchKey() {
        // After an unset the key is the empty string. Before any set it is null, so callers can
        // see either value.
        branchKey = "";
    }

    public static boolean isScriptsEnabledforCAS() {
        // For a DB home this is always true, whatever was set through setScriptsEnabledforCAS.
        return (isDBHome(getOracleHome())) ? true : scriptsforCAS;
    }

    public static void setScriptsEnabledforCAS(boolean b) {
        scriptsforCAS = b;
    }

    public static boolean isRunWithScriptsforCAS() {
        return runWithScripts;
    }

    public static void setRunWithScriptsforCAS(boolean b) {
        runWithScripts = b;
    }

    /*
     * This method sets a flag which indicates that rollback of the
     * active PSU train patch needs to rollback the latest inactive PSU train.
     * @param rollback - boolean
     */
    public static void setInactivePSUTrainRollback(boolean rollback) {
        rollbackInactivePsu = rollback;
    }

    /*
     * This method returns whether the latest inactive PSU bundle needs to be
     * rolled-back or not.
     * @return rollbackInactivePsu - boolean
     */
    public static boolean needRollbackInactivePSUTrain() {
        return rollbackInactivePsu;
    }

    public static String getCasRepoPath() {
        return casRepoPath;
    }

    public static void setCasRepoPath(String casRepoPath) {
        OPatchEnv.casRepoPath = casRepoPath;
        // Setting the repository path also makes it the current Oracle home.
        OPatchEnv.setOracleHome(OPatchEnv.casRepoPath);
    }

    public static String getCasViewId() {
        return casViewId;
    }

    public static void setCasViewId(String casViewId) {
        OPatchEnv.casViewId = casViewId;
    }

    public static String getCasTagId() {
        return casTagId;
    }

    public static void setCasTagId(String casTagId) {
        OPatchEnv.casTagId = casTagId;
    }

    public static String getCasViewPath() {
        return casViewPath;
    }

    public static void setCasViewPath(String casViewPath) {
        OPatchEnv.casViewPath = casViewPath;
    }

    public static boolean isCasRepoEnabled() {
        // The environment is read on every call, and only "true", ignoring case, enables the
        // repository.
        String enableCasRepo = System.getenv("ENABLE_CAS_REPO");
        if (enableCasRepo != null && enableCasRepo.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

}
