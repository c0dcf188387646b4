package oracle.opatch;

import java.util.ArrayList;
import java.util.HashSet;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;

public class OPatchSessionHelper
{

    // Collects the SIDs of the local node and checks the given sql and
    // online patches against them; any reported problem aborts the session.
    public static void checkIfSidAddition(String oracleHomePath,
            PatchObject[] apPatchObjects) throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("checkIfSidAddition()");
        OLogger.debug(buff);
        String[] dbSids  = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();
        String localNode = OPatchEnv.getLocalNode();
        HashSet sidInfo = new HashSet();
        // Only entries whose node is the local node or empty are kept; with dbSids {s1,s2,s3},
        // dbNodes {"n1","","n2"} and local node "n1", the set is {s1,s2}. If either array is null,
        // no SIDs are collected. dbNodes must be at least as long as dbSids, since both are read
        // at the same index.
        for(int i = 0; dbSids != null && dbNodes != null
                && i < dbSids.length; i++) {
            if (dbNodes[i].equals(localNode) || dbNodes[i].equals("")) {
                sidInfo.add(dbSids[i]);
            }
        }

        OneOffEntry[] oneoffs = null;
        try {
            oneoffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
        } catch (Throwable t) {
            OLogger.printStackTrace(t);
            // The wrapper keeps the original stack trace, so the logged trace points at the lookup
            // failure rather than at this rethrow.
            RuntimeException rt = new RuntimeException(t.getMessage(), t);
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        }

        // Both checks always run before anything is thrown, so the messages from the sql and
        // online checks are reported together. An empty combined message means no problem was
        // found.
        StringBuffer consMessage = new StringBuffer("");
        String sqlError = checkIfSidAddtionForSqlPatches(apPatchObjects,
                    sidInfo, oneoffs, oracleHomePath);
        consMessage.append(sqlError);


        String onlineError = checkIfSidAdditionForOnlinePatches(apPatchObjects,
                    sidInfo, oneoffs, oracleHomePath);
        consMessage.append(onlineError);

