package oracle.opatch.opatchprereq;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.OUIReplacer;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiip.oiipg.OiipgFileSystem;
import oracle.sysman.oii.oiix.OiixPathOps;

/**
 * Static prerequisite checks, each returning a PrereqResult. NOT_EXECUTED means the input could
 * not be used, and FAILED results of several checks are also recorded for every patch in
 * patchesToApplyList.
 */
public class PrereqAPI
{

    /**
     * These patch IDs receive the failed result of a check when continue-on-prereq-failure is set.
     * The list must be non-null before any check fails under that option.
     */
    static List<String> patchesToApplyList ;

    /**
     * Deletes each path if present. A null array does nothing and empty entries are skipped. A
     * file that cannot be deleted or did not exist is only logged, never reported as an error.
     */
    private static void cleanUpFiles(String[] filePaths)
    {
        StringBuffer buff = new StringBuffer();
        Path f = null;

        for (int i = 0; (filePaths != null) && (i < filePaths.length); i++)
        {
            if (filePaths[i].equals(""))
                continue;

            try {
                f = WrapperFactory.getNioServiceWrapper().getPath(filePaths[i]);
            } catch (Exception ex) {
                OLogger.printStackTrace(ex);
                continue;
            }

            boolean ret = false;
            try {
                ret = Files.deleteIfExists(f);
            } catch (IOException ex) {
                // Do Nothing
            }

            // deleteIfExists also returns false for a file that was never there, so that case is
            // logged the same way.
            if (!ret)
            {
                buff = new StringBuffer("Unable to delete the file " + "\"" + filePaths[i] + "\"");
                OLogger.printlnOnLog(OLogger.INFO,buff.toString());
            }
        }
    }

