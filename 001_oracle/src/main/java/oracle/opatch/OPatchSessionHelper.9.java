package oracle.opatch;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PQSession;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Helper for patch sessions that runs the prerequisite checks before an apply and records each
 * result for the session report.
 */
public class OPatchSessionHelper
{
    /**
     * Runs the apply prerequisite checks in a fixed order, each gated by Rules and OPatchEnv
     * flags. The checks before CheckForInputValues throw at once on FAILED. The later ones collect
     * failures in errFlag and errBuff and throw together at three checkpoints, so every failing
     * check in a group is logged before the exception. ap_ps and ap_pos are indexed in step, so
     * ap_pos must have at least as many entries as ap_ps.
     */
    public static void runApplyPrereqs(String oracle_home, OneOffEntry ap_ps[],
                                       PatchObject[] ap_pos,
                                       String[] ap_patch_loc)
            throws PrereqFailedException, FailedPrereqException
    {

        // Reused to build the log message of whichever check fails.
        StringBuffer buff = new StringBuffer();
        OLogger.printlnOnLog("\nRunning prerequisite checks...");
        boolean errFlag = false;

        if (Rules.OUIRead_continue())
        {

            // The minimum OPatch version check runs only when OPatch is not in CLI mode.
            if (!OPatchEnv.isOPatchCLIMode())
            {
                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMinimumOPatchVersion\" ...");
                PrereqResult pr1 = null;

                OLogger.printlnOnLog("OPatch invoked in SDK. Running Prereqs");
                // In the CAS report SDK path each result is stored as an apply prereq result and
                // also added to the report.
                if (isCASReportSDK())
                {
                    pr1 =
                            PQSession.checkMinimumOpatchVersionAndPrint(oracle_home);
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION,
                            pr1);
                }
                else
                {
                    OLogger.printlnOnLog("OPatch invoked in SDK. " +
                            "Running CheckMinimumOPatchVersion");
                    pr1 =
                            PrereqAPI.checkOPatchMinVersionRequirement(oracle_home, ap_pos);
                }
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION,
                        pr1);
                // Only FAILED stops the apply here. A NOT_EXECUTED result counts as a pass in this
                // first group, unlike the collected checks further down, which treat NOT_EXECUTED
                // as a failure too.
                if (pr1.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    buff = new StringBuffer("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
                    buff.append(pr1.toString());
                    OLogger.println(buff.toString());
                    OPatchStateManagerFactory.getInstance().setErrorCode(31);
                    throw new PrereqFailedException("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
                }
                else
                {
                    OLogger.log(OLogger.FINE, "Prerequisite check \"CheckMinimumOPatchVersion\" passed.");
                }
            }

            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchingModel\" ...");
            PrereqResult pr2 = null;
            if (isCASReportSDK())
            {
                pr2 = PQSession.checkPatchingModelAndPrint(oracle_home);
                OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_PATCHING_MODEL, pr2);
            }
            else
            {
                pr2 = PrereqAPI.checkPatchingModel(oracle_home, ap_pos);
            }
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHING_MODEL,
                    pr2);
            if (pr2.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                buff = new StringBuffer("Prerequisite check \"CheckPatchingModel\" failed.");
                buff.append(pr2.toString());
                OLogger.println(buff.toString());
                OPatchStateManagerFactory.getInstance().setErrorCode(32);
                throw new PrereqFailedException("Prerequisite check \"CheckPatchingModel\" failed.");
            }
            else
            {
                OLogger.log(OLogger.FINE, "Prerequisite check \"CheckPatchingModel\" passed.");
            }
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchsetUpdateCompatible\" ...");
            PrereqResult patchsetCompat =
                    PrereqAPI.checkPatchsetUpdateCompatible(oracle_home, ap_pos);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPATIBLE,
                    patchsetCompat);

            if (patchsetCompat.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(33);
                buff = new StringBuffer("Prerequisite check \"CheckPatchsetUpdateCompatible\" failed.");
                buff.append(patchsetCompat.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckPatchsetUpdateCompatible\" failed.");
                throw pe;
            }
            else
            {
                OLogger.log(OLogger.FINE, "All the Patch Set Updates are compatible.");
            }

            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchsetUpdateComponents\" ...");
            PrereqResult updateCompResult = PrereqAPI.checkPatchsetUpdateComponents(oracle_home, ap_pos);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPONENTS, updateCompResult);

            if (updateCompResult.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                // Shares error code 33 with CheckPatchsetUpdateCompatible, so the code alone does
                // not tell these two failures apart.
                OPatchStateManagerFactory.getInstance().setErrorCode(33);
                buff = new StringBuffer("Prerequisite check \"CheckPatchsetUpdateComponents\" failed.");
                buff.append(updateCompResult.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe =
                        new PrereqFailedException("Prerequisite check \"CheckPatchsetUpdateComponents\" failed.");
                throw pe;
            }
            else
            {
                OLogger.log(OLogger.FINE, "All the Patchset Updates have proper components to be upgraded..");
            }

            // The Fusion Apps compatibility check runs only for homes that are neither DB homes
            // nor next-gen homes.
            if (!OPatchEnv.isDBHome(oracle_home) && !OPatchEnv.isNextGenHome())
            {
                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckFusionAppsCompatible\" ...");

                PrereqResult fAppsCompat;
                if (isCASReportSDK())
                {
                    fAppsCompat = PQSession.checkFusionAppsCompatibleAndPrint(
                            oracle_home);
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_IF_OUI_FUSION_APPLICATIONS_COMPATIBLE,
                            fAppsCompat);
                }
                else
                {
                    fAppsCompat =
                            PrereqAPI.checkFusionAppsCompatible(oracle_home);
                }
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_IF_OUI_FUSION_APPLICATIONS_COMPATIBLE, fAppsCompat);

                if (fAppsCompat.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(34);
                    buff = new StringBuffer("Prerequisite check \"CheckFusionAppsCompatible\" failed.");
                    buff.append(fAppsCompat.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe =
                            new PrereqFailedException("Prerequisite check \"CheckFusionAppsCompatible\" failed.");
                    throw pe;
                }
                else
                {
                    OLogger.log(OLogger.FINE, "OPatch is compatible with OUI for Fusion Apps patching.");
                }
            }
        }

        //--------------
        // Consider SystemWrite rule => checkForInputValues, checkDBInstanceUp
        //--------------

        StringBuffer errBuff = new StringBuffer();

        if (Rules.SystemWrite_continue())
        {

            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckForInputValues\" ...");
            PrereqResult chkRes = PrereqAPI.checkForInputValues(
                    oracle_home, ap_ps);

            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES,
                    chkRes);
            // From here on NOT_EXECUTED is treated like FAILED. The failure is only recorded, so
            // the later checks still run before the checkpoint throws.
            if (chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                    chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(35);
                buff = new StringBuffer("Prerequisite check \"CheckForInputValues\" failed.");
                buff.append(chkRes.toString());
                OLogger.println(buff.toString());
                errFlag = true;
                errBuff.append("Prerequisite check \"CheckForInputValues\" failed.");
            }
            else
            {
                OLogger.log(OLogger.FINE, "Input values is present for the all the actions of the given patches.");
            }
        }
        // CheckDBInstanceUp runs only when at least one of the one-offs is a hot patch.
        if (Rules.SystemWrite_continue() && hasHotPatch(new PrereqSet(ap_ps)))
        {

            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckDBInstanceUp\" ...");
            PrereqResult chkRes = PrereqAPI.checkDBInstanceUp(
                    oracle_home, true);

            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_DB_INSTANCE_UP,
                    chkRes);
            if (chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                    chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(36);
                buff = new StringBuffer("Prerequisite check \"CheckDBInstanceUp\" failed.");
                buff.append(chkRes.toString());
                OLogger.println(buff.toString());
                errFlag = true;
                errBuff.append("\nPrerequisite check \"CheckDBInstanceUp\" failed.");
            }
            else
            {
                OLogger.log(OLogger.FINE, "The specified DB Instances are up and running.");
            }
        }
        if (Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckSystemSpace\" ...");
            // Setting OPATCH_SKIP_VERIFY_SPACE bypasses the space check entirely, and no result is
            // recorded.
            if (OPatchEnv.isOPATCH_SKIP_VERIFY_SPACE())
            {
                OLogger.log(OLogger.FINE, "Skip checking for system space.");
            }
            else
            {

                PrereqResult sysSpaceRes;
                if (isCASReportSDK())
                {
                    try
                    {
                        sysSpaceRes =
                                PQSession.checkSystemSpaceAndPrint(oracle_home);
                    }
                    catch (Throwable e)
                    {
                        // Any Throwable from the space check becomes NOT_EXECUTED. The test below
                        // treats that as a failure, so an exception here still fails the apply. No
                        // error code is set for this check.
                        sysSpaceRes = PrereqResult.getPrereqResult(PrereqResult.ExecuteStatus.NOT_EXECUTED, e.getMessage());
                    }
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_SYSTEM_SPACE,
                            sysSpaceRes);
                }
                else
                {
                    sysSpaceRes = PrereqAPI.checkSystemSpace(oracle_home,
                            ap_ps, ap_patch_loc);
                }
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_SPACE,
                        sysSpaceRes);

                if (sysSpaceRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        ||
                        sysSpaceRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    buff = new StringBuffer("Prerequisite check \"CheckSystemSpace\" failed.");
                    buff.append(sysSpaceRes.toString());
                    OLogger.println(buff.toString());
                    errFlag = true;
                    errBuff.append("\nPrerequisite check \"CheckSystemSpace\" failed.");
                }
                else
                {
                    OLogger.log(OLogger.FINE, "Enough system space is available.");
                }
            }
        }

        if (Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckSystemCommandAvailable\" ...");

            if (isCASReportSDK())
            {
                try
                {
                    ArrayList combinedStatus =
                            PQSession.checkSystemCommandAvailableAndPrint(oracle_home);
                    OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE,
                            combinedStatus);
                }
                catch (Throwable t)
                {

                    // In the CAS report path an exception is recorded as a status of 2 with the
                    // exception message. It is not evaluated here and does not set errFlag, so the
                    // apply goes on.
                    OPatchTarget.StatusCheck checkResult =
                            new OPatchTarget.StatusCheck(2, t.getMessage());
                    OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE,
                            checkResult);
                }
            }
            else
            {
                // Indexes ap_pos with the index of ap_ps, so both arrays must line up one-off for
                // patch object. The check and its report entry run once per one-off, and a failure
                // sets errFlag without stopping the loop.
                for (int i = 0; i < ap_ps.length; i++)
                {   // run the check once for each of the one-offs
                    PrereqResult sysCmdRes =
                            PrereqAPI.checkSystemCommandAvailable(oracle_home,
                                    ap_ps[i], ap_pos[i].getExecutables(oracle_home));
                    OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE,
                            sysCmdRes);
                    if (sysCmdRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                            ||
                            sysCmdRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                    {
                        OPatchStateManagerFactory.getInstance().setErrorCode(37);
                        buff = new StringBuffer("Prerequisite check \"CheckSystemCommandAvailable\" failed.");
                        buff.append(sysCmdRes.toString());
                        OLogger.println(buff.toString());
                        errFlag = true;
                        errBuff.append("\nPrerequisite check \"CheckSystemCommandAvailable\" failed.");
                    }
                    else
                    {
                        OLogger.log(OLogger.FINE, "All the required system commands are present.");
                    }
                }
            }
        }

        // First checkpoint. It raises all collected failures from input values, DB instance,
        // system space and system commands in one exception.
        if (errFlag)
        {
            throw new PrereqFailedException(errBuff.toString());
        }

        //--------------
        // Consider OUIRead rule => CheckPatchApplicableOnCurrentPlatform, CheckApplicable
        //--------------
        boolean isDbhome = OPatchEnv.isDBHome(oracle_home);

        // Platform and applicability checks are skipped while the Oracle Home instance is up, and
        // for a DB home in phase 1 of the CAS flow. The same condition guards CheckApplicable
        // below.
        if (Rules.OUIRead_continue() && !OPatchEnv.isOhInstanceUp() && !(isDbhome  && OPatchEnv.isCASFlow()  && OPatchEnv.isCASPhase1()))
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchApplicableOnCurrentPlatform\" ...");

            // In the CAS report path the result array is only recorded. Nothing here inspects it
            // for failure.
            if (isCASReportSDK())
            {
                try
                {
                    ArrayList resultArray =
                            PQSession.checkPatchApplicableOnCurrentPlatformAndPrint(oracle_home);
                    OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM,
                            resultArray);
                }
                catch (Throwable t)
                {

                    OPatchTarget.StatusCheck checkResult =
                            new OPatchTarget.StatusCheck(2, t.getMessage());
                    OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM,
                            checkResult);
                }
            }
            else
            {
                PrereqResult platRes =
                        PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracle_home, ap_pos);
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM,
                        platRes);
                if (platRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        || platRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(38);
                    buff = new StringBuffer("Prerequisite check \"CheckPatchApplicableOnCurrentPlatform\" failed.");
                    buff.append(platRes.toString());
                    OLogger.println(buff.toString());
                    errFlag = true;
                    errBuff.append("Prerequisite check \"CheckPatchApplicableOnCurrentPlatform\" failed.");
                }
                else
                {
                    OLogger.log(OLogger.FINE, "All the given patches are applicable on the current platform.");
                }
            }
        }

        if (Rules.OUIRead_continue() && !OPatchEnv.isOhInstanceUp() && !(isDbhome  && OPatchEnv.isCASFlow()  && OPatchEnv.isCASPhase1()))
        {

            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckApplicable\" ...");
            boolean applicableFlag = true;
            // Resets buff so that it gathers only the CheckApplicable details of every failing
            // patch. The loop does not stop at the first failing patch.
            buff = new StringBuffer("");

            for (int pIter = 0; pIter < ap_pos.length; pIter++)
            {
                PatchObject patchObject = ap_pos[pIter];
                // Builds the jar action tree for this patch before its applicability is checked,
                // with a fresh visited set for each patch. The check then runs on one patch at a
                // time, so each patch gets its own report entry.
                constructJarActionTree(patchObject, oracle_home, new HashSet());
                PrereqResult applicableRes =
                        PrereqAPI.checkApplicable(oracle_home, new PatchObject[]{patchObject});
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE,
                        applicableRes);
                if (applicableRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                        applicableRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    applicableFlag = false;
                    buff.append(applicableRes.toString());
                }
            }

            if (applicableFlag)
            {
                OLogger.log(OLogger.FINE, "All the components & actions of the given patches are applicable.");
            }
            else
            {
                StringBuffer finalErrorBuff =
                        new StringBuffer("Prerequisite check \"CheckApplicable\" failed.");
                finalErrorBuff.append(buff.toString());
                OLogger.println(finalErrorBuff.toString());
                errFlag = true;
                errBuff.append("\nPrerequisite check \"CheckApplicable\" failed.");
            }
        }

        // errFlag can only be true here from the platform or applicable checks, because any
        // earlier failure already threw at the first checkpoint. Code 39 therefore replaces code
        // 38 if the platform check failed.
        if (errFlag)
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(39);
            throw new PrereqFailedException(errBuff.toString());
        }

        // compare and check conflict
        if (Rules.OUIRead_continue())
        {
            // This conflict result is not added to the report. Unlike the checks around it, a
            // failure throws at once with code 40.
            PrereqResult autoRollbackResult =
                    PrereqAPI.checkConflictWithPatchsetUpdate(oracle_home,
                            ap_pos,
                            OPatchEnv.getSessionType());

            if (autoRollbackResult.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(40);
                buff = new StringBuffer("Prerequisite check \"checkConflictWithPatchsetUpdate\" failed.");
                buff.append(autoRollbackResult.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe =
                        new PrereqFailedException("Prerequisite check \"checkConflictWithPatchsetUpdate\" failed.");
                throw pe;
            }
            else
            {
                OLogger.log(OLogger.FINE, "No auto-rollback of Patchset Updates due to oneoffs has been checked.");
            }
        }

        // The active files check is also skipped when OPATCH_NO_FUSER is set, besides the
        // conditions used for the platform checks.
        if (Rules.SystemWrite_continue() && !OPatchEnv.isOPATCH_NO_FUSER()
                && !OPatchEnv.isOhInstanceUp() && !(isDbhome  && OPatchEnv.isCASFlow()  && OPatchEnv.isCASPhase1()))
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckActiveFilesAndExecutables\" ...");
            for (int i = 0; i < ap_pos.length; i++)
            {
                // patches may require to skip the active files check;
                // the patch object tells whether to skip it
                if (ap_pos[i].isSkipActiveFilesCheck())
                {

                    // A patch that asks to skip the check gets only a debug line and no report
                    // entry.
                    buff = new StringBuffer(ap_pos[i].getPatchID()).append(" : Prerequisite 'checkActiveFilesAndExecutables' is skipped for this patch.");
                    OLogger.debug(buff);
                    continue;
                }
                PrereqResult activeFilesRes =
                        PrereqAPI.checkActiveFilesAndExecutables(oracle_home, ap_pos[i]);
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES,
                        activeFilesRes);
                if (activeFilesRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        ||
                        activeFilesRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(41);
                    buff = new StringBuffer("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
                    buff.append(activeFilesRes.toString());
                    OLogger.println(buff.toString());
                    errFlag = true;
                    errBuff.append("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
                }
                else
                {
                    OLogger.log(OLogger.FINE, "None of the executables are active.");
                }
            }
        }

        if (Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchApplyDependents\" ...");


            if (isCASReportSDK())
            {
                String beaHomePath = OPatchEnv.getBeaHomePath();
                if (beaHomePath != null && !beaHomePath.equals(""))
                {
                    // The BEA home path is resolved and checked only in the CAS report path, and
                    // only when it is non-empty. It must be absolute, an existing directory and
                    // readable, otherwise a RuntimeException stops the apply.
                    Path f = null;
                    try
                    {
                        f = WrapperFactory.getNioServiceWrapper().getPath(beaHomePath);
                    }
                    catch (NullPointerException e)
                    {
                        // Wraps the NullPointerException with a clearer message and keeps its
                        // stack trace so the log points at the original failure.
                        RuntimeException oe =
                                new RuntimeException("Argument for BEA Home is null", e);
                        oe.setStackTrace(e.getStackTrace());
                        throw oe;
                    }

                    // we check if f is an absolute path, if f points to a directory and if f is readable
                    if (!(f.isAbsolute() && Files.isDirectory(f) &&
                            Files.isReadable(f)))
                    {
                        throw new RuntimeException("Invalid argument beaHomePath. Possible " +
                                "causes are: beaHomePath is not an " +
                                "absolute path, beaHomePath is not a " +
                                "path to a directory, beaHomePath is not readable. ");
                    }
                    // Stores the path and the BEA home flag only after validation, so the
                    // dependents check below sees a checked path.
                    OPatchEnv.setBeaHomePath(beaHomePath);
                    OPatchEnv.setBeaHome(true);
                }
                ArrayList resultArray =
                        PQSession.checkPatchApplyDependentsAndPrint(oracle_home);
                OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS,
                        resultArray);
            }

            else
            {
                PrereqResult result =
                        PrereqAPI.checkPatchApplyDependents(oracle_home, ap_ps);
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS, result);
                if (result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        ||
                        result.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(42);
                    buff = new StringBuffer("Prerequisite check \"CheckPatchApplyDependents\" failed.");
                    buff.append(result.toString());
                    OLogger.println(buff.toString());
                    errFlag = true;
                    errBuff.append("Prerequisite check \"CheckPatchApplyDependents\" failed.");
                }
                else
                {
                    /* Missing optional WLS patches do not fail the check;
                    the user is only informed and asked whether to proceed. */

                    StringBuffer wlsMsg = new StringBuffer("\n");
                    // Collects the IDs of missing optional WLS patches for one one-off. It is
                    // re-created for each one-off so that IDs do not carry over. For missing
                    // patches 111 and 222 the message reads "[ 111 222 ]".
                    StringBuffer wlsOneOff = new StringBuffer(" ");
                    boolean hasMissingWlsPrereqs = false;



                    for (int i = 0; i < ap_ps.length; i++)
                    {
                        WLSPatch[] wp = ap_ps[i].getWlsPrereqPatchIDs();
                        boolean curRndMissing = false;
                        wlsOneOff = new StringBuffer(" ");

                        // A one-off without WLS prerequisites may return null, and that ends the
                        // inner loop at once.
                        for (int j = 0; wp != null && j < wp.length; j++)
                        {
                            // Only optional patches that are missing are listed. Required ones are
                            // left to the dependents check result above.
                            if ((!wp[j].isRequired()) && (wp[j].isMissing()))
                            {
                                hasMissingWlsPrereqs = true;
                                curRndMissing = true;
                                wlsOneOff.append(wp[j].getPatchID() + " ");
                            }
                        }
                        if (curRndMissing)
                        {
                            wlsMsg.append("The patch [ " + ap_ps[i].getID() +
                                    " ] needs optional WLS patch(es) [" + wlsOneOff.toString() +
                                    "] that are not installed.");
                            wlsMsg.append("\n");
                        }
                    }

                    if (hasMissingWlsPrereqs)
                    {
                        StringBuffer informMsg = new StringBuffer();
                        informMsg.append(wlsMsg);
                        // The prompt defaults to yes. If the user declines, a RuntimeException
                        // with an empty message ends the apply, with no error code and no
                        // PrereqFailedException.
                        boolean YesNo = OPatchEnv.proceedWithOperationDefaultYes(informMsg);
                        if (!YesNo)
                        {
                            throw new RuntimeException("");
                        }
                    }
                    else
                    {
                        OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");
                    }
                }
            }
        }
        OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMultipleTranslationPatches\" ...");

        // Raises the failures of CheckActiveFilesAndExecutables and CheckPatchApplyDependents
        // together. The error code left set is that of the last failing check, either 41 or 42.
        if (errFlag)
        {
            throw new PrereqFailedException(errBuff.toString());
        }
        //check OOP
        if (OPatchEnv.isOPatchSDKMode() == false && OLogger.isOPatchCmdLineMode() == true && OPatchEnv.getOOPStatus() && !OPatchEnv.isRestarted()
            && !PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()))
        {
            try
            {
                // Console output is enabled first so that the OOP banner shows even if logging had
                // turned the console off.
                OLogger.enableConsoleOutput();
                OLogger.printlnOnConsole("\n--------------------------------------------------------------------------------");

                // Only the start modes OOP_cmd and OOP_prereq print a reason. Any other mode
                // prints only the launch line.
                if (OPatchEnv.getOOPStartMode().equals("OOP_cmd"))
                {
                    OLogger.printlnOnLog(OLogger.INFO, "Apply:Lanching oop by -oop option");
                    OLogger.printlnOnConsole("Start OOP by -oop cmd.");
                }
                else if (OPatchEnv.getOOPStartMode().equals("OOP_prereq"))
                {
                    OLogger.printlnOnConsole("Start OOP by Prereq process.");
                }
                OLogger.printlnOnConsole("Launch OOP...\n");

                OPatchOOPHelper.launchOOP();
            }
            catch (IOException e)
            {
                // I/O failures while launching are reported as failed prerequisites, so callers
                // handle them like any other prereq failure.
                throw new FailedPrereqException(e.getMessage());
            }
            catch (OPatchRestartException e)
            {

                try
                {
                    // A restart request carries temporary Oracle, OPatch and Java homes. OPatch is
                    // run again from them with the original arguments, and this process then exits
                    // with status 0.
                    OPatchOOPHelper.invokeOPatch(e.getTempOracleHome(), e.getTempOpatchHome(), e.getTempJavaHome(), Arrays.asList(OPatchOOPHelper.getArgs()));
                    OPatch.exit(0);
                }
                catch (IOException e1)
                {
                    throw new FailedPrereqException(e1.getMessage());
                }

            }
        }
    }
}
