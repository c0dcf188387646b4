package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.List;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PrereqSession;
import oracle.opatch.WLSPatch;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.Patch;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchactions.hotpatchAction;
import oracle.opatch.opatchactions.portalAction;
import oracle.opatch.opatchactions.sqlAction;
import oracle.opatch.opatchactions.sqlprocAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.patchlevel.CheckPatchLevel;

/** Main core module for OPatch Prereqs */

public class PrereqAPI {
    private static List<String> failedPatches = new ArrayList<String>();

    /**
     * This function checks to see if all dependent patches and required
     * bugfixes present before applying a patch.
     * 
     * @param oracleHomePath
     *            Path to the oracle home where patch would be applied.
     * @param oneOffs
     *            List of one-off patches to apply to the specified Home.
     */

    public static PrereqResult checkPatchApplyDependents(
                                                         String oracleHomePath,
                                                         OneOffEntry[] oneOffs) {

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkPatchApplyDependents()");

        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        OneOffEntry[] installedOneOffs = null;
        OneOffEntry[] combinedOneOffs;
        String[] prereqOneOffs = null;
        String[] requiredBugList = new String[0];
        WLSPatch[] wlsPrereqOneOffs = null;
        String[] bugList = new String[0];
        String regressedOneOff = "";
        // Patches queued for rollback are dropped from the installed list below, so a prerequisite
        // met only by one of them counts as missing.
        ArrayList simulateRBPatchIDs = OPatchEnv.getToBeRolledBackPatchIDs();

        try {
            installedOneOffs = getInstalledOneOff(oracleHomePath);
            if (simulateRBPatchIDs != null && simulateRBPatchIDs.size() != 0) {
                ArrayList oneoffList = new ArrayList();
                for (int i = 0; i < installedOneOffs.length; i++) {
                    String installedPatchID = installedOneOffs[i].getID();
                    if (!simulateRBPatchIDs.contains(installedPatchID)) {
                        oneoffList.add(installedOneOffs[i]);
                    }
                }
                installedOneOffs = new OneOffEntry[oneoffList.size()];
                oneoffList.toArray(installedOneOffs);
            }
        } catch (Throwable t) {
            // The original message and stack trace are copied onto a RuntimeException so the
            // detail shows where reading failed. The check returns NOT_EXECUTED rather than
            // FAILED.
            buff = new StringBuffer("Throwable occurred: " + t.getMessage());
            OLogger.printlnOnLog(buff.toString());

            OLogger.debug(new StringBuffer(
                    "Converting Throwable to RuntimeException"));

            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());

            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(re);
            return resObj;
        }

        combinedOneOffs = new OneOffEntry[installedOneOffs.length
                + oneOffs.length];

        for (int i = 0; i < installedOneOffs.length; i++) {
            combinedOneOffs[i] = installedOneOffs[i];
        }

        int remCount = 0;

        for (int i = installedOneOffs.length; i < combinedOneOffs.length; i++) {
            combinedOneOffs[i] = oneOffs[remCount];
            remCount = remCount + 1;
        }

        // This list is local to this call, so only patches that failed in this run are reported.
        List<String> failedPatches = new ArrayList<String>();