    /**
     * Requires an existing, readable and writable Oracle Home directory whose inventory comps.xml
     * exists and is both readable and writable.
     */
    public static PrereqResult checkOracleHome(String oracleHomePath)
    {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkOracleHome()");
        OLogger.debug(buff);

        /* Check the oracleHomePath */
        if (!checkPath(oracleHomePath))
        {
            buff = new StringBuffer(
                    "Oracle Home Path is not correct/valid.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        buff = new StringBuffer("\nOracle Home path( " + oracleHomePath
                + " ) is valid.");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        /* Check if oracle home is a directory */
        Path ohDir = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath);
        if (!Files.isDirectory(ohDir))
        {
            buff = new StringBuffer("Oracle Home is not a directory.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_ORACLE_HOME_SANITY,resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
            return resObj;
        }

        /* Check for Oracle Home read-write permissions */
        if (!Files.isReadable(ohDir) || !Files.isWritable(ohDir))
        {
            buff = new StringBuffer("Oracle Home is not readable/write-able.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_ORACLE_HOME_SANITY, resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
            return resObj;
        }
        buff = new StringBuffer("\nOracle Home is readable and write-able.");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        /* Check for inventory related files */
        buff = new StringBuffer(
                "\nChecking for inventory files...");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator);
        buff.append(PrereqResource.getInventoryContentsXML());
        buff.append(File.separator);
        buff.append("comps.xml");
        Path compsFile = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if(Files.exists(compsFile))
        {
            // The readable and writable checks both run so that every problem with comps.xml is
            // added as a detail, not just the first.
            if(!Files.isReadable(compsFile))
            {
                buff = new StringBuffer("File comps.xml is not readable");
                OLogger.printlnOnLog(buff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
            }

            if(!Files.isWritable(compsFile))
            {
                buff = new StringBuffer("File comps.xml is not write-able");
                OLogger.printlnOnLog(buff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
            }
        }
        else
        {
            buff = new StringBuffer("File comps.xml does not exists.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
        }

        // The result is still unset unless a comps.xml check failed, so reaching here without
        // FAILED means everything passed.
        if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            buff = new StringBuffer("\nVerified inventory files.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq checkOracleHome Passed");
            OLogger.debug(buff);
        } else if (OPatchEnv.isContinueOnPrereqFailure()) {
            for (String patchId : patchesToApplyList) {
                OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_ORACLE_HOME_SANITY, resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }

    /**
     * Looks for a jdk directory and its bin subdirectory. The JDK root comes from OPatch.JDK_HOME
     * when it is non-empty, otherwise from <oracleHome>/jdk. Failures here are not added to the
     * per-patch report.
     */
    public static PrereqResult checkJDK(String oracleHomePath)
    {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkJDK()");
        OLogger.debug(buff);

        /* Check the oracleHomePath */
        if (!checkPath(oracleHomePath))
        {
            buff = new StringBuffer(
                    "Oracle Home Path is not correct/valid.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        buff = new StringBuffer("\nOracle Home Path is valid.");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        /* Check for jdk bin location */
        buff = new StringBuffer("\nChecking for JDK in the Oracle Home...");
        OLogger.verbose(OPatchSession.PREREQ, buff);


        String customJDKPath = System.getProperty("OPatch.JDK_HOME");  
        if(customJDKPath != null && !customJDKPath.equals(""))
          buff = new StringBuffer(customJDKPath);
        else {
          buff = new StringBuffer(oracleHomePath);
          buff.append(File.separator);
          buff.append("jdk");
        }

        Path file = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if ((!Files.exists(file)) || (!Files.isDirectory(file)))
        {
            buff = new StringBuffer("JDK directory \"" + buff.toString() + "\" is not present in the Oracle Home.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        Path jdkBinDir;
        // The same condition as above is tested again, so bin is looked for under the same root
        // that was just found.
        if(customJDKPath != null && !customJDKPath.equals("")) {
          buff = new StringBuffer(customJDKPath);
          buff.append(File.separator);
          buff.append("bin");
        } else {
          buff = new StringBuffer(oracleHomePath);
          buff.append(File.separator);
          buff.append(PrereqResource.JDK_BIN_PATH);
        }
        jdkBinDir = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if (!Files.exists(jdkBinDir) || !Files.isDirectory(jdkBinDir))
        {
            buff = new StringBuffer("jdk's bin directory " +
                            "\"" + buff.toString() + "\"" + " does not exist in the Oracle Home.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        buff = new StringBuffer("\nJDK exists in the Oracle Home.");
        OLogger.verbose(OPatchSession.PREREQ, buff);
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        buff = new StringBuffer("Prereq checkJDK Passed");
        OLogger.debug(buff);

        return resObj;
    }

    /**
     * Passes when the OUI native library directory for the current platform exists. On NextGen the
     * listed platform IDs skip the check.
     */
    public static PrereqResult checkJDKCompatibleOUI(String oracleHomePath)
    {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkJDKCompareOUI()");
        OLogger.debug(buff);
        StringBuffer ouiLocation = null;
        int aruId = 0;
        String cmdOuiLocation = System.getProperty("OPatch.OUI_LOCATION");

        try {
            if (OPatchEnv.isNextGen()) {
                aruId = OUIReplacer.Platform.getCurrentPlatform();
                // MAC platform will use inbuilt binary.
                // checkJDKCompatibleOUI should be skipped.
                if (aruId == 421
                        || aruId == 293
                        || aruId == 522) {
                    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                    buff = new StringBuffer(
                            "Prereq checkJDKCompareOUI Skipped as platform id is "
                                    + aruId
                                    + "(MAC OSX) and not native lib is needed for NextGen environment.");
                    OLogger.debug(buff);
                    return resObj;
                }
            }
        } catch (Throwable t) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            OLogger.printlnOnLog("Throwable occurred: " + t.getMessage());
            resObj.addDetail(t.getMessage());
            return resObj;
        }

        // A blank or whitespace-only OPatch.OUI_LOCATION falls back to <oracleHome>/oui.
        if(cmdOuiLocation == null || cmdOuiLocation.trim().length() == 0)	{
            ouiLocation = new StringBuffer(oracleHomePath);
            ouiLocation.append(File.separator);
            ouiLocation.append("oui");
        } else {
            ouiLocation = new StringBuffer(cmdOuiLocation);
        }

        Path ouiLoc = WrapperFactory.getNioServiceWrapper().getPath(ouiLocation.toString());
        // Without an OUI location the check is NOT_EXECUTED rather than FAILED.
        if (!Files.exists(ouiLoc))
        {
            // If OUI separate home is not available simply not executed
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Prereq checkJDKCompareOUI not executed.");
            OLogger.debug(buff);
            return resObj;
        }

        // Builds <ouiLocation>/lib/<platform directory> and converts it to the native separator
        // form before testing whether it exists.
        String sLibraryLoc = OiixPathOps.concatPath(ouiLocation.toString(), "lib");
        String dirName = OUIReplacer.Platform.getCurrentPlatformDirectoryName();
        sLibraryLoc = OiixPathOps.concatPath(sLibraryLoc, dirName);
        sLibraryLoc = OiixPathOps.getNativeForm(sLibraryLoc);
        Path libraryLocation = WrapperFactory.getNioServiceWrapper().getPath(sLibraryLoc);

        if (!Files.exists(libraryLocation)) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            StringBuffer failBuff = new StringBuffer(OLogger.getString("OUI-68027", new Object[] { sLibraryLoc }));
            resObj.addDetail(failBuff.toString());
        } else {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq checkJDKCompareOUI passed");
            OLogger.debug(buff);
        }
        return resObj;
    }

    /**
     * Estimates the space for the patches that are not yet installed, doubles it, and checks it
     * against the volume of the Oracle Home. Only a confirmed shortage gives FAILED.
     */
    public static PrereqResult checkSystemSpace(String oracleHomePath, OneOffEntry[] oneOff, String[] patchLocation)
    {
        PrereqResult resObj = new PrereqResult();
        boolean isSpaceAvailable = true;
        OiipgFileSystem pgFS = null;
        String sVolume = null;

        long spaceNeeded = 0;
        StringBuffer buff = new StringBuffer("PrereqAPI::checkSystemSpace() ");
        OLogger.debug(buff);

        /* Check the space needed on the disk for oracle home and approximately
* for the patches that has to be applied
*/
        buff = new StringBuffer("\nFinding the total space needed...");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        // check the number of oneOffs and patch locations
        if (oneOff.length != patchLocation.length)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Number of oneOffs and patch locations does not match.\n");
            buff.append("Possible reasons: Duplicate patches are passed to OPatch Apply session. ");
            buff.append("Please remove the duplicate patch and retry patching");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());
            return resObj;
        }

        HashMap<String, String> patchIdLocMap = new HashMap<String, String>();
        for (int i = 0; i < oneOff.length; i++)
        {
            // Patches and locations are paired by index. If an ID repeats, the later location
            // replaces the earlier one, and the lookup below uses that last location.
            patchIdLocMap.put(oneOff[i].getID(), patchLocation[i]);
        }

        // Patches already installed in the Oracle Home are left out of the estimate
        List<OneOffEntry> oneOffList = new ArrayList<OneOffEntry>(Arrays.asList(oneOff)); 
        OneOffEntry[] installedOneOffs = null;
        try {
            installedOneOffs = oracle.opatch.opatchprereq.PrereqAPI.getInstalledOneOff(oracleHomePath);
        } catch (Throwable e){ installedOneOffs = new OneOffEntry[]{};}
        List<OneOffEntry> installedOneOffsList= Arrays.asList(installedOneOffs);
        // removeAll matches by equals, so a requested patch is left out of the estimate only when
        // its entry compares equal to an installed one.
        oneOffList.removeAll(installedOneOffsList);
        
        for (OneOffEntry one : oneOffList)
        {
        	
            PatchAction[] patchActions = one.getPatchActions();

            // Get the space needed for each patch
            for (int i = 0; i < patchActions.length; i++)
            {
                PatchAction pa = patchActions[i];
                spaceNeeded += pa.getSpaceNeeded(patchIdLocMap.get(one.getID()));
            }
        }

        // Doubled as a margin
        spaceNeeded = spaceNeeded * 2; 
        // Bytes are shown in MB as whole megabytes (bits above 20) plus the low 20 bits as a
        // fraction. For example, 3670016 >> 20 = 3 and 3670016 & 0xfffff = 524288, and 524288 *
        // 2^-20 = 0.5, so the log shows 3.5MB.
        long decimal = (spaceNeeded&0xfffff);
        double mg = (spaceNeeded>>20) + decimal * Math.pow(2,-20);
        BigDecimal bd = new BigDecimal(mg);
        bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
        OLogger.printlnOnLog("Space Needed : " + bd.doubleValue() + "MB");
        buff = new StringBuffer("\nTotal space needed for the patches are: ");
        buff.append(spaceNeeded);
        OLogger.verbose(OPatchSession.PREREQ, buff);

        // On Windows with OPatch 12 the volume of the Oracle Home is checked first
        String opatchVersion = "";
        try {
            opatchVersion = OPatchACL.getOPatchVersion(new PrereqAPI());
        } catch (Exception e) {}
        // If the version cannot be read it stays "", which never starts with "12", so the generic
        // OiipgFileSystem check is used.
        if (OPatchEnv.isWindows() && opatchVersion.startsWith("12"))
        {
            pgFS = new OiipgFileSystem();

            sVolume = pgFS.getVolumeName(oracleHomePath);
            // When the volume name is unknown or the path does not exist, isSpaceAvailable stays
            // true and the check passes. An IOException below leaves it true as well.
            if (sVolume==null)
                ;
            else
            {
                /* OUI gives the name of the volume, NIO reads its free space. */
                Path f = WrapperFactory.getNioServiceWrapper().getPath(sVolume);
                if (Files.exists(f))
                {
                    try
                    {
                        FileStore store = Files.getFileStore(f);
                        // A free-space value of zero or less is treated as unknown rather than as
                        // a full disk.
                        if (store.getUnallocatedSpace()<=0) {
                            // Free space unknown: ask the opatch isspaceavailable utility instead
                            String curWorkDir = System.getProperty("OPatch.RUNNING_DIR");
                            if (curWorkDir==null || curWorkDir.equals(""))
                                curWorkDir = oracleHomePath+File.separator+"OPatch";

                            // Runs the opatch isspaceavailable utility through cmd with the
                            // doubled byte count as OPatch.SPACE_NEEDED. The utility is taken from
                            // OPatch.RUNNING_DIR, or from <oracleHome>/OPatch when that property
                            // is unset or empty.
                            String availableCmd = "cmd /C \"" +
                            curWorkDir + File.separator + "opatch isspaceavailable" +
                            " -oh " + 
                            oracleHomePath + " " +
                            "OPatch.SPACE_NEEDED" + "=" + spaceNeeded + "\"";
                            buff = new StringBuffer(" Call opatch command \"");
                            buff.append(availableCmd);
                            buff.append("\" to check system space.");
                            OLogger.printlnOnLog(buff.toString());

                            SystemCall.ExecReturn rt = SystemCall.runtimeExec(availableCmd);
                            // If the command fails, isSpaceAvailable stays true.
                            if(rt.isOK())
                            {
                                String[] lines = rt.getNormalMessage().split("\n");
                                String ava = "true";

                                // The answer is on the line after "Invoking utility"
                                for(int i=0;i<lines.length;i++) 
                                {
                                    // If no line starts with "Invoking utility", ava stays "true".
                                    // Boolean.valueOf gives true only for the text "true" in any
                                    // case, so any other reply counts as not enough space.
                                    if(lines[i].startsWith("Invoking utility"))
                                    {
                                        ava = lines[i+1];
                                        break;
                                    }
                                }

                                isSpaceAvailable = Boolean.valueOf(ava);

                            }
                        } else
                            isSpaceAvailable = OiipgFileSystem.isSpaceAvailable(spaceNeeded, oracleHomePath);
                    } catch (IOException x) {
                        OLogger.debug(x.getMessage());
                    }
                }
            }
        }
        else
        {
            isSpaceAvailable = OiipgFileSystem.isSpaceAvailable(spaceNeeded, oracleHomePath);
        }

        if (!isSpaceAvailable)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
        
            pgFS = new OiipgFileSystem();

            // The volume and its free space are looked up again only to log the usable amount.
            sVolume = pgFS.getVolumeName(oracleHomePath);
            long available = pgFS.getVolumeFreeSpace(sVolume);
            
            // A negative free-space value is not logged.
            if(available >=0)
            {
                /* convert that long data type into MB */
                decimal = (available&0xfffff);
                mg = (available>>20) + decimal * Math.pow(2,-20);
                BigDecimal bda = new BigDecimal(mg);
                bda = bda.setScale(3, BigDecimal.ROUND_HALF_UP);
                OLogger.printlnOnLog("Space Usable : " + bda.doubleValue() + "MB");
            }

            buff = new StringBuffer("Required amount of space(");
            // The reported requirement is the doubled estimate, rounded to three decimals.
            buff.append(bd.doubleValue());
            buff.append("MB) is not available.");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());

            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_SYSTEM_SPACE,resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
            return resObj;
        }

        buff = new StringBuffer(
                "\nRequired amount of space is availale on the disk");
        OLogger.verbose(OPatchSession.PREREQ, buff);
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        buff = new StringBuffer("Prereq checkSystemSpace Passed");
        OLogger.debug(buff);

        return resObj;
    }

    /**
     * Checks that each named library is a readable regular file under <ouiLocation>/jlib. On
     * NextGen it always returns PASSED before any path is examined.
     */
    public static PrereqResult checkRequiredLibs(String oracleHomePath, String[] requiredLibs)
    {
        if (OPatchEnv.isNextGen()) {
            PrereqResult resObj = new PrereqResult();
            StringBuffer buff = new StringBuffer("PrereqAPI::checkRequiredLibs()");
            OLogger.debug(buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            // For next gen opatch the check passes without checking.
            buff = new StringBuffer("WARNING: [deprecation] Prereq checkRequiredLibs Passed: current behavior is to show \"Passed\" without checking");
            OLogger.debug(buff);
            return resObj;
        }

        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkRequiredLibs()");
        OLogger.debug(buff);

        if (!checkPath(oracleHomePath))
        {
            buff = new StringBuffer("Oracle Home Path is not correct/valid");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        /* Nothing to check without a list of libs */
        if ((requiredLibs == null) || (requiredLibs.length == 0))
        {
            buff = new StringBuffer("Required Libs list is empty");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        /* Check if oui/jlib exists or not. */
        buff = new StringBuffer("\nChecking if ORACLE_HOME/oui/jlib exists...");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        String cmdOuiLocation =
                System.getProperty("OPatch.OUI_LOCATION");
        StringBuffer ouiLocation = new StringBuffer();
        // Only an empty OPatch.OUI_LOCATION falls back to <oracleHome>/oui here. A whitespace-only
        // value is used as given.
        if ((cmdOuiLocation != null) && (!cmdOuiLocation.equals("")))
        {   // OUI location is passed through command line
            ouiLocation.append(cmdOuiLocation);
        }else{
            ouiLocation.append(oracleHomePath)  ;
            ouiLocation.append(File.separator);
            ouiLocation.append("oui");
        }

        StringBuffer ouiJlib = new StringBuffer(ouiLocation);
        ouiJlib.append(File.separator);
        ouiJlib.append("jlib");

        Path testOuiJlib = WrapperFactory.getNioServiceWrapper().getPath(ouiJlib.toString());
        if(!Files.exists(testOuiJlib))
        {
            buff = new StringBuffer(ouiJlib.toString());
            buff.append(" directory does not exists.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_REQUIRED_LIBRARIES,resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
            return resObj;
        }

        /* Check if all the required Libs are present or not */
        for (int i = 0; i < requiredLibs.length; i++)
        {
            String testLib = ouiJlib.toString() + File.separator + requiredLibs[i];
            buff = new StringBuffer("\nChecking for ");
            buff.append(requiredLibs[i] + "...");
            OLogger.verbose(OPatchSession.PREREQ, buff);

            Path fp = WrapperFactory.getNioServiceWrapper().getPath(testLib);
            // Each missing, unreadable or directory entry adds its own detail, and the loop goes
            // on so that all of them are listed.
            if (!Files.exists(fp) || Files.isDirectory(fp) || !Files.isReadable(fp))
            {
                buff = new StringBuffer(testLib + " is not present/readable or is a directory.");
                OLogger.printlnOnLog(buff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
            }
        }

        if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            buff = new StringBuffer("\nAll the required libs are present");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);

            buff = new StringBuffer("Prereq checkRequiredLibs Passed");
            OLogger.debug(buff);
        } else if (OPatchEnv.isContinueOnPrereqFailure()) {
            for (String patchId : patchesToApplyList) {
                OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_REQUIRED_LIBRARIES, resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }

}
