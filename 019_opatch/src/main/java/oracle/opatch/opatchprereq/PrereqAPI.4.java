package oracle.opatch.opatchprereq;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import oracle.opatch.JarClassLoader;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSDK;
import oracle.opatch.OPatchSession;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.Platform;
import oracle.opatch.PrereqSession;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * Prerequisite checks for the OUI version, OUI location, the oraInst and
 * central inventory locations, and platform applicability of patches.
 */
public class PrereqAPI {

    // Patches to apply list.
    static List<String> patchesToApplyList;
    private static List<String> failedPatches = new ArrayList();

    ///////////////////////////////////////////////////////////////////////////
    // Prereq check 1 -
    /**
     * Method checks if the required version of OUI is available in the given Oracle Home.
     *
     * @param oracleHomePath    OracleHome path to check for location
     * @return PrereqResult     Result of the execution.
     */
    public static PrereqResult checkOUIVersionCompatible(String oracleHomePath)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkOUIVersionCompatible()");
        OLogger.debug(buff);
        boolean result = false;
        // The flag is true only when the system property is set to "true" (any case); otherwise
        // the version comes from the OUIVersion bundle on the class path.
        boolean calledFromOUI = Boolean.getBoolean("oracle.opatch.opatchprereq.calledFromOUI");
        OiiiVersion reqVer = null;
        OiiiVersion curVer = null;
        String curVerString = "";

        try
        {
            // Its return value is ignored. It runs before the jar path below is built, and that
            // path branches on OPatchEnv.isNextGen().
            PrereqAPI.isNextGenOracleHome(oracleHomePath);
            reqVer = new OiiiVersion(OPatchSDK.getOUIVersionRequired());
            if( calledFromOUI )
            {
                buff = new StringBuffer(oracleHomePath);
                buff.append(File.separator);
                // Handle for NGT
                if(OPatchEnv.isNextGen())
                {
                    buff.append(PrereqResource.OUI_JLIB_PATH);
                }
                else
                {
                    buff.append("oui").append(File.separator);
                    buff.append("jlib");
                }
                buff.append(File.separator);
                buff.append(PrereqResource.reqdLibs[0]);

                // The resulting path is <home>/oui/jlib/<first required lib>, for example
                // "/oh/oui/jlib/" plus PrereqResource.reqdLibs[0] with "/" as the separator,
                // unless the next-gen layout is in use.
                JarClassLoader jarLoader = new JarClassLoader(buff.toString());
                String propertiesFileName = jarLoader.formatPropertiesName("OUIVersion");
                InputStream in = jarLoader.getResourceAsStream(propertiesFileName);
                Properties ouiProperties = new Properties();
                // When the resource is absent, the properties stay empty and INSTALLER_VERSION
                // reads as null.
                if (in != null)
                    ouiProperties.load(in);
                curVerString = ouiProperties.getProperty("INSTALLER_VERSION");
            }
            else
            {
                // A missing bundle or key throws here and is reported through the catch below as
                // NOT_EXECUTED, not FAILED.
                ResourceBundle oResBundle = ResourceBundle.getBundle("OUIVersion");
                curVerString = oResBundle.getString("INSTALLER_VERSION");
            }

            curVer = new OiiiVersion(curVerString);
            if (curVer != null)
            {
                // The check passes when the current version is equal to or later than the required
                // one.
                result = curVer.laterThan(reqVer) || curVer.equals(reqVer);
            }
        }
        catch(Throwable t)
        {
            // Any Throwable, including Errors, gives NOT_EXECUTED; no analysis report entry is
            // added on this path.
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(t);
            buff = new StringBuffer("Exception occurred : "+t.getMessage());
            OLogger.printlnOnLog(buff.toString());
            return resObj;
        }

