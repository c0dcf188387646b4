package oracle.opatch.opatchprereq;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import oracle.opatch.Applicable;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingFlow;
import oracle.opatch.PatchingModel;
import oracle.opatch.ZOPErrorMessage;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;

/**
 * Class PrereqAPI provides APIs to check prerequisites on one-offs and patches
 * 
 */

public class PrereqAPI
{

    private static List<String> failedPatches = new ArrayList<>();

    /* ########## Static Patch prerequisites ########## */

    /**
     * API is used to check for one-off superset.
     * 
     * @return PrereqResult - Indicates result of prerequisite check
     */

    public static PrereqResult checkOneOffSuperset(String oracleHomePath, PatchObject[] patchObjects)
    {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkOneOffSuperset()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        // Check if patching model is composite
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        if (modelCode != 2) {
            // One-off superset is not applicable
            buff = new StringBuffer("The Oracle Home " + "\"" + oracleHomePath
                    + "\"" + " does not " + "support " + "\""
                    + PatchingModel.getModelType(2) + "\"");
            buff.append("\nThis prereq is not applicable for this home.");
            resObj.addDetail(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            return resObj;
        }

        PrereqResult patchModelResObj = checkPatchingModel(oracleHomePath,
                patchObjects);
        // Both FAILED and NOT_EXECUTED from the model check are returned unchanged to the caller.
        if (patchModelResObj.getResult() == PrereqResult.ExecuteStatus.FAILED
                || patchModelResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
            return patchModelResObj;
        }

        if (patchObjects != null) {

            OneOffEntry[] inOneOffs = new OneOffEntry[patchObjects.length];

            for (int i = 0; i < patchObjects.length; i++) {

                try {
                    // The first patch that cannot be converted ends the whole check as FAILED,
                    // with the exception message as the detail.
                    inOneOffs[i] = patchObjects[i].toOneOffEntry(oracleHomePath);
                } catch (RuntimeException e) {
                    OLogger.printStackTrace(e);
                    resObj.addDetail(e.getMessage());
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    return resObj;
                }
            }

            OneOffEntry[] installedOneOffs = new OneOffEntry[0];
            try {
                installedOneOffs = getInstalledOneOff(oracleHomePath);
            } catch (Throwable t) {
                buff = new StringBuffer("Throwable occurred: " + t.getMessage());
                OLogger.printlnOnLog(buff.toString());
                OLogger.debug(new StringBuffer(
                        "Converting Throwable to RuntimeException"));
                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());

                // Failing to read the installed patches makes the prereq NOT_EXECUTED, not FAILED.
                // The Throwable is wrapped in a RuntimeException that keeps its stack trace, so
                // the detail is recorded as a RuntimeException.
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(re);
                return resObj;
            }

            boolean errorFlag = false;
            StringBuffer errorBuff = new StringBuffer();
            for (int oneOffIdx = 0; oneOffIdx < inOneOffs.length; oneOffIdx++) {
                // Check to see if the 1-off superceds and single
                boolean isSuperset = false;
                boolean isConflict = false;
                String patchType = inOneOffs[oneOffIdx].getPatchType();

                OLogger.println("Verifying if "
                        + "\""
                        + inOneOffs[oneOffIdx].getID()
                        + "\""
                        + " is a one-off superset...");

                // If the patch type is not Fusion, it is not a one-off
                // superset!
                if (!patchType.equals("snowball")) {
                    // Any patch type other than "snowball" fails this check. The inner comparison
                    // is not run for it.
                    errorFlag = true;
                    OLogger.printlnOnLogAndVerbose("Patch" + " \""
                            + inOneOffs[oneOffIdx].getID() + "\"" + " is not "
                            + "a " + "\"" + "Fusion Applications patch" + "\""
                            + ". This patch is not a one-off buster (superset).");
                    errorBuff.append(inOneOffs[oneOffIdx].getID() + " ");
                } else {
                    // Get current one-off
                    OneOffEntry curOneOff = inOneOffs[oneOffIdx];

                    // Single loop over all the installed 1-offs
                    for (int j = 0; j < installedOneOffs.length; j++) {
                        String installedPatchType = installedOneOffs[j].getPatchType();
                        // Only installed patches of type "singleton" are compared. Other installed
                        // types never affect the outcome.
                        if (installedPatchType.equals("singleton")) {
                            // Get installed 1-offs that have patch types
                            // "singleton"

                            OneOffEntry consideredOneOff = installedOneOffs[j];

                            // Check if a Fusion Patch supercedes single patches
                            // or
                            // conflicts with single patches
                            String[] bugsFirstOneOff = curOneOff.getBugIDsFixed();
                            String[] bugsThatSuperset = new String[1];
                            String[] bugsThatConflict = new String[1];
                            String[] filesThatConflict = new String[1];
                            // Each installed singleton is compared on its own, as a one-element
                            // array.
                            OneOffEntry toPatch[] = new OneOffEntry[] { consideredOneOff };

                            // Initialize conflict handler
                            ConflictHandler conflictHandler = new ConflictHandler(
                                    true, true, true, true);

                            // Order matters: bug superset is tested first, then bug conflict, then
                            // generic file conflict. For a given installed patch only the first
                            // match is recorded, so a conflict is looked for only when that patch
                            // is not superseded.
                            try {
                                if (conflictHandler.isBugSuperset(toPatch,
                                        bugsFirstOneOff, bugsThatSuperset)) {
                                    isSuperset = true;
                                    OLogger.printlnOnLogAndVerbose("The "
                                            + "Fusion Applications Patch ID"
                                            + " "
                                            + "\""
                                            + curOneOff.getID()
                                            + "\""
                                            + " supercedes "
                                            + "the "
                                            + "singleton"
                                            + " patch "
                                            + "\""
                                            + consideredOneOff.getID()
                                            + "\""
                                            + ".");
                                } else if (conflictHandler.isBugConflict(
                                        toPatch, bugsFirstOneOff,
                                        bugsThatConflict)) {
                                    isConflict = true;
                                    OLogger.printlnOnLogAndVerbose("The "
                                            + "Fusion Applications Patch ID"
                                            + " "
                                            + "\""
                                            + curOneOff.getID()
                                            + "\""
                                            + " conflicts "
                                            + "with "
                                            + "singleton"
                                            + " patch "
                                            + "\""
                                            + consideredOneOff.getID()
                                            + "\""
                                            + ".");
                                } else if (conflictHandler.isGenericConflict(oracleHomePath,
                                        toPatch, curOneOff.getPatchActions(), filesThatConflict)) {
                                    isConflict = true;
                                    OLogger.printlnOnLogAndVerbose("The "
                                            + "Fusion Applications Patch ID"
                                            + " "
                                            + "\""
                                            + curOneOff.getID()
                                            + "\""
                                            + " conflicts "
                                            + "with "
                                            + "singleton"
                                            + " patch "
                                            + "\""
                                            + consideredOneOff.getID()
                                            + "\""
                                            + ".");
                                }
                            } catch (Exception e) {
                                // An exception from any conflict test aborts the whole check as
                                // NOT_EXECUTED rather than FAILED, discarding results gathered so
                                // far.
                                OLogger.printStackTrace(e);
                                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                                resObj.addDetail(e.getMessage());
                                return resObj;
                            }
                        }// end if - patchType==singleton
                    }// end for - installedOneOffs

                    // Detect if it met both conditions
                    if (isSuperset && !isConflict) {
                        OLogger.printlnOnLogAndVerbose("The "
                                + "Fusion Applications Patch ID" + " " + "\""
                                + curOneOff.getID() + "\"" + " is a "
                                + "one-off superset.");
                    }

                    // Conflict wins over superset. A patch that supersedes one singleton but
                    // conflicts with another is still reported as not a superset.
                    if (isConflict) {
                        OLogger.printlnOnLogAndVerbose("The "
                                + "Fusion Applications Patch ID" + " " + "\""
                                + curOneOff.getID() + "\"" + " is " + "not a "
                                + "one-off superset as it has conflict(s) with "
                                + "singleton" + " patch(es).");
                        // Haven't tagged it as a superset as it
                        // conflicts, so mark it as an error as well as
                        // printing it out
                        errorFlag = true;
                        errorBuff.append(inOneOffs[oneOffIdx].getID() + " ");
                    } else if (!isSuperset) {
                        OLogger.printlnOnLogAndVerbose("The "
                                + "Fusion Applications Patch ID" + " " + "\""
                                + curOneOff.getID() + "\"" + " is not " + "a "
                                + "one-off superset as it does not supercede "
                                + "any " + "singleton" + " patch(es).");
                        errorFlag = true;
                        errorBuff.append(inOneOffs[oneOffIdx].getID() + " ");
                    }
                }
            }

            // The failing IDs are space separated, for example "111 222 ".
            if (errorFlag) {
                buff = new StringBuffer(
                        "\nThe following patch(es) are not one-off superset(s).\n");
                buff.append(errorBuff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                resObj.addDetail("\nPlease refer log file for more details.");
            }

            // resObj is fresh, so this means no patch failed. An empty patchObjects array also
            // reaches here and passes.
            if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
                OLogger.println("All the given patch(es) are one-off superset(s).");
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }

        } else {
            // A null patchObjects array fails the check. It is still passed to checkPatchingModel
            // first.
            resObj.addDetail("Could not create OPatch based Patch Objects based on the input.");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            return resObj;
        }
        return resObj;
    }

