package oracle.opatch.opatchprereq;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import oracle.opatch.OPatch;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchOOPHelper;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingFlow;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiil.OiilNativeException;
import oracle.sysman.oii.oiip.osd.win32.OiipwWin32NativeCalls;

/**
 * Builds the set of file paths reported as the oop dependency list for an Oracle Home. A file is
 * listed only when it exists and, on non-Windows hosts, is held open by the same process as the
 * opatch script.
 */
public class PrereqAPI {
    /**
     * Returns an empty set in the CAS_REPO patching flow. Otherwise it returns the union of the
     * resolved classpath files, the dependencies from OPatchOOPHelper and possibly the JDK java
     * executable. The result is a set, so duplicates across these sources collapse.
     */
    private static Set<String> getAllClasspathsAndDependencies(
            String oracleHomePath) {
        Set<String> ret = new HashSet<String>();

        if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) {
            return ret ;
        }
        List<String> listOfClasspath = new ArrayList<String>();
        Set<String> dependenciesList = new HashSet<String>();
        Set<String> listOfClasspathFiles = new HashSet<String>();
        Set<String> jddepndentJars = new HashSet<String>();

        try {
            listOfClasspath = getAllClasspath(oracleHomePath);
            dependenciesList = OPatchOOPHelper.getDependencies(
                    OPatch.class.getClassLoader(),
                    WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath),
                    jddepndentJars);
            // A null entry skips the absolute-path conversion and is passed to getClassFiles as
            // is. Relative entries are resolved against the current working directory, not the
            // Oracle Home.
            for (String classpath : listOfClasspath) {
                // if classpath is not absolute, convert it to absolute path
                if (classpath != null) {
                    Path classFile = WrapperFactory.getNioServiceWrapper().getPath(classpath);
                    if (!classFile.isAbsolute()) {
                        classpath = classFile.toAbsolutePath().toString();
                    }

                }
                Set<String> subListOfClasspathFiles = OPatchOOPHelper
                        .getClassFiles(classpath,
                                WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath));
                listOfClasspathFiles.addAll(subListOfClasspathFiles);
            }

            // check to see if OPatch/jre exists. only add java.exe of jdk if
            // OPatch/jre does not exist
            Path opatchJrePath = WrapperFactory.getNioServiceWrapper().getPath(
                    oracleHomePath + File.separator + "OPatch" + File.separator + "jre");
            String ohJavaExecLoc = oracleHomePath + File.separator + "jdk"
                    + File.separator + "bin" + File.separator + "java";

            // The JDK java path is added only when OPatch/jre is absent, and its existence is not
            // checked. For example, "/u01/oh" gives "/u01/oh/jdk/bin/java", and on Windows
            // "...\jdk\bin\java.exe".
            if (!Files.exists(opatchJrePath)) {
                if (OPatchEnv.isWindows()) {
                    ohJavaExecLoc = oracleHomePath + File.separator + "jdk"
                            + File.separator + "bin" + File.separator
                            + "java.exe";
                }
                OLogger.printlnOnLog( "OPatch/jre does not exist. "
                        + "Adding " + ohJavaExecLoc + " to oop dependency list");
                ret.add(ohJavaExecLoc);
            }

        } catch (IOException e) {
            // Only the message is carried over; the IOException is not chained as the cause.
            // Copying the stack trace keeps the original throw site in logs.
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

        ret.addAll(listOfClasspathFiles);
        ret.addAll(dependenciesList);
        return ret;
    }

    /**
     * Gets all class paths that are needed from other locations
     * (Fmw Home, Weblogic, Srvm, etc.)
     * 
     * @param oracleHomePath
     *            - represents to the Oracle Home
     * @return List of String objects represent paths needed from other
     *         locations
     */
    private static List<String> getAllClasspath(String oracleHomePath) {

        List<String> relatedLibFileList = new ArrayList<String>();

        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();

        if (prop != null) {

            String oh = prop.getProperty("OPatch.ORACLE_HOME");
            String fmwComponentHome = prop
                    .getProperty("OPatch.FMW_COMPONENT_HOME");
            String commonComponentsHome = prop
                    .getProperty("OPatch.COMMON_COMPONENTS_HOME");
            String weblogicClasspath = prop
                    .getProperty("OPatch.WEBLOGIC_CLASSPATH");
            String opatchClasspath = prop
                    .getProperty("OPatch.OPATCH_CLASSPATH");
            String oui = null;

            // An explicit Oracle Home overrides OPatch.ORACLE_HOME. It also blanks oui, so
            // srvm.jar is then looked up under <oh>/oui rather than OPatch.OUI_LOCATION.
            if (oracleHomePath != null) {
                oui = "";
                oh = oracleHomePath;
            } else {
                oui = prop.getProperty("OPatch.OUI_LOCATION");
            }

            // NextGen homes keep these jars in "modules", older ones in "jlib". For example,
            // "/u01/oh" gives "/u01/oh/jlib". If oh is null, concatenation yields a path starting
            // with "null".
            String CRSLibLoc = oh + File.separator
                    + (OPatchEnv.isNextGen() ? "modules" : "jlib");

            StringTokenizer st1 = null;
            // The classpath separator follows the platform: ";" on Windows, ":" elsewhere.
            // StringTokenizer drops empty entries between consecutive separators.
            if (null != weblogicClasspath) {
                if (isWindows) {
                    st1 = new StringTokenizer(weblogicClasspath, ";");
                } else {
                    st1 = new StringTokenizer(weblogicClasspath, ":");
                }
            }

            StringTokenizer st2 = null;
            if (null != opatchClasspath) {
                if (isWindows) {
                    st2 = new StringTokenizer(opatchClasspath, ";");
                } else {
                    st2 = new StringTokenizer(opatchClasspath, ":");
                }
            }

            List<String> fmwRelatedLibFileList = new ArrayList<String>();

            // Entries from both classpaths are kept only if they exist. Unlike the fixed jars
            // below, they are not checked for being open.
            while (st1 != null && st1.hasMoreTokens()) {
                String pathString1 = st1.nextToken();
                Path libpath = WrapperFactory.getNioServiceWrapper().getPath(pathString1);
                if (Files.exists(libpath)) {
                    fmwRelatedLibFileList.add(pathString1);
                }
            }

            while (st2 != null && st2.hasMoreTokens()) {
                String pathString2 = st2.nextToken();
                Path libpath = WrapperFactory.getNioServiceWrapper().getPath(pathString2);
                if (Files.exists(libpath)) {
                    fmwRelatedLibFileList.add(pathString2);
                }
            }

            String libFile = null;
            // An unset property turns into the literal "null" at the start of the path. Such a
            // path then goes through the same checks as any other.
            libFile = fmwComponentHome + File.separator + "soa" + File.separator
                    + "modules" + File.separator + "oracle.soa.fabric_11.1.1"
                    + File.separator + "oracle.soa.wlstman.jar";
            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(libFile) && isActiveFileUsedByOPatch(libFile)) {
                fmwRelatedLibFileList.add(libFile);
            }

            libFile = null;
            libFile = commonComponentsHome
                    + File.separator
                    + "modules"
                    + File.separator
                    + "oracle.ldap_11.1.1"
                    + File.separator + "ldifloadtool.jar";
            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(libFile) && isActiveFileUsedByOPatch(libFile)) {
                fmwRelatedLibFileList.add(libFile);
            }

            libFile = null;
            libFile = oh + File.separator + "biapps" + File.separator + "patch"
                    + File.separator + "biappspatch.jar";
            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(libFile) && isActiveFileUsedByOPatch(libFile)) {
                fmwRelatedLibFileList.add(libFile);
            }

            // add the collected jars to libFileList
            relatedLibFileList.addAll(fmwRelatedLibFileList);

            // find out srvm.jar location
            libFile = null;
            StringBuffer srvm_lib_location = new StringBuffer("");
            // With no OUI location, for example, "/u01/oh" gives "/u01/oh/oui/jlib/srvm.jar", or
            // ".../oui/modules/srvm.jar" on NextGen.
            if (oui != null && !oui.equals("")) {
                srvm_lib_location.append(oui);
            } else {
                srvm_lib_location.append(oh);
                srvm_lib_location.append(File.separator);
                srvm_lib_location.append("oui");
            }
            srvm_lib_location.append(File.separator);
            srvm_lib_location.append(OPatchEnv.isNextGen() ? "modules"
                    : "jlib");
            srvm_lib_location.append(File.separator);
            srvm_lib_location.append("srvm.jar");
            libFile = srvm_lib_location.toString();

            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(libFile) && isActiveFileUsedByOPatch(libFile)) {
                relatedLibFileList.add(libFile);
            }

            String srvmasm = CRSLibLoc + File.separator + "srvmasm.jar";
            String srvmhas = CRSLibLoc + File.separator + "srvmhas.jar";
            String netcfg = CRSLibLoc + File.separator + "netcfg.jar";

            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(srvmasm) && isActiveFileUsedByOPatch(srvmasm)) {
                relatedLibFileList.add(srvmasm);
            }
            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(srvmhas) && isActiveFileUsedByOPatch(srvmhas)) {
                relatedLibFileList.add(srvmhas);
            }
            // add only if it exists, is active and is opened by opatch
            if (isActiveFile(netcfg) && isActiveFileUsedByOPatch(netcfg)) {
                relatedLibFileList.add(netcfg);
            }
        }
        return relatedLibFileList;
    }

    /**
     * Checks and returns true if file is a valid active file else returns false
     *
     * @param libFile
     * @return boolean (true/false)
     */
    private static boolean isActiveFile(String libFile) {
        if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) {
            return false;
        }
        boolean iswin = OPatchEnv.isWindows();
        boolean isactive = false;
        // step1: check if file exists
        Path filePath = WrapperFactory.getNioServiceWrapper().getPath(libFile);
        if (!Files.exists(filePath) || Files.isDirectory(filePath)) {
            return false;
        }
        // step2: check if active
        if (iswin) {
            try {
                isactive = OiipwWin32NativeCalls.isFileInUse(filePath.toString());
            } catch (OiilNativeException e) {
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        } else {
            // a non-empty pid means some process has the file open
            String pid = getFilePID(filePath.toString(), false)[0];
            isactive = (!pid.equals("")) ? true : false;
        }

        return isactive;
    }

    /**
     * Checks if file is opened by opatch
     *
     * @param libFile
     * @return boolean (true/false)
     */
    private static boolean isActiveFileUsedByOPatch(String libFile) {
        boolean iswin = OPatchEnv.isWindows();
        boolean res = false;
        // get the opatch and libFile pid
        // $OH/Opatch/opatch(.bat)
        String opatchPath = "";

        if (!iswin) {

            try {
                opatchPath = OPatchEnv.getOPatchHome();
                opatchPath = opatchPath + File.separator
                        + ((iswin) ? "opatch.bat" : "opatch");
            } catch (IOException e1) {
                // If the OPatch home cannot be found, the file is treated as not used by OPatch
                // and is left out.
                OLogger.debug( "Fail to get the path of opatch script.");
                return false;
            }
            String[] opatchPID = getFilePID(opatchPath, true);

            String[] filePID = getFilePID(libFile, false);

            try {
                // An empty first opatch pid means the script is not open, and the result is false.
                if (opatchPID.length > 0 && filePID.length > 0
                        && !opatchPID[0].equals("")
                        && Arrays.asList(opatchPID).contains(filePID[0]))
                    res = true;
                else
                    res = false;
            } catch (Exception e) {
                // Any failure while comparing pids yields false, and both pid arrays are logged
                // for diagnosis.
                res = false;
                OLogger.printlnOnLog(
                        OLogger.INFO,"fuser command did not work:");
                OLogger.printlnOnLog(OLogger.INFO, "opatchPID:" +  Arrays.toString(opatchPID));
                OLogger.printlnOnLog(OLogger.INFO, "filePID:" +  Arrays.toString(filePID));
            }
        } else {
            res = true;
        }
        return res;
    }
    
    /**
     * A patch counts as an MA patch exactly when its maintenance alias file exists under the patch
     * location.
     */
    public static boolean isMAPatch(PatchObject patchObject) {
        String maPath = PatchObject.getMaintenanceAliasFilePath(patchObject.getPatchLocation());
        Path maFile   = WrapperFactory.getNioServiceWrapper().getPath(maPath);
        if (Files.exists(maFile)) {
            return true ;
        }
        return false ;
    }
    private static boolean isPatchArchiveFilePresent(String oracle_home_path)
    {
        Path psCookedPatchIDPath = WrapperFactory.getNioServiceWrapper().getPath(oracle_home_path, 
                                            ".patch_storage", ".patch_archive_mapping.xml");
        // The mapping file must be both present and readable to count as present.
        if (Files.exists(psCookedPatchIDPath) && Files.isReadable(psCookedPatchIDPath))
        {
            OLogger.justDebugLog(".patch_archive_mapping.xml" + "is present in " + oracle_home_path);
            return true;
        }
        OLogger.justDebugLog(".patch_archive_mapping.xml" + "is not present in " + oracle_home_path);

        return false;

    }
}
