package oracle.opatch;

import java.io.File;

import oracle.opatch.OPatchCmdLineParser.Option;

/**
 * Fixed names, paths and commands OPatch uses. Relative paths are under the Oracle Home unless
 * said otherwise.
 */
public class StringResource
{
    /**
     * The separator of the running platform, so these paths use "\" on Windows and "/" elsewhere.
     */
    private static final String S = File.separator;

    /** Year shown in the copyright line. */
    public static final String COPY_RIGHT_YEAR = "2024";

    /** Where OPatch writes its logs and history. */
    public static final String CENTRAL_LOG_DIR = "cfgtoollogs" + S + "opatch";

    /**
     * These start with a separator, so they are appended to a base path rather than joined to it.
     */
    public static final String BIN_PATH = S + "bin";
    public static final String USR_BIN_PATH = S + "usr" + S + "bin";

    /** Appended to the JDK location. */
    public static final String JDK_BIN_JAR_CMD_UNIX = S + "bin" + S + "jar";
    /**
     * This is the Windows form of JDK_BIN_JAR_CMD_UNIX; callers pick one by platform.
     */
    public static final String JDK_BIN_JAR_CMD_WINDOWS = S + "bin" + S + "jar.exe";
    public static final String JRE_DIRECTORY = "jdk" + S + "jre";

    /**
     * Unlike BIN_PATH, this has no leading separator; it is joined to the home with a separator.
     */
    public static final String CRSCTL_COMMAND = "bin" + S + "crsctl";
    /** Its output holds every code of CRS_STACK_UP_MSGS when the cluster stack is up. */
    public static final String CRS_STACK_CHECK_COMMAND = "bin" + S + "crsctl check cluster";
    /** The message codes that crsctl check cluster prints for each running part of the stack. */
    public static final String[] CRS_STACK_UP_MSGS = {
        "CRS-4537", "CRS-4529", "CRS-4533"
    };
    /** Writes the state of the home's databases to the file given with -s. */
    public static final String HOME_STATUS_COMMAND = "bin" + S + "srvctl status home";
    /**
     * Lies under CENTRAL_LOG_DIR.
     */
    public static final String HOME_STATUS_FILE = "cfgtoollogs" + S + "opatch" + S + "home_status.txt";
    public static final String INSTANCE_STATUS_COMMAND = "bin" + S + "srvctl status instance";

    public static final String FA_DEPLOY_PATH = "deploy";

    public static final String MAINTENANCE_ALIAS_INFO_XML_PATH = "inventory" + S + "ContentsXML" + S + "maintenance_alias_info.xml";
    public static final String MAINTENANCE_ALIAS_PATCH_XML_PATH = "inventory" + S + "ContentsXML" + S + "maintenance_alias_patches.xml";

    /** Installer jars, appended to the installer location; the first holds its version. */
    public static final String[] OUI_JAR_FROM_LEGACY_HOME = {
        S + "jlib" + S + "installer.jar",
        S + "jlib" + S + "share.jar",
        S + "jlib" + S + "xmlparser.jar"
    };
    /**
     * Starts with a separator and is appended to the installer location.
     */
    public static final String OUI_JAR_FROM_NG_HOME = S + "modules" + S + "installer-launch.jar";
    public static final String SRVM_OH_LOC = "jlib" + S + "srvm.jar";

    /** Under the parent of the OPatch home. */
    public static final String nextgenOraLauncherPath = "oui" + S + "modules" + S + "installer-launch.jar";
    /**
     * Uses the same base as nextgenOraLauncherPath.
     */
    public static final String nextgenOraparamIni = "oui" + S + "oraparam.ini";

    /** Appended to the patch location. */
    public static final String PATCH_CUSTOM_README_INIT = S + "custom" + S + "init.txt";
    public static final String PATCH_CUSTOM_README_PRE = S + "custom" + S + "pre.txt";
    public static final String PATCH_CUSTOM_README_POST = S + "custom" + S + "post.txt";
    /**
     * The Unix scripts have no extension; the Windows ones below end in ".bat".
     */
    public static final String PATCH_CUSTOM_UNIX_INIT = S + "custom" + S + "scripts" + S + "init";
    public static final String PATCH_CUSTOM_UNIX_PRE = S + "custom" + S + "scripts" + S + "pre";
    public static final String PATCH_CUSTOM_UNIX_POST = S + "custom" + S + "scripts" + S + "post";
    public static final String PATCH_CUSTOM_WINDOWS_INIT = S + "custom" + S + "scripts" + S + "init.bat";
    public static final String PATCH_CUSTOM_WINDOWS_PRE = S + "custom" + S + "scripts" + S + "pre.bat";
    public static final String PATCH_CUSTOM_WINDOWS_POST = S + "custom" + S + "scripts" + S + "post.bat";

    /** Util commands that only read the home. */
    public static final String[] READ_ONLY_UTILS = { "loadxml", "checkminimumopatchversion", "lsinvrac",
        "lsfiles", "lsinvfiles", "getpatchlevel", "isshared", "isspaceavailable", "lsnodes", "verify",
        "lsdomains", "lshomes", "checkapplicable", "checkcomponents", "checkinstalledoneoffs",
        "listcomposites", "checkmemory", "lsarchives", "listorderedinactivepatches", "obfuscateverify",
        "checkphaseonestatus", "getautorollback" };

    /**
     * Classes whose public fields name the run-time options of "opatch util" and "opatch
     * prereq"; one row of the option tables per class.
     */
    public static final String[] UTIL_PACKAGE_CLASS_CMDLINEOPTIONS_CLASSNAME = { "oracle.opatch.opatchutil.CmdLineOptions" };
    /**
     * The array has one row per class name, and each row starts null. The util and literal tables
     * must keep the same length as the class name list.
     */
    public static final Option[][] UTIL_OPTIONS = new Option[UTIL_PACKAGE_CLASS_CMDLINEOPTIONS_CLASSNAME.length][];
    public static final String[][] UTIL_LITERAL_OPTIONS = new String[UTIL_PACKAGE_CLASS_CMDLINEOPTIONS_CLASSNAME.length][];
    /**
     * These have the same shape as the util tables, for prereq.
     */
    public static final String[] PREREQ_PACKAGE_CLASS_CMDLINEOPTIONS_CLASSNAME = { "oracle.opatch.opatchprereq.CmdLineOptions" };
    public static final Option[][] PREREQ_OPTIONS = new Option[PREREQ_PACKAGE_CLASS_CMDLINEOPTIONS_CLASSNAME.length][];
    public static final String[][] PREREQ_LITERAL_OPTIONS = new String[PREREQ_PACKAGE_CLASS_CMDLINEOPTIONS_CLASSNAME.length][];

    /** The OPatch command of this run, e.g. "lsinventory". */
    public static String opatch_command = "";

    /** Set when lsinventory can print the cluster ID. */
    public static boolean PRINT_CLID_LSINV = false;

    /**
     * No instances; everything here is static.
     */
    private StringResource()
    {
    }

    /** The Oracle Home as the shell of a node names it, for commands run there. */
    public static String getLiteralOracleHome()
    {
        // The shell of the node expands the variable, not OPatch. So the command must run through
        // cmd on Windows or sh elsewhere.
        return OPatchEnv.isWindows() ? "%ORACLE_HOME%" : "$ORACLE_HOME";
    }

    /** Shell script that prints the environment as NAME=value lines. */
    public static String getEnvScriptString()
    {
        // "@echo off" keeps cmd from echoing commands into the output. The Windows lines end in
        // "\r\n".
        return OPatchEnv.isWindows() ? "@echo off\r\nset" : "#!/bin/sh\nenv";
    }
}