        if(result)
        {
            buff = new StringBuffer("\nThe required version of OUI is present in the Oracle Home.");
            OLogger.verbose(OPatchSession.PREREQ,buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq checkOUIVersionCompatible Passed");
            OLogger.debug(buff);
        }
        else
        {
            buff = new StringBuffer("Required version of OUI is not present.");
            buff.append("The available version is "+curVer.getVerString());

            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            //Add the error message to be shown in the analysis report, if the flag is set.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
                // patchesToApplyList must be assigned before any check fails with the
                // continue-on-failure flag set, because a null list makes this for-each throw
                // NullPointerException. Every listed patch gets the same FAILED entry; the same
                // rule holds for the other checks that loop over this list.
                for( String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_OUI_VERSION_COMPATIBLE,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }
        return resObj;
    }

    // Prereq check 1 -
    /**
     * Method checks If OUI is present in the given Oracle Home.
     *
     * @param oracleHomePath    OracleHome path to check for location
     * @return PrereqResult     Result of the execution.
     */
    public static PrereqResult checkOUILocation(String oracleHomePath)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkOUILocation()");
        OLogger.debug(buff);
        if(!PrereqAPI.checkPath(oracleHomePath))
        {
            buff = new StringBuffer("Oracle Home Path is not correct/valid.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        // A non-empty OPatch.OUI_LOCATION system property replaces <home>/oui; an empty value
        // counts as unset.
        String cmdOuiLocation = System.getProperty("OPatch.OUI_LOCATION");
        StringBuffer ouiLocation = new StringBuffer();
        if(cmdOuiLocation == null || cmdOuiLocation.equals(""))
        {
            ouiLocation.append(oracleHomePath);
            ouiLocation.append(File.separator);
            ouiLocation.append("oui");
        }
        else
        {
            ouiLocation.append(cmdOuiLocation);
        }
        Path ouiPath = WrapperFactory.getNioServiceWrapper().getPath(ouiLocation.toString());
        // A regular file at the OUI path fails this check just as a missing path does.
        if(!Files.exists(ouiPath) || ! Files.isDirectory(ouiPath))
        {
            buff = new StringBuffer("OUI is not present in the given Oracle Home.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            //Add the error message to be shown in the analysis report, if the flag is set.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
                for( String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_OUI_LOCATION,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }
        else
        {
            buff = new StringBuffer("\nORACLE_HOME/oui exists.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq checkOUILocation Passed");
            OLogger.debug(buff);
        }

        return resObj;
    }


    //Prereq check 2-
    /**
     * Method checks if oraInst.loc file is accessibale and readable.
     *
     * @param oraInstLocation   oraInst.loc path
     * @return PrereqResult     Result of the execution.
     */
    public static PrereqResult checkOraInstLocation(String oraInstLocation)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkOraInstLocation()");
        OLogger.debug(buff);

        // If the calling platform is Windows, then skip the prereq as there is no oraInst.loc file for windows
        if(OPatchEnv.isWindows())
        {
            buff = new StringBuffer("There is no oraInst.loc file for Windows. So skipping this prereq check.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }

        if(!PrereqAPI.checkPath(oraInstLocation))
        {
            buff = new StringBuffer(oraInstLocation + " is not valid.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            //Add the error message to be shown in the analysis report, if the flag is set.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
                for( String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_POINTER_FILE,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }

            return resObj;
        }
        Path oraInstFile = WrapperFactory.getNioServiceWrapper().getPath(oraInstLocation);
        // A directory fails as not readable, and so does a path that does not exist, since
        // isReadable is false for it.
        if(Files.isDirectory(oraInstFile) || ! Files.isReadable(oraInstFile))
        {
            buff = new StringBuffer(oraInstLocation + " is not readable.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());

            //Add the error message to be shown in the analysis report, if the flag is set.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
                for( String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_POINTER_FILE,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }
        else
        {
            buff = new StringBuffer("\nThe file \"");
            buff.append(oraInstLocation);
            buff.append("\" exists and is readable.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq checkOraInstLocation Passed");
            OLogger.debug(buff);
        }
        return resObj;
    }

    //Prereq check 2-
    /**
     * Method checks if the central inventory location is valid.
     * @param centralInventoryLoc Location of the inventory
     * @return PrereqResult Result of the execution.
     */
    public static PrereqResult checkCentralInventoryLocation(String centralInventoryLoc)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkCentralInventoryLocation()");
        OLogger.debug(buff);
        buff = new StringBuffer("\nChecking if the central inventory location exists...");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        Path fp = WrapperFactory.getNioServiceWrapper().getPath(centralInventoryLoc);

        // The location only has to exist here. If it is a file rather than a directory, the
        // inventory.xml lookup below fails instead.
        if(Files.exists(fp))
        {
            buff = new StringBuffer(centralInventoryLoc);
            buff.append(File.separator);
            buff.append("ContentsXML");
            buff.append(File.separator);
            buff.append("inventory.xml");
            Path f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
            buff = new StringBuffer("\nChecking for ");
            buff.append(f.toAbsolutePath().toString());
            buff.append("...");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            // An inventory.xml that exists and is readable sets nothing here; the final branch
            // below then marks the check PASSED.
            if (Files.exists(f))
            {
                if (!Files.isReadable(f))
                {
                    buff = new StringBuffer(f.toAbsolutePath().toString());
                    buff.append(" is not readable.");
                    OLogger.printlnOnLog(buff.toString());
                    resObj.addDetail(buff.toString());
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                }
            }
            else
            {
                buff = new StringBuffer(f.toAbsolutePath().toString());
                buff.append(" does not exists.");
                OLogger.debug(buff);
                resObj.addDetail(buff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            }
        }
        else
        {
            buff = new StringBuffer("Directory does not exist : ");
            buff.append(centralInventoryLoc);
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
        }

        // Only the branches above set FAILED. Any other state, including the one a new
        // PrereqResult starts with, becomes PASSED.
        if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
        {
            OLogger.debug(new StringBuffer("Prereq checkCentralInventoryLocation Passed"));
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        else
        {
            //Add the error message to be shown in the analysis report, if the flag is set.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
                for( String patchId : patchesToApplyList) {
                    OUSession.addPrereqResultForPatchesToReport(
                            patchId,
                            OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_LOCATION,
                            resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }

        return resObj;
    }

    /**
     * Checks if the given Oracle Home is registered with the given central inventory or not.
     * @param oracleHomePath OH Path
     * @return PrereqResult Result of the execution.
     */
    public static PrereqResult checkCentralInventoryForOH(String oracleHomePath)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkCentralInventoryForOH()");
        OLogger.debug(buff);

        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
        // If another instance holds the lock, the method returns before the try block. Nothing is
        // released, no detail is added, and no report entry is made.
        if(readServices.isLocked())
        {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Unable to create a RO session with the given Central Inventory.");
            buff.append("\nIt is already locked by some other instance");
            OLogger.printlnOnLog(buff.toString());
            return resObj;
        }
        else
        {
            try
            {
                // The lock sits inside the try so that release() in the finally block also runs
                // after the early FAILED return and the PASSED return.
                readServices.lock(oracleHomePath);
                if(!readServices.isInventoryLoaded())
                    readServices.loadInventory(oracleHomePath);
                if(!readServices.isOracleHomeInfoExist()) {
                    buff = new StringBuffer(oracleHomePath);
                    buff.append(" is not registered with the given Central Inventory");
                    OLogger.printlnOnLog(buff.toString());
                    resObj.addDetail(buff.toString());
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    //Add the error message to be shown in the analysis report, if the flag is set.
                    if(OPatchEnv.isContinueOnPrereqFailure()) {
                        for( String patchId : patchesToApplyList) {
                            OUSession.addPrereqResultForPatchesToReport(
                                    patchId,
                                    OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_FOR_ORACLE_HOME,
                                    resObj,
                                    OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                        }
                    }
                    return resObj;
                }
                buff = new StringBuffer("\nOracle Home is registered with the given Central Inventory.");
                OLogger.verbose(OPatchSession.PREREQ, buff);
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                buff = new StringBuffer("Prereq checkCentralInventoryForOH Passed");
                OLogger.printlnOnLog(buff.toString());
                return resObj;
            }
            catch(RuntimeException e)
            {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                buff = new StringBuffer("Exception occurred");
                buff.append(e.getMessage());
                OLogger.printStackTrace(e);
                OLogger.printlnOnLog(buff.toString());
            }
            finally
            {
                readServices.release();
            }
        }
        return resObj;
    }

    /**
     * Method will verify if the RW lock on the central inventory is obtained or not.
     * @param oracleHomePath Oracle Home for the patch to be applied.
     * @return Result of the execution.
     */
    public static PrereqResult checkCentralInventoryForRWSession(String oracleHomePath)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer("PrereqAPI::checkCentralInventoryForRWSession()");
        OLogger.debug(buff);
        buff = new StringBuffer("\nCreating a Read-Write session ...");
        OLogger.verbose(OPatchSession.PREREQ, buff);

        try {
            // The retry value is set to 0 before the RW lock is tried. If an
            // IllegalAccessException is thrown, it is ignored and the check goes on with whatever
            // retry value was already in effect.
            OPatchACL.setRetry(new PrereqAPI(), 0);
        } catch(IllegalAccessException iae) {
            // ignored
        }

        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        // Unlike the read-only check, an existing lock here is a FAILED result with a detail and a
        // report entry, not NOT_EXECUTED.
        if(rwServices.isLocked())
        {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            buff = new StringBuffer("Unable to create a RW session with the given Central Inventory.");
            buff.append("\nVerify if there are proper permissions or is it locked by some other instance?");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());
        }
        else
        {
            try
            {
                // The lock is taken inside the try, so the finally block releases it on every
                // path, including when the inventory load throws.
                rwServices.lockWithoutCreatingPS(oracleHomePath);
                if(!rwServices.isInventoryLoaded())
                    rwServices.loadInventory(oracleHomePath);
                if(!rwServices.isOracleHomeInfoExist()) {
                    buff = new StringBuffer("Unable to create a RW session with the given Central Inventory.");
                    buff.append("\nVerify if there are proper permissions or is it locked by some other instance?");
                    buff.append("\nAlso, verify if the given Central Inventory is correct.");
                    OLogger.printlnOnLog(buff.toString());
                    resObj.addDetail(buff.toString());
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                } else {
                    buff = new StringBuffer("\nSession was created and got the information about the given Oracle Home.");
                    OLogger.verbose(OPatchSession.PREREQ, buff);
                    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                    buff = new StringBuffer("Prereq checkCentralInventoryForRWSession Passed");
                    OLogger.debug(buff);
                }
            }
            catch(RuntimeException e)
            {
                // A runtime error while locking or loading counts as FAILED here, while the
                // read-only check treats the same case as NOT_EXECUTED.
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                buff = new StringBuffer("Unable to create a RW session with the given Central Inventory.");
                buff.append("\nVerify if there are proper permissions or is it locked by some other instance?");
                OLogger.printlnOnLog(buff.toString());
                resObj.addDetail(buff.toString());
            }
            finally
            {
                rwServices.release();
            }
        }
        //Add the error message to be shown in the analysis report, if the flag is set.
        if(OPatchEnv.isContinueOnPrereqFailure() && resObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            for( String patchId : patchesToApplyList) {
                OUSession.addPrereqResultForPatchesToReport(
                        patchId,
                        OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_FOR_READ_WRITE_SESSION,
                        resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }

    /**
     * Method checks whether the patch to be applied on the currently running platform.
     * @param oracleHomePath    Oracle Home
     * @param patchObjects      PatchObjects for the unzipped patches
     * @return Result of the execution.
     */
    public static PrereqResult checkPatchApplicableOnCurrentPlatform(String oracleHomePath,
                                                                     PatchObject[] patchObjects)
    {
        //Prepare an empty PrereqResult object
        final PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkPatchApplicableOnCurrentPlatform()");
        OLogger.debug(buff);
        IIPMReadServices readServices = null;

        Platform[] platforms;
        boolean success = false;
        int aru_id = 0;
        try{
            // If the read session cannot be obtained, the check ends with NOT_EXECUTED before any
            // patch is looked at.
            readServices = PrereqSession.getReadServices(oracleHomePath);
        }
        catch(Throwable t)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("Throwable occurred: "+t.getMessage());
            resObj.addDetail(t);
            return resObj;
        }
        // The result starts as PASSED and only moves to FAILED or NOT_EXECUTED in the loop, so an
        // empty patchObjects array passes with nothing checked.
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        // Only patches that fail the platform match are collected here, so the report step at the
        // end flags those patches rather than every entry of patchesToApplyList. The list is local
        // and starts empty on each call.
        List<String> failedPatches = new ArrayList();
        for (int pIter = 0; pIter < patchObjects.length; pIter++) {
        buff = new StringBuffer("Reading the platforms for patch");
        buff.append(patchObjects[pIter].getPatchID());
        OLogger.debug(buff);
        platforms = patchObjects[pIter].getPlatforms();
        // Reset success to false for every patch
        success = false;
        aru_id = 0;
        // An empty platform list ends the whole check at once with NOT_EXECUTED. Later patches are
        // not examined, and patches already in failedPatches get no report entry.
        if(platforms.length == 0){
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("List of platforms the patch (");
            buff.append(patchObjects[pIter].getPatchID());
            buff.append(" ) applicable is Empty");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());
            return resObj;
        }
        //READ the platform .
        for(int i =0;i<platforms.length;i++) {
            // Either of the two generic IDs makes the patch valid on any platform, so the ARU
            // lookup below is skipped for it.
            if(platforms[i].getID().equals(PrereqResource.GENERIC_PLATFORM_ID[0]) ||platforms[i].getID().equals(PrereqResource.GENERIC_PLATFORM_ID[1]) ) {
                success=true;
                buff = new StringBuffer("\nGenereic Platform ID "+platforms[i].getID());
                buff.append("is specified for patch : ");
                buff.append(patchObjects[pIter].getPatchID());
                OLogger.verbose(OPatchSession.PREREQ,buff);
                buff = new StringBuffer("Prereq checkPatchApplicableOnCurrentPlatform Passed on patch :");
                buff.append(patchObjects[pIter].getPatchID());
                OLogger.printlnOnLog(buff.toString());
                break;
            }
        }
        if(success == false) {
            try{
                // The value depends only on oracleHomePath and readServices, so it is the same for
                // every patch. Any Throwable is turned into 0, which the next branch counts as a
                // failure.
                aru_id =  PatchObjectUtil.getARU_ID(oracleHomePath ,readServices);
            }catch(Throwable t)
            {
                aru_id = 0;
            }
            // Zero counts as a failure as well as negative values, even though the message says
            // "negative". The shared resObj becomes FAILED for the whole call once any patch
            // fails.
            if(aru_id <= 0) {
                if(resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    failedPatches.add(patchObjects[pIter].getPatchID());
                }
                buff = new StringBuffer("ARU_ID got for patch ( ");
                buff.append(patchObjects[pIter].getPatchID());
                buff.append(" ) is negative");
                OLogger.printlnOnLog(buff.toString());
                resObj.addDetail(buff.toString());
            }
            else
            {
                // Compare the ARU platform ID with the platforms of the patch
                StringBuffer sbAru = new StringBuffer();
                sbAru.append(aru_id);
                String sAru = new String(sbAru);
                // The loop does not stop at the first match, so an ID listed twice is logged
                // twice.
                for(int i =0;i<platforms.length;i++) {
                    if(platforms[i].getID().equals(sAru)) {
                        success = true;
                        buff = new StringBuffer("\nPatch ");
                        buff.append(patchObjects[pIter].getPatchID());
                        buff.append(" : Platform ID matched is ");
                        buff.append(sAru);
                        OLogger.verbose(OPatchSession.PREREQ,buff);
                        buff = new StringBuffer("Prereq checkPatchApplicableOnCurrentPlatform Passed for patch : ");
                        buff.append(patchObjects[pIter].getPatchID());
                        OLogger.printlnOnLog(buff.toString());
                    }
                }
                if(success == false && aru_id > 0) {
                    if (resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        failedPatches.add(patchObjects[pIter].getPatchID());
                        buff = new StringBuffer("Patch ( ");
                        buff.append(patchObjects[pIter].getPatchID());
                        buff.append(" ) is not applicable on current platform.\n");
                        buff.append("Platform ID needed is : ");
                        buff.append(sAru);
                        buff.append("\nPlatform IDs supported by patch are: ");
                        for (int i = 0; i < platforms.length; i++)
                            buff.append(platforms[i].getID() + " ");

                        OLogger.debug(buff);
                        resObj.addDetail(buff.toString());
                    }
                }
                }
            }
        }
        //Add the error message to be shown in the analysis report, if the flag is set.
        if(OPatchEnv.isContinueOnPrereqFailure()) {
            for( String patchId : failedPatches) {
                OUSession.addPrereqResultForPatchesToReport(
                        patchId,
                        OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM,
                        resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }
}
