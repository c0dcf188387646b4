package oracle.opatch.opatchprereq;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import oracle.opatch.BusyFileProcessor;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchComponentCheckResult;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingFlow;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rollbackable;
import oracle.opatch.SystemCall;
import oracle.opatch.ZOPErrorMessage;
import oracle.opatch.cup.CUPPatchComponent;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.opatchutil.archive.PatchArchiver;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.wrappers.WrapperFactory;

public class PrereqAPI {

    private static List<String> failedPatches = new ArrayList<>();

    /**
     * Decides whether the given patches can be rolled back from the home. Returns NOT_EXECUTED
     * with unarchive steps if any patch is archived, the Fusion Apps or not-rollbackable result
     * when those fail, FAILED when a patch has a non-rollbackable action or a CUP metadata error,
     * and PASSED otherwise. May switch on out-of-process patching as a side effect.
     */
    public static PrereqResult checkRollbackable(String oracleHomePath, PatchObject[] patchObjects) {
        // Archived patches must be unarchived before they can be rolled back
        if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS) && isPatchArchiveFilePresent(oracleHomePath)) {
            PatchArchiver patchArchiver = new PatchArchiver();
            ArrayList<String> archivedPatches = patchArchiver.isPatchArchived(oracleHomePath, patchObjects);
            // Any non-null list is treated as archived patches being present.
            if (archivedPatches != null) {
                StringBuilder patchList = new StringBuilder();
                // Joins IDs with commas and no trailing comma, e.g. 111 and 222 give "111,222".
                ListIterator<String> listItr = archivedPatches.listIterator();
                while (listItr.hasNext()) {
                    patchList.append(listItr.next());
                    if (listItr.hasNext()) {
                        patchList.append(",");
                    }
                }
                PrereqResult resObj = new PrereqResult();
                // NOT_EXECUTED skips every rollbackable check below; the details carry the
                // unarchive steps.
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                StringBuilder opatch_loc = new StringBuilder();
                opatch_loc.append(oracleHomePath).append(File.separator).append("OPatch").append(File.separator)
                        .append("opatch");
                String step2Command;
                // The rerun command is shown only when the original command line is known and
                // non-empty.
                if (OPatchEnv.getOriginalCommand() != null && OPatchEnv.getOriginalCommand().length() > 0) {
                    step2Command = "Step 2 : Resume/Rerun current Opatch operation: " + opatch_loc + " "
                            + OPatchEnv.getOriginalCommand();
                } else {
                    step2Command = "Step 2 : Resume/Rerun current Opatch operation";
                }
                Vector<String> details = new Vector<>();
                details.add("***************************************************\n");
                details.add("Following patches are archived:\n");
                details.add(patchList.toString() + "\n");
                details.add("Please follow the instructions below to unarchive the patches before proceeding with current Opatch operation (as "
                        + oracleHomePath + " owner).\n");
                details.add("Step 1: " + opatch_loc + " util unarchive -patches " + patchList.toString() + "\n");
                details.add(step2Command + "\n");
                details.add("***************************************************\n");
                resObj.setResultDetails(details);
                return resObj;
            }
            OLogger.printlnOnLog(OLogger.INFO, "Patches are not archived.");
        }
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkRollbackable()");
        OLogger.debug(buff);
        PrereqResult fAppsResObj = checkRollbackableForFusionApps(oracleHomePath, patchObjects);
        // The per-patch checks run only when the Fusion Apps check neither failed nor was not
        // executed; otherwise its result is returned as is.
        if (fAppsResObj.getResult() != PrereqResult.ExecuteStatus.FAILED
                && fAppsResObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED) {
            // A failing not-rollbackable check ends the method before any per-patch analysis.
            PrereqResult notRollbackCheck = checkNotRollbackable(oracleHomePath, patchObjects);
            if (notRollbackCheck.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                return notRollbackCheck;
            }
            boolean isStartOOP = false;
            String realOH = OPatchEnv.getOracleHome();
            // This local list hides the static field of the same name, so only patches that fail
            // in this call are reported.
            List<String> failedPatches = new ArrayList<>();
            Set<String> allJars = getAllClasspathsAndDependencies(realOH);
            try {
                // Regeneration is only checked outside the CAS repository flow, on next-gen homes,
                // and on a first, non-restarted run; otherwise OOP starts false.
                isStartOOP = !PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()) && OPatchEnv.isNextGen()
                        && !OPatchEnv.isRestarted() ? isRegenerationNeeded(realOH, patchObjects) : false;
                if (isStartOOP) {
                    OLogger.printlnOnLog(OLogger.INFO, "regeneration is needed, startOOP set to be true");
                }
            } catch (Exception e1) {
                OLogger.printlnOnLog(OLogger.WARNING,
                        "Check if library regeneration is needed with error message:" + e1.getMessage());
                OLogger.printlnOnLog(OLogger.WARNING, "Start OOP to apply the patch.");
                isStartOOP = true;
            }
            for (int pobjIter = 0; pobjIter < patchObjects.length; pobjIter++) {
                buff = new StringBuffer("\nPatch " + patchObjects[pobjIter].getPatchID() + ":\n");
                Map<PatchComponent, PatchComponentCheckResult> analyzed = null;
                if (OPatchEnv.isNextGen()) {
                    try {
                        IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
                        analyzed = readServices.analyzePatchComponents(patchObjects[pobjIter], true);
                    } catch (Throwable e) {
                        // An analysis failure returns NOT_EXECUTED at once, replacing a FAILED
                        // status from earlier patches, and the remaining patches are not checked.
                        resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                        Vector<String> details = new Vector<>();
                        details.add("Patch components cannot be analyzed " + e.getMessage());
                        OLogger.justlog(OLogger.SEVERE, "Patch components cannot be analyzed " + e.getMessage());
                        OLogger.printStackTrace(e);
                        resObj.setResultDetails(details);
                        return resObj;
                    }
                }
                PatchComponent[] includedPatchComponents = patchObjects[pobjIter].getIncludedPatchComponents();
                PatchAction[] includedPatchActions = new PatchAction[0];
                ArrayList nonRollbackableActions = new ArrayList<>();
                String cookedPatchID = patchObjects[pobjIter].getCookedPatchID();
                for (int i = 0; i < includedPatchComponents.length; i++) {
                    nonRollbackableActions = new ArrayList<>();
                    PatchComponent pc = includedPatchComponents[i];
                    // Components the analysis marks as needing no processing are excluded and
                    // their actions are not checked for rollbackability.
                    if (OPatchEnv.isNextGen() && analyzed != null
                            && analyzed.get(pc).getResult().isProcessingNotRequired()) {
                        pc.setExcluded();
                    } else {
                        includedPatchActions = patchObjects[pobjIter].getPatchActionsForComponent(pc);
                        for (int j = 0; j < includedPatchActions.length; j++) {
                            PatchAction pa = includedPatchActions[j];
                            if (pa instanceof Rollbackable) {
                                Rollbackable rp = (Rollbackable) pa;
                                boolean actionRollbackable = rp.rollbackable(oracleHomePath, cookedPatchID);
                                if (!actionRollbackable) {
                                    nonRollbackableActions.add(rp);
                                    String owningComp = pa.getOwningComponentDesc();
                                    String desc = rp.getRollbackableDesc(oracleHomePath, owningComp);
                                    buff.append(desc);
                                    buff.append("\n");
                                }
                            }
                            // Once out-of-process patching is chosen it stays chosen, and
                            // checkWhetherStartOOP is no longer called for later actions.
                            isStartOOP = isStartOOP ? true : checkWhetherStartOOP(pa, realOH, allJars);
                            // OOP is switched on at most once per run and never in a restarted
                            // run; the start mode is set only when none is recorded yet.
                            if (isStartOOP && !OPatchEnv.getOOPStatus() && !OPatchEnv.isRestarted()) {
                                if ("".equals(OPatchEnv.getOOPStartMode())) {
                                    OPatchEnv.setOOPStartMode("OOP_prereq");
                                }
                                OPatchEnv.setOOPStatus(true);
                            }
                        }
                    }
                }
                boolean cupComponentError = false;
                // The analysis map can hold CUP components beyond the included ones; only when it
                // is larger are their metadata errors looked for, and any such error fails the
                // patch.
                if (OPatchEnv.isCUP2Supported() && analyzed != null && analyzed.size() > includedPatchComponents.length) {
                    for (PatchComponent pc : analyzed.keySet()) {
                        if (pc instanceof CUPPatchComponent) {
                            PatchComponentCheckResult result = analyzed.get(pc);
                            if (result.getResult().isMetaDataError()) {
                                cupComponentError = true;
                                buff.append(result.getDetails());
                            }
                        }
                    }
                }
                if (nonRollbackableActions.size() <= 0 && !cupComponentError) {
                    // The buffer is rebuilt so a passing patch logs only the success line, not the
                    // accumulated descriptions.
                    buff = new StringBuffer("\nPatch " + patchObjects[pobjIter].getPatchID() + ":\n");
                    buff.append("All the actions are rollbackable.");
                    OLogger.verbose(OPatchSession.PREREQ, buff);
                } else {
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    resObj.addDetail(buff.toString());
                    failedPatches.add(patchObjects[pobjIter].getPatchID());
                    OLogger.printlnOnLog(buff.toString());
                }
            }
            if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
                buff = new StringBuffer("\nAll the specified patches can be rolled back.");
                OLogger.verbose(OPatchSession.PREREQ, buff);
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                OLogger.debug(new StringBuffer("Prereq checkRollbackable Passed"));
            } else {
                // The error message is printed only in a prereq session.
                if (OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
                    ZOPErrorMessage.printErrorMessage(42);
                }
                // Per-patch report entries are added only when the run continues past prereq
                // failures.
                if (OPatchEnv.isContinueOnPrereqFailure()) {
                    for (String patchId : failedPatches) {
                        OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_ROLLBACKABLE,
                                resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
            }
            return resObj;
        }
        return fAppsResObj;
    }

    /**
     * Fails when oradim lists a RUNNING service whose image path lies under the home. Passes
     * without checking in the CAS repository flow and on non-Windows systems; returns NOT_EXECUTED
     * when oradim.exe is missing or cannot be run.
     */
    public static PrereqResult checkActiveServices(String oracleHomePath) {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkActiveServices()");
        OLogger.debug(buff);
        PrereqResult resObj = new PrereqResult();
        if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) {
            buff = new StringBuffer("Env is casrepo enabled, skipping prereq checkActiveServices");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }
        if (!OPatchEnv.isWindows()) {
            buff = new StringBuffer("OS is not Windows, skipping prereq checkActiveServices");
            OLogger.log(OLogger.INFO, buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }
        StringBuffer execPath = new StringBuffer(oracleHomePath);
        execPath.append(File.separator);
        execPath.append("bin");
        execPath.append(File.separator);
        execPath.append("oradim.exe");
        Path execFile = WrapperFactory.getNioServiceWrapper().getPath(execPath.toString());
        // A missing oradim.exe is not a failure; the check is reported as not run.
        if (!Files.exists(execFile)) {
            buff = new StringBuffer("Executable \"");
            buff.append(execPath.toString());
            buff.append("\" was not found in the Oracle Home, so not checking for active services.");
            OLogger.debug(buff);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        SystemCall.ExecReturn ret = null;
        String[] systemCommand = new String[1];
        buff = new StringBuffer(execPath.toString());
        buff.append(" -ex services enum with image ");
        systemCommand[0] = buff.toString();
        buff = new StringBuffer("PrereqAPI::checkActiveServices() command to check for active services in");
        buff.append(systemCommand[0]);
        OLogger.debug(buff);
        String runDir = execFile.getParent().toString();
        buff = new StringBuffer("Invoking \"");
        buff.append(execPath);
        buff.append("\" to find active services");
        OLogger.verbose(OPatchSession.PREREQ, buff);
        String[] envp = new String[1];
        // The child process sees ORACLE_HOME as the home being checked.
        envp[0] = "ORACLE_HOME=" + oracleHomePath;
        StringBuffer ts = new StringBuffer("Start oradim command ");
        ts.append(systemCommand[0]);
        ts.append(" at ");
        OLogger.logTime(ts);
        ret = SystemCall.runtimeExec(systemCommand, envp, runDir);
        ts = new StringBuffer("Finish oradim command ");
        ts.append(systemCommand[0]);
        ts.append(" at ");
        OLogger.logTime(ts);
        buff = new StringBuffer(ret.toString());
        OLogger.debug(buff);
        if (!ret.isOK()) {
            String eMesg = ret.getErrorMessage();
            buff = new StringBuffer("Failed to execute the command.\n");
            buff.append(eMesg);
            OLogger.debug(buff);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        String nMesg = ret.getNormalMessage();
        // Empty oradim output counts as no running services and passes.
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        if (nMesg != null && !nMesg.equals("")) {
            // Each line holds: status, service name, image path
            String[] nMesgLines = nMesg.split("[\n\r]");
            for (int nIndex = 0; nIndex < nMesgLines.length; nIndex++) {
                String[] lineData = nMesgLines[nIndex].split("[ \t\n\f\r]+");
                if (lineData.length < 3) {
                    continue;
                }
                // Both sides are lower-cased, so the prefix match ignores case: home C:\app\db
                // matches image c:\APP\DB\bin\oracle.exe.
                String lowerCaseOH = oracleHomePath.toLowerCase();
                String column1 = lineData[0];
                String column2 = lineData[1];
                String column3 = lineData[2].toLowerCase();
                if (column1.compareToIgnoreCase("RUNNING") == 0 && column3.startsWith(lowerCaseOH)) {
                    // The header and the report entries are added only for the first running
                    // service; each further one only appends its name.
                    if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        resObj.addDetail("The following services are active:\n");
                        if (OPatchEnv.isContinueOnPrereqFailure()) {
                            for (String patchId : getPatchesToApplyList()) {
                                OUSession.addPrereqResultForPatchesToReport(patchId,
                                        OPatchPatchPrereq.CHECK_WINDOWS_ACTIVE_SERVICES_FROM_ORACLE_HOME, resObj,
                                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                            }
                        }
                    }
                    resObj.addDetail(column2 + "\n");
                }
            }
        }
        return resObj;
    }

    /**
     * Checks whether files and executables the patch touches are in use. On Windows both touched
     * files and executables are checked; elsewhere only executables. Skipped when ignorePrereq
     * names this check. Active items used by OPatch itself may lead to out-of-process patching
     * instead of a failure.
     */
    public static PrereqResult checkActiveFilesAndExecutables(String oracleHomePath, PatchObject pObj) {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkActiveFilesAndExecutables()");
        OLogger.debug(buff);
        // The ignore option is compared with this check's name regardless of case; a skip is still
        // recorded in the report.
        if (OPatchEnv.isignorePrereqSpecified() && OPatchEnv.getignorePrereq()
                .equalsIgnoreCase(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES.toString())) {
            OLogger.printlnOnLog("PREREQ : " + OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES
                    + " has been skipped");
            resObj.setResult(PrereqResult.ExecuteStatus.SKIP);
            resObj.addDetail(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES + " has been skipped");
            OUSession.addPrereqResultForPatchesToReport(pObj.getPatchID(),
                    OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, resObj,
                    OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
            return resObj;
        }
        String[] activeExec = new String[0];
        ArrayList<String> opatchActiveFiles = new ArrayList<>();
        ArrayList<String> nonOpatchActFiles = new ArrayList<>();
        ArrayList<String> opatchActiveExecs = new ArrayList<>();
        ArrayList<String> nonOpatchActExecs = new ArrayList<>();
        if (OPatchEnv.isWindows()) {
            String[] activeFiles = new String[0];
            Set<String> allJars = getAllClasspathsAndDependencies(OPatchEnv.getOracleHome());
            try {
                buff = new StringBuffer("\nChecking if the files to be patched are active...");
                OLogger.verbose(OPatchSession.PREREQ, buff);
                OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                String[][] filesTouched = oneOff.getFilesTouched(oracleHomePath);
                activeFiles = getActiveFiles(filesTouched);
                String[] executables = pObj.getExecutables(oracleHomePath);
                activeExec = getActiveExecutables(executables);
                if (activeFiles.length > 0) {
                    StringBuffer tmpNoF = new StringBuffer("\nFollowing active files/executables/libs are used by ORACLE_HOME :"
                            + oracleHomePath + "\n");
                    StringBuffer tmpOF = new StringBuffer("\n");
                    for (int i = 0; i < activeFiles.length; i++) {
                        // Active files belonging to OPatch's own classpath jars are listed but do
                        // not fail the check; any other active file does.
                        if (checkWhetherActionfileInJarList(activeFiles[i], allJars)) {
                            opatchActiveFiles.add(activeFiles[i]);
                            tmpOF.append(activeFiles[i]);
                        } else {
                            nonOpatchActFiles.add(activeFiles[i]);
                            tmpNoF.append(activeFiles[i]);
                        }
                        // Every entry except the last is followed by a newline in both lists.
                        if (i + 1 != activeFiles.length) {
                            tmpNoF.append("\n");
                            tmpOF.append("\n");
                        }
                    }
                    if (!nonOpatchActFiles.isEmpty()) {
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    }
                    resObj.addDetail(tmpNoF.toString() + tmpOF.toString());
                    OLogger.printlnOnLog(tmpNoF.toString() + tmpOF.toString());
                } else {
                    buff = new StringBuffer("\nThere are no active files.");
                    OLogger.verbose(OPatchSession.PREREQ, buff);
                }
            } catch (RuntimeException e) {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                buff = new StringBuffer("Exception occurred: " + e.getMessage());
                OLogger.printlnOnLog(buff.toString());
                return resObj;
            }
        } else {
            try {
                buff = new StringBuffer("\nInvoking fuser on the executable list...");
                OLogger.verbose(OPatchSession.PREREQ, buff);
                String[] executables = pObj.getExecutables(oracleHomePath);
                activeExec = getActiveExecutables(executables);
            } catch (RuntimeException e) {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                buff = new StringBuffer("Exception occurred: " + e.getMessage());
                OLogger.printlnOnLog(buff.toString());
                return resObj;
            }
        }
        if (activeExec.length > 0) {
            StringBuffer tmpNoE = new StringBuffer("\n\nFollowing active files/executables/libs are used by ORACLE_HOME :"
                    + oracleHomePath + "\n");
            StringBuffer tmpOE = new StringBuffer("\n");
            try {
                for (int i = 0; i < activeExec.length; i++) {
                    if (isActiveFileUsedByOPatch(activeExec[i])) {
                        opatchActiveExecs.add(activeExec[i]);
                        tmpOE.append(activeExec[i]);
                    } else {
                        // Non-OPatch active executables are registered with BusyFileProcessor.
                        BusyFileProcessor.getActiveExecutables().add(activeExec[i]);
                        nonOpatchActExecs.add(activeExec[i]);
                        tmpNoE.append(activeExec[i]);
                    }
                    if (i + 1 != activeExec.length) {
                        tmpNoE.append("\n");
                        tmpOE.append("\n");
                    }
                }
            } catch (RuntimeException e) {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                buff = new StringBuffer("Exception occurred: " + e.getMessage());
                OLogger.printlnOnLog(buff.toString());
                return resObj;
            }
            // A failure from the Windows active-file check is kept; the executable outcome below
            // applies only when that check did not fail.
            if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
                // When every busy executable is outside OPatch and busy-file patching is on, the
                // check passes; those files were registered with BusyFileProcessor above.
                if (!nonOpatchActExecs.isEmpty() && BusyFileProcessor.isFileBusyPatching()
                        && opatchActiveExecs.isEmpty()) {
                    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                } else if (!OPatchEnv.isOPatchSDKMode() && OLogger.isOPatchCmdLineMode() && (nonOpatchActExecs.isEmpty()
                        && !opatchActiveExecs.isEmpty() || !nonOpatchActExecs.isEmpty()
                        && BusyFileProcessor.isFileBusyPatching() && !opatchActiveExecs.isEmpty())) {
                    // Files held by OPatch itself are patched out of process
                    if (!OPatchEnv.getOOPStatus() && !OPatchEnv.isRestarted()) {
                        if ("".equals(OPatchEnv.getOOPStartMode())) {
                            OPatchEnv.setOOPStartMode("OOP_prereq");
                        }
                        OPatchEnv.setOOPStatus(true);
                        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                    } else if (OPatchEnv.getOOPStatus() && OPatchEnv.isRestarted()) {
                        String errorMsg = "OOP is already in use.";
                        resObj.addDetail(errorMsg);
                        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                        buff = new StringBuffer(errorMsg);
                        OLogger.verbose(OPatchSession.PREREQ, buff);
                    } else {
                        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                    }
                } else {
                    // Any other mix fails, for example non-OPatch executables while busy-file
                    // patching is off.
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                }
            }
            resObj.addDetail(tmpNoE.toString() + tmpOE.toString());
            OLogger.printlnOnLog(tmpNoE.toString() + tmpOE.toString());
        } else {
            buff = new StringBuffer("\nThere are no active executables.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
        }
        // Anything short of FAILED, including an untouched result when nothing is active, ends as
        // PASSED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger.debug(new StringBuffer("Prereq checkActiveFilesAndExecutables Passed"));
        } else {
            OUSession.addPrereqResultForPatchesToReport(pObj.getPatchID(),
                    OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, resObj,
                    OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            if (OPatchEnv.isContinueOnPrereqFailure()) {
                OUSession.addPrereqResultForPatchesToReport(pObj.getPatchID(),
                        OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }
}