        for (int oIter = 0; oIter < oneOffs.length; oIter++) {
            prereqOneOffs = oneOffs[oIter].getPrereqPatchIDs();
            wlsPrereqOneOffs = oneOffs[oIter].getWlsPrereqPatchIDs();
            requiredBugList = oneOffs[oIter].getPrereqBugIDs();

            StringBuffer missingOneOffs = new StringBuffer();
            StringBuffer missingWlsOneOffs = new StringBuffer();
            StringBuffer missingBugs = new StringBuffer();
            boolean prereqNotPresent = false;
            boolean wlsPrereqNotPresent = false;
            boolean bugsNotPresent = false;
            // This only decides whether a comma goes before the next missing WLS patch ID, e.g.
            // "111,222".
            boolean addedOne = false;

            for (int i = 0; i < wlsPrereqOneOffs.length; i++) {
                WLSPatch requiredWlsOneOff = wlsPrereqOneOffs[i];
                boolean found = false;

                // Do a linear search

                Object[] wlsList = OPatchEnv.getWlsPrereqOneOffsList();
                for (int wIndex = 0; wIndex < wlsList.length; wIndex++) {
                    WLSPatch installedWlsOneOff = (WLSPatch)wlsList[wIndex];
                    if (requiredWlsOneOff.equals(installedWlsOneOff)) {
                        found = true;
                        break;
                    }
                }
                // An optional WLS patch that is not found is only logged and does not fail the
                // check. Both optional and required misses are marked missing on the entry.
                if (!found) {
                    if (!requiredWlsOneOff.isRequired()) {
                        OLogger.println(new StringBuilder().append("Patch ").append(oneOffs[oIter].getID()).append(": ")
                                .append("Optional prerequisite WLS patch(es) \"")
                                .append(requiredWlsOneOff.getPatchID()).append("\" is ")
                                .append("not present in the WLS Home.").toString());

                    } else {
                        wlsPrereqNotPresent = true;
                        if (addedOne) {
                            missingWlsOneOffs.append(",");

                        }

                        missingWlsOneOffs.append(requiredWlsOneOff.getPatchID());
                        addedOne = true;
                    }
                    requiredWlsOneOff.setMissing(true);
                }
            } // checking of wls patches done
            // One detail lists all required WLS patches missing for this patch.
            if (wlsPrereqNotPresent) {
                buff = new StringBuffer("\nThe Patch " + oneOffs[oIter].getID()
                        + " requires that WLS patch(es)");
                buff.append(" \"" + missingWlsOneOffs + "\" ");
                buff.append("be installed.");

                OLogger.debug(buff);

                // FAILED is never reset within a call. Any one failing patch fails the whole
                // result, and other patches keep being checked so every failure is listed.
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                // A patch that fails several checks is added once per failed check. The report
                // call below therefore repeats for it.
                failedPatches.add(oneOffs[oIter].getPatchID());
            }

            for (int i = 0; i < prereqOneOffs.length; i++) {
                boolean found = false;

                // Do a linear search
                for (int j = 0; j < installedOneOffs.length; j++) {
                    if (prereqOneOffs[i].equals(installedOneOffs[j].getID())) {
                        found = true;
                        break;
                    }
                }

                // Continue search in other patches that are incoming to be
                // applied.
                if (!found) {
                    // This scans every incoming patch, including the one being checked.
                    for (int k = 0; k < oneOffs.length; k++) {
                        if (prereqOneOffs[i].equals(oneOffs[k].getID())) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    prereqNotPresent = true;
                    // Each missing ID is followed by a space, so the message reads e.g. "[ 111 222
                    // ]".
                    missingOneOffs.append(prereqOneOffs[i]).append(" ");
                }
            }

            if (prereqNotPresent) {
                buff = new StringBuffer("Interim patch "
                        + oneOffs[oIter].getID());
                buff.append(" requires prerequisite patch(es) [ ");
                buff.append(missingOneOffs);
                buff.append("] which are not present in the Oracle Home.\n");
                buff.append("Apply prerequisite patch(es) [ ");
                buff.append(missingOneOffs);
                buff.append("] before applying interim patch "
                        + oneOffs[oIter].getID() + " .");

                OLogger.debug(buff);

                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                failedPatches.add(oneOffs[oIter].getPatchID());
            }

            for (int i = 0; i < requiredBugList.length; i++) {
                boolean found = false;

                // Do a linear search
                for (int j = 0; j < installedOneOffs.length; j++) {
                    String[] bugsCur = installedOneOffs[j].getBugIDsFixed();
                    for (int k = 0; k < bugsCur.length; k++) {
                        if (requiredBugList[i].equals(bugsCur[k])) {
                            found = true;
                            // This break leaves only the inner loop. The scan of the remaining
                            // installed patches goes on, but found stays true.
                            break;
                        }
                    }
                }

                // Continue search with other patches incoming in the request
                // and
                // check bugnumber.
                if (!found) {
                    // Unlike the prerequisite search, this skips the patch being checked, so a
                    // patch cannot satisfy its own required bug fix.
                    for (int l = 0; l < oneOffs.length; l++) {
                        if (l != oIter) {
                            String[] bugsCur = oneOffs[l].getBugIDsFixed();
                            for (int k = 0; k < bugsCur.length; k++) {
                                if (requiredBugList[i].equals(bugsCur[k])) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (!found) {
                    bugsNotPresent = true;
                    missingBugs.append(requiredBugList[i]).append(" ");
                }
            }

            if (bugsNotPresent) {
                buff = new StringBuffer("Required prerequisite bug fix(es) [ ");
                buff.append(missingBugs);
                buff.append("] for patch '");
                buff.append(oneOffs[oIter].getID());
                buff.append("' are not present in the Oracle Home.");

                OLogger.debug(buff);

                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                failedPatches.add(oneOffs[oIter].getPatchID());
            }

            regressedOneOff = oneOffs[oIter].getRegressedPatchID();

            // Patches with no regressed ID skip this check.
            if (!(regressedOneOff == "" || regressedOneOff == null)) {
                StringBuffer RegressedOneOffs = new StringBuffer();
                boolean regressedPatchPresent = false;
                boolean foundinOH = false;
                boolean foundIncoming = false;

                // Do a linear search
                for (int j = 0; j < installedOneOffs.length; j++) {
                    if (regressedOneOff.equals(installedOneOffs[j].getID())) {
                        foundinOH = true;
                        break;
                    }
                }

                // Continue search in other patches that are incoming to be
                // applied.
                if (!foundinOH) {
                    for (int k = 0; k < oneOffs.length; k++) {
                        if (regressedOneOff.equals(oneOffs[k].getID())) {
                            foundIncoming = true;
                            break;
                        }
                    }
                }

                // Installed patches win: incoming patches are searched only when the regressed ID
                // is not installed. As a result, at most one of foundinOH and foundIncoming is
                // true, which picks the rollback or remove wording below.
                if (foundinOH || foundIncoming) {
                    regressedPatchPresent = true;
                    RegressedOneOffs.append(regressedOneOff).append(" ");
                }

                if (regressedPatchPresent) {
                    buff = new StringBuffer("Interim patch "
                            + oneOffs[oIter].getID());
                    buff.append(" has regressed patch [ ");
                    buff.append(RegressedOneOffs);
                    if (foundIncoming) {
                        buff.append("] which is present in the patches being applied.\n");
                        buff.append("Remove Regressed patch [ ");
                    } else if (foundinOH) {
                        buff.append("] which is present in the Oracle Home.\n");
                        buff.append("Rollback Regressed patch [ ");
                    }
                    buff.append(RegressedOneOffs);
                    buff.append("] before applying interim patch "
                            + oneOffs[oIter].getID() + " .");

                    OLogger.debug(buff);

                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    resObj.addDetail(buff.toString());
                    failedPatches.add(oneOffs[oIter].getPatchID());
                }

            }
        }

        // Any result not set to FAILED, including the initial one, becomes PASSED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        } else {
            // Per-patch report entries are written only when prerequisite failures may be
            // continued past. Otherwise the result alone carries the failure.
            if(OPatchEnv.isContinueOnPrereqFailure()) {
				for(String patchId : failedPatches)
				{
					OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS, resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED); 
				}
			}
        }

        return resObj;
    }


    /**
     * This function checks to see if a patch/patches can be rolledback. If the
     * specified patches have dependents then they cannot be rolled back all at
     * once.
     * 
     * @param oracleHomePath
     *            Path to the oracle home where patch would be rolledback.
     * @param oneOffIDs
     *            List of one-off patches to rollback from the specified Home.
     */

    public static PrereqResult checkPatchRollbackDependents(
                                                            String oracleHomePath,
                                                            String[] oneOffIDs) {

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkPatchRollbackDependents()");

        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        OneOffEntry[] installedOneOffs = null;

        try {
            IIPMReadServices readServices = PrereqSession
                    .getReadServices(oracleHomePath);
            // Inactive patches are included, so they count both for selection and as possible
            // dependents.
            installedOneOffs = readServices.getInstalledPatchesIncludeInactive();
        } catch (Throwable t) {
            buff = new StringBuffer("Throwable occurred: " + t.getMessage());
            OLogger.printlnOnLog(buff.toString());

            OLogger.debug(new StringBuffer(
                    "Converting Throwable to RuntimeException"));

            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());

            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(re);
            return resObj;
        }

        // Check patch level for CUPs
        if(OPatchEnv.isCUPSupported()) {
            List<IPatch> listOh = new ArrayList<IPatch>();
            for (OneOffEntry e:installedOneOffs) {
                listOh.add(new Patch(e, true));
            }
            CheckPatchLevel checkPL = new CheckPatchLevel(null, listOh);
            checkPL.checkBetweenPoh();
        }

        // Copy the patches with the patch ids corresponding to the patch ids
        // passed in ,
        // from the oneoffs installed in the oracle home, to the listOfOneOffs.

        ArrayList arrListOfOneOffs = new ArrayList();
        // Only requested IDs that match an installed patch are kept, and unmatched IDs are
        // silently ignored. Because inactive patches were read too, an inactive patch can be
        // selected.
        for (int i = 0; i < installedOneOffs.length; i++) {
            for (int j = 0; j < oneOffIDs.length; j++) {
                if (oneOffIDs[j].equals(installedOneOffs[i].getID())) {
                    arrListOfOneOffs.add(installedOneOffs[i]);
                    break;
                }
            }
        }
        OneOffEntry[] listOfOneOffs = (OneOffEntry[])arrListOfOneOffs
                .toArray(new OneOffEntry[arrListOfOneOffs.size()]);

        // Get the Dependent patch list. If any patch has dependents that are
        // not
        // listed in the listOfOneOffs array then
        // it should be rolled back first.

        OneOffEntry[] dependents = OPatchSessionHelper
                .getCompleteDependentRollbackList(listOfOneOffs,
                        installedOneOffs);

        // The check passes only when the returned list has exactly as many entries as the selected
        // patches. Any extra entry is a dependent that is not being rolled back with them.
        if (dependents.length == listOfOneOffs.length) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        } else {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);

            StringBuffer msg = new StringBuffer(
                    "OPatch will not roll back patch(es) \"");
            // This joins the requested IDs with commas and no trailing comma, e.g. "111,222".
            for (int o = 0; o < oneOffIDs.length; o++) {
                msg.append(oneOffIDs[o]);
                if (o != oneOffIDs.length - 1)
                    msg.append(",");
            }
            msg.append("\" until you have rolled back dependent patch(es) \"");

            boolean addedOne = false;
            for (int i = 0; i < dependents.length; i++) {
                String pID = dependents[i].getID();
                boolean found = false;
                // A dependent that was itself requested is left out of the message, so only the
                // patches still blocking the rollback are named.
                for (int j = 0; j < oneOffIDs.length; j++) {
                    if (pID.equals(oneOffIDs[j])) {
                        found = true;
                    }
                }
                if (!found) {
                    if (addedOne) {
                        msg.append(",");
                    }
                    msg.append(dependents[i].getID());
                    addedOne = true;
                }
            }
            msg.append("\".\n");

            resObj.addDetail(msg.toString());
            if(OPatchEnv.isContinueOnPrereqFailure())
			{
				// Every requested ID is reported as failed, not only those that have dependents.
				for(String patchId : oneOffIDs)
				{
					OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_PATCH_ROLLBACK_DEPENDENTS, resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
				} 
			}
        }
        