        if (!consMessage.toString().equals("")) {
            throw new RuntimeException(consMessage.toString());
        }

    }
    /**
     * Runs the prerequisite checks for the patches that are auto-rolled back
     * and for the patches to be applied.
     */
    public static void runAutoRollbackPrereqs(String oracleHomePath,
            OneOffEntry[] autorbOneOffs, PatchObject[] rbPatchObjects,
            OneOffEntry[] apOneOffs) throws PrereqFailedException
    {

        // The checks run in a fixed order and the first failing one throws, so the checks after it
        // are skipped.
        StringBuffer buff = new StringBuffer();
        PrereqResult autoRollbackCheck = PrereqAPI.checkAutoRollbackablePatch(
                oracleHomePath, rbPatchObjects);
        OUSession.addPrereqResultToReport(
                OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS,
                autoRollbackCheck);
        // Only FAILED aborts here. The SID, rollbackable and dependents checks below also treat
        // NOT_EXECUTED as failure.
        if (autoRollbackCheck.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer("Prerequisite check " +
                        "\"CheckAutoRollbackablePatch\" for auto-rollback " +
                        "patches failed.");
            buff.append(autoRollbackCheck.toString());
            OLogger.println(buff.toString());
            PrereqFailedException pe = new PrereqFailedException(
                        "Prerequisite check \"CheckAutoRollbackablePatch\" " +
                        "for auto-rollback patches failed.");
            throw pe;
        }
        else {
            OLogger.log(OLogger.FINE,
                    "All the patch(es) can be auto rolled back.");
        }
        // st. 4. Run Prereq: CheckRollbackSid
        if (Rules.OUIRead_continue() && Rules.SystemWrite_continue()) {
            OLogger.log(
                    OLogger.FINE,
                    "\nRunning prerequisite check \"CheckRollbackSid\" on " +
                        "auto-rollback patches...");
            // This is the same local-node SID collection as in checkIfSidAddition.
            String[] dbSids  = OPatchEnv.getDBSIDs();
            String[] dbNodes = OPatchEnv.getDBNodes();
            String localNode = OPatchEnv.getLocalNode();
            HashSet sidInfo = new HashSet();
            for(int i = 0; dbSids != null && dbNodes != null
                    && i < dbSids.length; i++) {
                if (dbNodes[i].equals(localNode) || dbNodes[i].equals("")) {
                    sidInfo.add(dbSids[i]);
                }
            }
            boolean isWarn = false;
            for(int i = 0; i < rbPatchObjects.length; i++) {

                // The SID check runs only when SQL is run or the patch is online. Other patches
                // are skipped.
                if (OPatchEnv.isRunSql() || rbPatchObjects[i].isOnlinePatch()) {
                    // The subset value is cleared before each call, so the value read back after
                    // the check belongs to this patch and not to an earlier one.
                    OPatchEnv.setSIDSubsetValue("");
                    PrereqResult sidCheck =
                            PrereqAPI.checkRollbackSid(oracleHomePath,
                            rbPatchObjects[i], sidInfo, false);
                    OUSession.addPrereqResultToReport(
                            OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS,
                            sidCheck);
                    if ((sidCheck.getResult() ==
                            PrereqResult.ExecuteStatus.FAILED) ||
                            (sidCheck.getResult() ==
                            PrereqResult.ExecuteStatus.NOT_EXECUTED)) {
                        buff = new StringBuffer("Prerequisite check " +
                                "\"CheckRollbackSid\" failed.");
                        buff.append(sidCheck.toString());
                        OLogger.println(buff.toString());
                        PrereqFailedException pe = new PrereqFailedException(
                                "Prerequisite check \"CheckRollbackSid\" failed."
                                );
                        throw pe;
                    }
                    else {
                        // A non-empty subset value after a passing check is reported as a warning,
                        // not a failure. The warning id differs for online patches.
                        String getSid = OPatchEnv.getSIDSubsetValue();
                        if (!getSid.equals("")) {
                            OLogger.println("");
                            OLogger.println("PatchID: " +
                                            rbPatchObjects[i].getPatchID());
                            if (rbPatchObjects[i].isOnlinePatch()) {
                                OLogger.warn("OUI-67287", new Object[] {getSid});
                                isWarn = true;
                            }
                            else {
                                OLogger.warn("OUI-67264", new Object[] {getSid});
                                isWarn = true;
                            }
                        }
                    }

                }
            }
            // Warnings from all patches lead to a single prompt. With force the default answer is
            // yes, otherwise no. Declining aborts the session.
            if (isWarn) {
                boolean yesNo = false;
                if (OPatchEnv.isForce()) {
                    yesNo = OPatchEnv.proceedWithOperationDefaultYes(new
                            StringBuffer(""));
                }
                else {
                    yesNo = OPatchEnv.proceedWithOperationDefaultNo(new
                            StringBuffer(""));
                }
                if (!yesNo) {
                    PrereqFailedException pe = new PrereqFailedException(
                            "Prerequisite check \"CheckRollbackSid\" on " +
                            "auto-rollback failed as per user request");
                    throw pe;
                }
                else {
                    // The subset value is cleared after the user accepts, so it does not carry
                    // over into later steps.
                    OPatchEnv.setSIDSubsetValue("");
                }
            }

        }
        // st. 5. Check that the actions of the patches can be rolled back
        if (Rules.OUIRead_continue() && Rules.SystemWrite_continue()) {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check " +
                    "\"CheckRollbackable\" on auto-rollback patches ...");
            PrereqResult applicableRes = PrereqAPI.checkRollbackable(
                    oracleHomePath, rbPatchObjects);
            OUSession.addPrereqResultToReport(
                    OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS,
                    applicableRes);
            if (applicableRes.getResult() ==
                    PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                    applicableRes.getResult() ==
                     PrereqResult.ExecuteStatus.FAILED) {
                buff = new StringBuffer("Prerequisite check " +
                        "\"CheckRollbackable\" on auto-rollback patches " +
                        "failed.");
                buff.append(applicableRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException(
                        "Prerequisite check \"CheckRollbackable\" on " +
                        "auto-rollback patches failed.");
                throw pe;
            }
            else {
                OLogger.log(OLogger.FINE,
                        "All the actions of the given patches are " +
                        "rollbackable.");
            }
        }
        // st. 6. Run Prereq: CheckPatchRollbackDependents
        if (Rules.OUIRead_continue() && autorbOneOffs != null &&
                autorbOneOffs.length > 0) {
            OLogger.log(OLogger.FINE,
                    "\nRunning prerequisite check " +
                    "\"CheckPatchRollbackDependents\" for auto-rollback " +
                    "patches ...");
            // This step is reached only when there is at least one auto-rollback patch.
            String[] oneOffIDs = new String[autorbOneOffs.length];
            for(int i = 0; i < autorbOneOffs.length; i++) {
                oneOffIDs[i] = autorbOneOffs[i].getID();
            }
            PrereqResult result =
                    PrereqAPI.checkPatchRollbackDependents(
                    oracleHomePath, oneOffIDs);
            OUSession.addPrereqResultToReport(
                    OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS, result);
            if (result.getResult() ==
                    PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                    result.getResult() ==
                    PrereqResult.ExecuteStatus.FAILED) {
                buff = new StringBuffer("Prerequisite check " +
                        "\"CheckPatchRollbackDependents\" for " +
                        "auto-rollback patches failed.");
                buff.append(result.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException(
                        "Prerequisite check \"CheckPatchRollbackDependents"+
                        "\" for auto-rollback patches failed.");
                throw pe;
            }
            else {
                OLogger.log(OLogger.FINE,
                        "All the required patch(es) are present in the" +
                        " Oracle Home.");
            }
        }
        //st. 7. Run Prereq: CheckMinimumOPatchVersion
        OLogger.log(OLogger.FINE,
                "\nRunning prerequisite check " +
                    "\"CheckMinimumOPatchVersion\" ...");
        // Unlike the other steps, this check does not depend on the Rules state and always runs.
        // Only FAILED aborts.
        PrereqResult pr2 =
                PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath,
                rbPatchObjects);
        OUSession.addPrereqResultToReport(
                OPatchPatchPrereq.CHECK_PATCH_ROLLBACK_DEPENDENTS, pr2);
        if (pr2.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer("Prerequisite check " +
                    "\"CheckMinimumOPatchVersion\" failed.");
            buff.append(pr2.toString());
            OLogger.println(buff.toString());
            throw new PrereqFailedException(
                    "Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
        }
        else {
            OLogger.log(OLogger.FINE,
                    "Prerequisite check \"CheckMinimumOPatchVersion\" " +
                    "passed.");
        }
        // 8. Run Prereq: CheckPatchApplyDependents
        if (Rules.OUIRead_continue()) {
            OLogger.log(OLogger.FINE,
                    "\nRunning prerequisite check " +
                    "\"CheckPatchApplyDependents\" ...");

            PrereqResult result = PrereqAPI.checkPatchApplyDependents(
                    oracleHomePath,
                    apOneOffs);

            if (result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                    result.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                buff = new StringBuffer("Prerequisite check " +
                        "\"CheckPatchApplyDependents\" failed.");
                buff.append(result.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException(
                        "Prerequisite check \"CheckPatchApplyDependents\" " +
                        "failed.");
                throw pe;
            } else {
                // check for wls prereqs of the given patches
                StringBuffer wlsMsg = new StringBuffer("\n");
                StringBuffer wlsOneOff = new StringBuffer(" ");
                boolean hasMissingWlsPrereqs = false;
                for (int i = 0; i < apOneOffs.length; i++) {
                    WLSPatch[] wp = apOneOffs[i].getWlsPrereqPatchIDs();
                    boolean curRndMissing = false;
                    // The buffer is reset for each patch, so every message lists only that patch's
                    // missing IDs.
                    wlsOneOff = new StringBuffer(" ");
                    for (int j = 0; wp != null && j < wp.length; j++) {
                        // Only optional WLS patches that are missing are collected here. Required
                        // ones are not listed.
                        if (!wp[j].isRequired() && wp[j].isMissing()) {
                            hasMissingWlsPrereqs = true;
                            curRndMissing = true;
                            wlsOneOff.append(wp[j].getPatchID() + " ");
                        }
                    }
                    if (curRndMissing) {
                        wlsMsg.append("The patch [ "
                            + apOneOffs[i].getID()
                            + " ] needs optional WLS patch(es) ["
                            + wlsOneOff.toString()
                            + "] that are not installed.");
                        wlsMsg.append("\n");
                    }

                }
                // ask the user whether to continue; abort on no
                if (hasMissingWlsPrereqs) {
                    StringBuffer informMsg = new StringBuffer();
                    informMsg.append(wlsMsg);
                    // The default answer is yes. Declining throws with an empty message.
                    boolean YesNo =
                            OPatchEnv.proceedWithOperationDefaultYes(informMsg);
                    if (YesNo == false) {
                        throw new RuntimeException("");
                    }
                }
                ArrayList prereqIds = new ArrayList();
                for (int i = 0; i < apOneOffs.length; i++) {
                    String[] pOneOffs = apOneOffs[i].getPrereqPatchIDs();
                    // Every apply patch must return a non-null prerequisite array. Duplicate IDs
                    // across patches are kept.
                    for (int c = 0; c < pOneOffs.length; c++) {
                        prereqIds.add(pOneOffs[c]);
                    }
                }
                String[] prereqOneOffs = new String[prereqIds.size()];
                prereqIds.toArray(prereqOneOffs);

                StringBuffer commonIDs = new StringBuffer();
                boolean foundCommon = false;

                // A prerequisite that is also being auto-rolled back fails the check.
                // autorbOneOffs must be non-null here; an empty array matches nothing.
                for (int j = 0; j < prereqOneOffs.length; j++) {
                    for (int k = 0; k < autorbOneOffs.length; k++) {
                        if (prereqOneOffs[j].equals(autorbOneOffs[k].getID())) {
                            foundCommon = true;
                            commonIDs.append(prereqOneOffs[j]);
                            commonIDs.append(" ");
                        }
                    }
                    // The loop stops at the first prerequisite that matches, so only the IDs
                    // matched for that prerequisite are printed. The log line is written once for
                    // each prerequisite that does not match.
                    if (foundCommon) {
                        OLogger.println(
                                "The following prerequisite patch(es) are "
                                + "having conflicts or are subsets of the "
                                + "given patch(es). Please contact Oracle "
                                + "Support Services.");
                        OLogger.println(commonIDs.toString());
                        PrereqFailedException pe = new
                                PrereqFailedException(
                                        "Prerequisite check " +
                                        "\"CheckPatchApplyDependents\" failed.");
                        throw pe;
                    } else {
                        OLogger.log(OLogger.FINE,
                                "All the required patch(es) are present in the "
                                + "Oracle Home.");
                    }
                }
            }
        }

    }

}