    public static PrereqResult checkSuppliedNodesApplicable(
            String oracleHomePath)
    {

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkSuppliedNodesApplicable() -> checking the internal option -supplied_nodes...");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        OPatchEnv.getUserSuppliedNodes();

        // An absent '-supplied_nodes' option is not an error. The check is just not run.
        if (!OPatchEnv.isUserSuppliedNodes()) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail("The option '-supplied_nodes' is not specified.");
            return resObj;
        }

        String sessionName = OPatchEnv.getSessionName();
        buff = new StringBuffer(" Current session name is ");
        buff.append(sessionName);
        OLogger.debug(buff);

        // we strictly only allow for apply session
        if (!("apply".equalsIgnoreCase(sessionName)) &&
                !("napply".equalsIgnoreCase(sessionName)) &&
                !("napply".equalsIgnoreCase(OPatchEnv.getUtilOption()))) {
            // The check passes when the session name is "apply" or "napply", or the util option is
            // "napply", all compared case-insensitively.
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail("The option '-supplied_nodes' is only for apply session.");
            return resObj;
        }

        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);

        return resObj;
    }

    /**
     * API is used to check if the patch can be applied on the specified Oracle
     * Home
     * 
     * @return PrereqResult - Indicates result of prerequisite check
     */

    public static PrereqResult checkApplicable(String oracleHomePath,
            PatchObject[] patchObjects)
    {

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkApplicable() -> checking patching model...");
        OLogger.debug(buff);

        PrereqResult patchModelResObj = checkPatchingModel(oracleHomePath,
                patchObjects);
        // Only FAILED stops here. A NOT_EXECUTED model result falls through, unlike in
        // checkOneOffSuperset, which returns on both.
        if (patchModelResObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            return patchModelResObj;
        }

        PrereqResult resObj = new PrereqResult();

        buff = new StringBuffer(
                "PrereqAPI::checkApplicable() checking if each Component/Action is applicable or not");
        OLogger.debug(buff);

        boolean isStartOOP = false;
        String realOH = OPatchEnv.getOracleHome();
        // This local list shadows the class field of the same name, so the IDs gathered below stay
        // within this call.
        List<String> failedPatches = new ArrayList<String>();
        Set<String> allJars = getAllClasspathsAndDependencies(realOH);
        try {
            // The || operators bind tighter than ?:, so isRegenerationNeeded runs only when the
            // flow is not CAS_REPO, the run is next-gen and the session is not restarted. In every
            // other case isStartOOP starts as false.
            isStartOOP = PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()) || !OPatchEnv.isNextGen() || OPatchEnv.isRestarted() ? false :
                    isRegenerationNeeded(realOH, patchObjects);
            if (isStartOOP)
            {
                OLogger.printlnOnLog(OLogger.INFO, "regeneration is needed, startOOP set to be true");
            }
        } catch (Exception e1)
        {
            OLogger.printlnOnLog(OLogger.WARNING, "Check if library regeneration is needed with error message:" + e1.getMessage());
            OLogger.printlnOnLog(OLogger.WARNING, "Start OOP to apply the patch.");
            // If the regeneration check throws, the patch is applied out of place anyway, so an
            // error here never skips the out-of-place start.
            isStartOOP = true;
        }
        // Loop over the all the patches
        for (int pIter = 0; pIter < patchObjects.length; pIter++) {

            // including the component for the patch
            Vector includedPatchComponents = new Vector();

            // Check if components are applicable
            try {
                // checkComponents fills includedPatchComponents, which the action loop below
                // relies on. A NOT_EXECUTED or FAILED result from it returns at once and skips the
                // remaining patches, unlike action failures, which are collected across all
                // patches.
                PrereqResult compResObj = checkComponents(oracleHomePath,
                        patchObjects[pIter], includedPatchComponents);
                if (compResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                    buff = new StringBuffer(
                            "Prereq checkComponents returned without execution. ");
                    buff.append("So, checkApplicable returning without execution.");
                    OLogger.printlnOnLog(buff.toString());
                    return compResObj;
                }
                if (compResObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    // The numbered error message is printed only when the session type is
                    // "prereq".
                    if (OPatchEnv.getSessionType().equalsIgnoreCase(
                            "prereq")) {
                        ZOPErrorMessage.printErrorMessage(45);
                    }
                    buff = new StringBuffer("Prereq checkComponents failed. ");
                    buff.append("So, checkApplicable returning without execution.");
                    OLogger.printlnOnLog(buff.toString());
                    // continue on prereq failure
                    OUSession.addPrereqResultForPatchesToReport(
                            patchObjects[pIter].getPatchID(),
                            OPatchPatchPrereq.CHECK_PATCH_APPLICABLE,
                            compResObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    return compResObj;
                }

                // if all of the components are applicable, we need to check
                // whether patch level checks for symbol components are OK too
                // checkPatchActionsForSymbolComponent supports checking
                // for individual patches which you want to overlay
                compResObj = PrereqAPI
                        .checkPatchActionsForSymbolComponent(oracleHomePath,
                                new PatchObject[] { patchObjects[pIter] });

                if (compResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                    buff = new StringBuffer(
                            "Prereq checkPatchActionsForSymbolComponent returned without execution. ");
                    buff.append("So, checkApplicable returning without execution.");
                    OLogger.printlnOnLog(buff.toString());

                    return compResObj;
                }
                if (compResObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    // continue on prereq failure
                    OUSession.addPrereqResultForPatchesToReport(
                            patchObjects[pIter].getPatchID(),
                            OPatchPatchPrereq.CHECK_PATCH_APPLICABLE,
                            compResObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);

                    return compResObj;
                }

            } catch (NoOpPatchException e) {
                // no-op patch
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail("Patch " + "\""
                        + patchObjects[pIter].getPatchID() + "\""
                        + " is a no-op patch.");
                // continue on prereq failure
                OUSession.addPrereqResultForPatchesToReport(
                        patchObjects[pIter].getPatchID(),
                        OPatchPatchPrereq.CHECK_PATCH_APPLICABLE, resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);

                return resObj;
            }

            buff = new StringBuffer("\nThe patch components are applicable.");
            buff.append("\nProceeding for the patch actions checks.");
            OLogger.verbose(OPatchSession.PREREQ, buff);

            String patchLocation = patchObjects[pIter].getPatchLocation();
            PatchAction[] includedPatchActions = new PatchAction[0];
            // Non-applicable actions from all components of this patch are gathered and reported
            // together.
            ArrayList nonApplicableActions = new ArrayList();

            // Get patch actions and check if they are applicable
            for (int i = 0; i < includedPatchComponents.size(); i++) {
                PatchComponent pc = (PatchComponent) includedPatchComponents.elementAt(i);
                includedPatchActions = patchObjects[pIter].getPatchActionsForComponent(pc);

                for (int j = 0; j < includedPatchActions.length; j++) {
                    PatchAction pa = includedPatchActions[j];

                    // Only actions implementing Applicable are tested. Any other action counts as
                    // applicable.
                    if (pa instanceof Applicable) {
                        Applicable ap = (Applicable) pa;
                        boolean actionApplicable = ap.applicable(
                                oracleHomePath, patchLocation);
                        if (!actionApplicable) {
                            nonApplicableActions.add(ap);
                        }
                    }
                    // merge the OOPStatus with what we have for isStartOOP.
                    isStartOOP = isStartOOP ? true: checkWhetherStartOOP(pa, realOH, allJars);
                    // The OOP status is recorded in the environment at most once per run, and
                    // never for a restarted session.
                    if (isStartOOP && !OPatchEnv.getOOPStatus() && !OPatchEnv.isRestarted())
                    {
                       if (OPatchEnv.getOOPStartMode() == "")
                       {
                         OPatchEnv.setOOPStartMode("OOP_prereq");
                       }
                       OPatchEnv.setOOPStatus(true);
                    }

                }// end all the included actions for the component

            }// end included components

            // A non-applicable action does not stop the loop. Details accumulate in the shared
            // resObj, and the next patch is still checked.
            if (nonApplicableActions.size() > 0) {
                buff = new StringBuffer("\nPatch " + patchObjects[pIter].getPatchID() + ":\n");
                for (int i = 0; i < nonApplicableActions.size(); i++) {
                    Object obj = nonApplicableActions.get(i);

                    if (obj instanceof Applicable) {
                        Applicable ap = (Applicable) obj;
                        String owningComp = "";
                        // The owning component description stays empty for an entry that is not a
                        // PatchAction.
                        if (obj instanceof PatchAction) {
                            PatchAction pa = (PatchAction) obj;
                            owningComp = pa.getOwningComponentDesc();
                        }
                        String desc = ap.getApplicableDesc(oracleHomePath,
                                owningComp);
                        buff.append(desc);
                        buff.append("\n");
                    }// end if
                }// end for
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                failedPatches.add(patchObjects[pIter].getPatchID());

                if (OPatchEnv.getSessionType().equalsIgnoreCase(
                        "prereq")) {
                    ZOPErrorMessage.printErrorMessage(46);
                }
                OLogger.printlnOnLog(buff.toString());

            }// end if

            if (patchObjects[pIter].isOnlinePatch()) {
                for (int i = 0; i < includedPatchComponents.size(); i++) {
                    PatchComponent pc = (PatchComponent) includedPatchComponents.elementAt(i);
                    String pCompVersion = pc.getVersion();
                    if (pCompVersion.startsWith("11")) {
                        // 11g component version
                        if (pCompVersion.startsWith("11.1") && OPatchEnv.isWindows()) {
                            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                            resObj.addDetail("Online Patches for Windows cannot support"
                                    + " the component version specified in patch metadata.\n");
                            failedPatches.add(patchObjects[pIter].getPatchID());
                            continue;
                        }
                        continue;
                    } else if (pCompVersion.startsWith("10")) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        resObj.addDetail("Online Patches cannot support"
                                + " the component version specified in patch metadata.\n");
                        failedPatches.add(patchObjects[pIter].getPatchID());
                    }
                }// end for - included components
            }// end if - online patch

        }// end - # of patches

        // PASSED only if no patch set FAILED. An empty patchObjects array also ends here as
        // PASSED, but a null one throws at the loop.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer(
                    "\nAll the patches components, actions are applicable.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger.debug(new StringBuffer("Prereq checkApplicable Passed"));
        } else {
            // continue on prereq failure
            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (String patchId : failedPatches) {
                    OUSession.addPrereqResultForPatchesToReport(patchId,
                            OPatchPatchPrereq.CHECK_PATCH_APPLICABLE, resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }

        return resObj;
    }

    /**
     * This method checks whether an patch is auto rollbackable or not. In some
     * cases, patch may not be rollbackable.
     * 
     * @return PrereqResult - Indicating the result of prereq check.
     */
    public static PrereqResult checkAutoRollbackablePatch(
            String oracleHomePath, PatchObject[] patchObjects)
    {

        PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkAutoRollbackablePatch()");
        OLogger.debug(buff);

        boolean notRollbackable = false;
        // Loop over the all the specified patches and check
        // whether patch is autoRollbackable
        List arrCannotAutoRollbackOneOffs = new ArrayList();
        for (int rbIter = 0; rbIter < patchObjects.length; rbIter++) {

            // A patch is listed if it either cannot be auto rolled back or is not rollbackable at
            // all.
            if (patchObjects[rbIter].isCannotAutoRollback()
                    || patchObjects[rbIter].isNotRollBackable()) {
                arrCannotAutoRollbackOneOffs.add(patchObjects[rbIter].getPatchID());
                if (patchObjects[rbIter].isNotRollBackable()) {
                    notRollbackable = true;
                }
            }
        }// end for - no. of patchObjects in input.
        if (arrCannotAutoRollbackOneOffs.size() > 0) {
            // The IDs are comma-joined with no trailing comma, for example "111,222".
            String r_patchIDs = "";
            for (int cannotRbIter = 0; cannotRbIter < arrCannotAutoRollbackOneOffs.size(); cannotRbIter++) {
                r_patchIDs += arrCannotAutoRollbackOneOffs.get(cannotRbIter);
                if (cannotRbIter != (arrCannotAutoRollbackOneOffs.size() - 1)) {
                    // i.e. not the last patch id
                    r_patchIDs += ",";
                }
            }
            // A single patch that is not rollbackable at all switches the message for the whole
            // list, even if the others are only not auto-rollbackable.
            if (notRollbackable) {
                resObj.addDetail(OLogger.getString("OUI-67741",
                        new Object[] { r_patchIDs }));
            } else {
                resObj.addDetail(OLogger.getString("OUI-67716",
                        new Object[] { r_patchIDs }));
            }
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
        }

        // With no listed patches, including an empty input array, the result is PASSED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer(
                    "\nAll the specified patches can be auto rolled back.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger.debug(new StringBuffer(
                    "Prereq checkAutoRollbackablePatch Passed"));
        }

        return resObj;
    }

    /**
     * This method checks whether an patch is rollbackable or not. In some
     * cases, patch may not be rollbackable.
     * 
     * @return PrereqResult - Indicating the result of prereq check.
     */
    public static PrereqResult checkNotRollbackable(String oracleHomePath,
            PatchObject[] patchObjects)
    {

        PrereqResult resObj = new PrereqResult();

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkNotRollbackablePatch()");
        OLogger.debug(buff);

        // Loop over the all the specified patches and check
        // whether patch is rollbackable
        List<String> arrCannotRollbackOneOffs = new ArrayList<String>();
        for (int rbIter = 0; rbIter < patchObjects.length; rbIter++) {

            // Only isNotRollBackable counts here. Patches that merely cannot be auto rolled back
            // pass this check.
            if (patchObjects[rbIter].isNotRollBackable()) {
                arrCannotRollbackOneOffs.add(patchObjects[rbIter].getPatchID());
            }
        }// end for - no. of patchObjects in input.

        if (arrCannotRollbackOneOffs.size() > 0) {
            String r_patchIDs = "";
            for (int cannotRbIter = 0; cannotRbIter < arrCannotRollbackOneOffs.size(); cannotRbIter++) {
                r_patchIDs += arrCannotRollbackOneOffs.get(cannotRbIter);
                if (cannotRbIter != (arrCannotRollbackOneOffs.size() - 1)) {
                    // i.e. not the last patch id
                    r_patchIDs += ",";
                }
            }
            resObj.addDetail(OLogger.getString("OUI-67741",
                    new Object[] { r_patchIDs }));
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
        }

        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer(
                    "\nAll the specified patches can be rolled back.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger.debug(new StringBuffer("Prereq checkNotRollbackable Passed"));
        } else {
            // continue on prereq failure
            if (OPatchEnv.isContinueOnPrereqFailure()) {
                // Each patch that is not rollbackable gets its own report entry, and all of them
                // share this resObj.
                for (String patchId : arrCannotRollbackOneOffs) {
                    OUSession.addPrereqResultForPatchesToReport(patchId,
                            OPatchPatchPrereq.CHECK_ROLLBACKABLE, resObj,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
        }

        return resObj;
    }

}