        return resObj;
    }

    /**
     * This function checks to see input values including extra options are
     * specified before applying the specified patch.
     * 
     * @param oracleHomePath
     *            Path to the oracle home where patch would be applied.
     * @param oneoffs
     *            List of one-off patches to apply to the specified Home.
     */

    public static PrereqResult checkForInputValues(String oracleHomePath,
                                                   OneOffEntry[] oneoffs) {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkForInputValues()");

        OLogger.debug(buff);

        StringBuffer patchInfo = new StringBuffer("");
        boolean inputFault = false;

        PrereqResult resObj = new PrereqResult();
        buff = new StringBuffer("");

        List<String> failedPatches = new ArrayList<String>();

        for (int i = 0; i < oneoffs.length; i++) {
            PatchAction[] pActions = oneoffs[i].getPatchActions();
            patchInfo = new StringBuffer(" Patch " + oneoffs[i].getID()
                    + " : \n");

            for (int j = 0; j < pActions.length; j++) {
                if (pActions[j] instanceof hotpatchAction) {
                    String[] sids = OPatchEnv.getDBSIDs();
                    // A hot patch needs database SIDs only when patching online. Offline hot
                    // patching passes this check with no SIDs.
                    if ((sids == null || sids.length == 0) && OPatchEnv.isOnline()) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        // Messages for all actions of one patch collect in buff until the patch is
                        // finished.
                        buff
                                .append("   Online patching requires -connectString option.\n");
                        inputFault = true;
                        failedPatches.add(oneoffs[i].getID());
                    }
                } else if ((pActions[j] instanceof sqlAction)
                        || (pActions[j] instanceof sqlprocAction)) {
                    // SQL actions need SIDs only when SQL is to be run. Otherwise they pass
                    // without any.
                    if (OPatchEnv.isRunSql()) {
                        String[] sids = OPatchEnv.getDBSIDs();
                        if (sids == null || sids.length == 0) {
                            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                            buff
                                    .append("   Sql patching requires -connectString option.\n");
                            inputFault = true;
                            failedPatches.add(oneoffs[i].getID());
                        }
                    }
                } else if (pActions[j] instanceof portalAction) {
                    // The three portal options are checked separately. A patch missing all three
                    // gets three lines and three failed-patch entries.
                    String ptlSchema = OPatchEnv.getPtlSchema();
                    if ((ptlSchema == null) || ptlSchema.equals("")) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        buff
                                .append("   Portal patching requires -ptlSchema option.\n");
                        inputFault = true;
                        failedPatches.add(oneoffs[i].getID());
                    }
                    String ptlPassword = OPatchEnv.getPtlPassword();
                    if ((ptlPassword == null) || ptlPassword.equals("")) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        buff
                                .append("   Portal patching requires -ptlPassword option.\n");
                        inputFault = true;
                        failedPatches.add(oneoffs[i].getID());
                    }
                    String ptlConnect = OPatchEnv.getPtlConnect();
                    if ((ptlConnect == null) || ptlConnect.equals("")) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        buff
                                .append("   Portal patching requires -ptlConnect option.\n");
                        inputFault = true;
                        failedPatches.add(oneoffs[i].getID());
                    }
                }
            }

            // Missing opatch options
            if (inputFault) {
                buff.append("\n");
                patchInfo.append(buff);
                // This resets the flag so the next patch adds a detail only for its own faults.
                inputFault = false;
                resObj.addDetail(patchInfo.toString());
            }

            // These buffers are cleared so messages from one patch never carry into the next.
            patchInfo = new StringBuffer();
            buff = new StringBuffer();
        }

        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        } else {
            if(OPatchEnv.isContinueOnPrereqFailure()) 
			{
				for(String patchId : failedPatches)
				{
					OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES, resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED); 
				}
			}
        }

        return resObj;
    }



}
