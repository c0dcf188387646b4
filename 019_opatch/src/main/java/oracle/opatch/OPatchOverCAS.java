/*
 * Runs two-phase patching of the Oracle home through CAS. prepareTwoPhasePatching is phase one: it
 * builds the rollback and apply lists, checks prereqs and scripts, starts CAS, verifies the last
 * checkpoint, calls TwoPhasePatching.prepare and serializes the status. commitTwoPhasePatching is
 * phase two: it needs a phaseone_status file under the prereq result location, verifies the
 * checkpoint again and commits, restoring the home through the CAS client if the commit fails. The
 * init flag and the OPatchEnv CAS init counter decide whether CAS is started, and the NApplyData
 * kept in OPatchEnv passes phase-one results on.
 */
package oracle.opatch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.opatch.cas.CASFileServices;
import oracle.opatch.cas.CASStabilityServices;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.opatchutil.NApply;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.twophase.ExitTwoPhaseException;
import oracle.opatch.twophase.TwoPhaseOperations;
import oracle.opatch.twophase.TwoPhasePatching;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Single-constant enum, so the init flag and the oh path are shared by every caller in the JVM.
 */
public enum OPatchOverCAS
{
    /**
     * The oh field is read from OPatchEnv once, when the enum is first initialized, and is used as
     * the home for every operation afterwards.
     */
    INSTANCE;

    // initialization status
    private boolean init = false;

    // oracle home to be patched
    private String oh = OPatchEnv.getOracleHome();

    /**
     * Initialise CAS
     * 
     */
    public void initializeCAS(String oracleHomePath)
    {
        // A new CASFileServices is created on each call. This method does not set init or the
        // counter; callers do that after it returns.
        OLogger.debug("ENTERING METHOD: OPatchOverCAS::initializeCAS(String oracleHomePath)");
        CASFileServices cas = new CASFileServices();
        cas.initialize(oracleHomePath);
        OLogger.debug("EXITING METHOD: OPatchOverCAS::initializeCAS(String oracleHomePath)");
    }

    /**
     * Call CAS cleanup
     * 
     */
    public void cleanupCAS()
    {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: OPatchOverCAS::cleanupCAS()");
        CASFileServices cas = new CASFileServices();
        // Warnings are requested from the CAS client before cleanup runs on a new CASFileServices.
        CASClientFactory.getCASClient().getWarnings();
        cas.cleanup();
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: OPatchOverCAS::cleanupCAS()");
    }

    /*
     * Run the first phase of two-phase patching for the given operation
     */
    public void prepareTwoPhasePatching(TwoPhaseOperations op)
            throws ExitTwoPhaseException, NotSupportedOPatchCASOperationException, Exception
    {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: OPatchOverCAS::prepareTwoPhasePatching with operation " + op);
        // The CAS feature check comes before any environment flag or CAS state is changed, so an
        // unsupported setup leaves everything as it was.
        if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
            NotSupportedOPatchCASOperationException re = new NotSupportedOPatchCASOperationException(OLogger.getString("OUI-68200"));
            throw re;
        }
        TwoPhasePatching tp = new TwoPhasePatching();
        CASStabilityServices css = new CASStabilityServices();
        PatchObject[] rollbackPatches = null;
        PatchObject[] applyPatches = null;
        boolean isInitialized = false;

        try {
            if (op == TwoPhaseOperations.NAPPLY) {
                OLogger.justlog(OLogger.INFO, "Started to run NApply Report.");
                // do NApply report to get arbPatches, apPatches
                NApplyData data = new NApplyData();
                // The current report and silent flags are saved so the NApply report can run
                // quietly and the user's settings can be put back later.
                boolean isReport = OPatchEnv.isReport();
                boolean isSilent = OPatchEnv.isSilent();
                OPatchEnv.setReport(true);
                OPatchEnv.setSilent(true);

                // Console output is turned back on in the finally block only if it was on when
                // this method started. The level is FINE under verbose, otherwise INFO.
                boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
                if (!isConsoleOutputDisabled) {
                    OLogger.disableConsoleOutput(true);
                }
                try {
                    // isInitialized is still false here, so the message prints whenever the CAS
                    // flow targets a DB home. Processing still continues into the report.
                    if (!isInitialized && OPatchEnv.isCASFlow() && OPatchEnv.isDBHome(oh)) {
                        OLogger.println("CAS is not supported for DB Home");
                    }
                    // A FailedPrereqException or any other failure from the report run stops
                    // the flow here.
                    data = NApply.legacy_process(oh);
                } catch (FailedPrereqException fpe) {
                    throw fpe;
                } catch (Exception e) {
                    throw e;
                } finally {
                    if (!isConsoleOutputDisabled) {
                        if (OPatchEnv.isVerbose()) {
                            OLogger.enableConsoleOutput(OLogger.FINE, true);
                        } else {
                            OLogger.enableConsoleOutput(OLogger.INFO, true);
                        }
                    }
                }
                OLogger.justlog(OLogger.INFO,
                        "Finished NApply Report, get a list of auto-rollback patches and to-apply patches.");

                // check prereq status
                if (!checkIfPrereqsPassed()) {
                    // The prereq results come from the report run just above, so this check must
                    // follow legacy_process.
                    throw new ExitTwoPhaseException(
                            "Some prereqs failed, do not proceed to two-phase patching. ");
                }

                // With null report data the NAPPLY branch does nothing more: CAS is not started
                // and no status is saved.
                if (data != null) {
                    applyPatches = data.getApPatchObjects();

                    rollbackPatches = data.getArbPatchObjects();
                    OLogger.justlog(OLogger.INFO, "There are " + rollbackPatches.length + " patches to be auto-rollback.");
                    OLogger.justlog(OLogger.INFO, "There are " + applyPatches.length + " patches to be applied.");

                    OPatchEnv.setReport(isReport);
                    OPatchEnv.setSilent(isSilent);

                    // forget the delete actions recorded during the report run
                    if (!OPatchEnv.isOPatchSDKMode()) {
                        DeleteAction.getDoneDeleteActVer().clear();
                    }

                    // For example, zero auto-rollback patches and zero patches to apply means
                    // there is nothing to prepare, so phase one stops here.
                    if (rollbackPatches.length == 0 && applyPatches.length == 0) {
                        throw new ExitTwoPhaseException(
                                "There are no patches for OPatch to continue, do not proceed to two-phase patching. ");
                    }

                    // prereqs passed, validate scripts and make actions
                    OPatchOverCASUtil.validateScripts(oh, rollbackPatches, applyPatches);
                    OPatchOverCASUtil.hasMakeActions(oh, rollbackPatches, applyPatches);

                    OLogger.println(OLogger.getString("OUI-67910"));
                    OLogger.println("OPatch continues with these patches: " + data.getFinalList());
                    // ask the user to confirm
                    if (!OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer())) {
                        // Code to cancel quietly
                        StringBuffer buff = new StringBuffer("NApply stops on user's request.");
                        // Cancelling raises ExitOPatchException, not ExitTwoPhaseException, so
                        // callers can tell a user cancel apart from a stop in the two-phase flow.
                        throw new ExitOPatchException(buff.toString());
                    }

                    // The confirmation has been given at this point, so the report data is saved
                    // for phase two before CAS is touched.
                    OLogger.printlnOnConsole(OLogger.getString("OUI-67911"));
                    // save required data for use in phase 2
                    saveRequiredDataForUseInApply(data);

                    // initialize CAS
                    if (!init || OPatchEnv.getCASInitCounter()==0) {
                        // CAS starts if this instance has not started it, or if the shared counter
                        // is zero. A counter reset to 0 elsewhere forces a new start even when
                        // init is true.
                        initializeCAS(oh);
                        init = true;
                        OPatchEnv.incrementCASInitCounter();
                        OPatchEnv.setNeedCASCleanup(true);
                    }

                    // get and verify oracle home archive status (patching)
                    // If verification fails, quit patching now
                    verifyLastCheckpoint(css);

                    // The checkpoint check above must pass first, since it throws and stops the
                    // flow before prepare runs.
                    tp.prepare(rollbackPatches, applyPatches);

                    // save status of phase 1

                    PatchObject[] raw =
                            OPatchUtilHelper.getPatchesToApply(oh, null,
                                    OPatchEnv.getNApplySessionName());
                    // The status written is a fresh list from getPatchesToApply for the NApply
                    // session, not the applyPatches array taken from the report.
                    OPatchOverCASUtil.serializeStatus(oh, raw);
                    OLogger.justlog(OLogger.INFO, "Finished OPatch/CAS NApply phase1, saved status.");

                }
            } else if (op == TwoPhaseOperations.NROLLBACK) {
                String[] patchesToRollback = null;
                OLogger.justlog(OLogger.INFO, "Started to get a list of patches to be n-rolled back.");
                // The base list comes from the command-line rollback request.
                patchesToRollback = OPatchUtilHelper.getPatchesToRollback();
                // Add dependent patches to the rollback patch list for CAS flow
                if(OPatchEnv.isOptimize()) {
                    // A mutable copy is needed because Arrays.asList returns a list of fixed size.
                    List<String> mainPatches = new ArrayList<String>(Arrays.asList(patchesToRollback));
                    OneOffEntry[] dependents = OPatchSessionHelper.getCompleteDependentRollbackList(oh,patchesToRollback);
                    // Dependents are merged only when the complete list is longer than the
                    // request. For example, a request [A] with dependents [A, B] has 2 > 1, so B
                    // is added and the list becomes [A, B]. Ids that are null or already present
                    // are skipped.
                    if (dependents.length > patchesToRollback.length) { //there are dependent patches
                        for(int i=0; i< dependents.length;i++) {
                            String depPatchId = dependents[i].getPatchID();
                            if (depPatchId != null && !mainPatches.contains(depPatchId)) {
                                mainPatches.add(depPatchId);
                            }
                        }
                        patchesToRollback = mainPatches.toArray(new String[0]);
                    }
                }

                rollbackPatches =
                        OPatchUtilHelper.getPatchesToRollback(oh, patchesToRollback,
                                OPatchEnv.getNRollbackSessionName());
                // sort on overlay order
                rollbackPatches = OPatchSessionHelper.sortOnOverlay(rollbackPatches, false);

                // applyPatches stays null in the rollback path, so validateScripts and prepare
                // receive null for the apply list.
                OPatchOverCASUtil.validateScripts(oh, rollbackPatches, applyPatches);

                // initialize CAS
                if (!init || OPatchEnv.getCASInitCounter()==0) {
                    initializeCAS(oh);
                    init = true;
                    OPatchEnv.incrementCASInitCounter();
                    OPatchEnv.setNeedCASCleanup(true);
                }

                // get and verify oracle home archive status (patching)
                // If verification fails, quit patching now
                verifyLastCheckpoint(css);

                tp.prepare(rollbackPatches, applyPatches);

                // save status of phase 1
                OPatchOverCASUtil.serializeStatus(oh, rollbackPatches);
                OLogger.justlog(OLogger.INFO, "Finished OPatch/CAS NRollback phase1, saved status.");

            } else {
                // Any operation other than NAPPLY and NROLLBACK is reported on the console and
                // rejected.
                StringBuffer tBuff = new StringBuffer(
                        "OPatch/CAS only support NApply and NRollback. ");
                tBuff.append("Please specify a valid twophase operation. ");
                OLogger.println(tBuff.toString());
                NotSupportedOPatchCASOperationException re =
                        new NotSupportedOPatchCASOperationException(tBuff.toString());
                throw re;
            }
        } catch (Exception e) {

            // Exceptions are rethrown unchanged, so callers see the original type and message.
            throw e;

        } finally {
            if (op == TwoPhaseOperations.NAPPLY && !isInitialized) {
            }
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: OPatchOverCAS::prepareTwoPhasePatching with operation " + op);
    }

    /*
     * Commit the successfully loaded objects The 2nd phase of 2-phase patching
     * flow
     */
    public void commitTwoPhasePatching() throws ExitTwoPhaseException, NotSupportedOPatchCASOperationException, Exception
    {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: OPatchOverCAS::commitTwoPhasePatching()");
        if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
            NotSupportedOPatchCASOperationException re = new NotSupportedOPatchCASOperationException(OLogger.getString("OUI-68200"));
            throw re;
        }
        // Get file name
        Path f;

        // The console state is read before the SDK branch, which turns output off only if it was
        // on.
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();

        // The status file name depends on the mode: phaseone_status_SDK in SDK mode,
        // phaseone_status_CLI otherwise, both under the prereq result location of oh.
        if (OPatchEnv.isOPatchSDKMode()) {
            f = WrapperFactory.getNioServiceWrapper().getPath(
                    OPatchEnv.getPrereqResultFileLoc(oh) + File.separator
                            + "phaseone_status_SDK");
            if (!isConsoleOutputDisabled) {
                OLogger.disableConsoleOutput(true);
            }

        } else {
            f = WrapperFactory.getNioServiceWrapper().getPath(
                    OPatchEnv.getPrereqResultFileLoc(oh) + File.separator
                            + "phaseone_status_CLI");
        }

        // Check for file
        if (!Files.exists(f)) {
            // Without a status file the method logs warning OUI-68204 and returns normally,
            // without starting CAS or committing.
            OLogger.warn("OUI-68204");
            return;
        }

        try {
            TwoPhasePatching tp = new TwoPhasePatching();
            CASStabilityServices css = new CASStabilityServices();
            // Initialize CAS
            if (!init || OPatchEnv.getCASInitCounter()==0) {
                initializeCAS(oh);
                init = true;
                OPatchEnv.incrementCASInitCounter();
                OPatchEnv.setNeedCASCleanup(true);
            }

            // The checkpoint is verified before the commit, so an unstable home stops the flow
            // before tp.commit runs.
            verifyLastCheckpoint(css);
            tp.commit();
            // Clean up
            IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
            // The IPM read-write services are destroyed only after a successful commit.
            rwServices.destroy();

        } catch (Exception e) {
            OLogger.justlog(OLogger.INFO, "OPatchOverCAS::commitTwoPhasePatching() error, restore OH: "
                    + e.getMessage());
            // ExitTwoPhaseException passes straight up without a restore. Any other failure first
            // tries to restore oh through the CAS client.
            if (e instanceof ExitTwoPhaseException) {
                throw (ExitTwoPhaseException) e;
            }
            // restore the oh if failed to commit
            try {
                CASClientFactory.getCASClient().restore(oh);
            } catch (Throwable t) {
                OLogger.justlog(OLogger.INFO, "OPatchOverCAS::commitTwoPhasePatching() error: Failed to restore:" +e.getMessage());
                // If the restore itself fails, a RuntimeException carrying the restore failure's
                // message and stack trace is thrown instead. The commit error then survives only
                // in the log line above.
                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
            // After a successful restore the original commit exception is rethrown.
            throw e;
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: OPatchOverCAS::commitTwoPhasePatching()");
    }

    /**
     * Goes through the apply-prereq results from OUSession and skips the three no-operation patch
     * checks. It returns false at the first result whose status code is 1, and true if no result
     * has that code, including when the map is empty. It is synchronized on the enum instance.
     */
    private synchronized boolean checkIfPrereqsPassed()
    {
        HashMap prereqResults = OUSession.getApplyPrereqResults();
        OLogger.printlnOnLogAndVerbose("checkIfPrereqsPassed:: check if all prereqs passed.");
        Iterator iterator = prereqResults.keySet().iterator();
        while (iterator.hasNext()) {
            OPatchPatchPrereq key = (OPatchPatchPrereq) iterator.next();
            if (key.equals(OPatchPatchPrereq.CHECK_IF_ALL_NO_OPERATION_PATCHES)
                    || key.equals(OPatchPatchPrereq.CHECK_IF_SOME_NO_OPERATION_PATCHES)
                    || key.equals(OPatchPatchPrereq.CHECK_NO_OPERATION_PATCHES)) {
                continue;
            }
            // Each value is expected to be an OPatchTarget.StatusCheck. Another type would fail
            // the cast with ClassCastException.
            OPatchTarget.StatusCheck statusCheck =
                    (OPatchTarget.StatusCheck) prereqResults.get(key);
            // status code 1 means the prereq failed
            if (statusCheck.getStatusCode() == 1) {
                StringBuffer tBuff = new StringBuffer(
                        "This prereq: " + "");
                tBuff.append(key.toString());
                tBuff.append(" failed. OPatch won't run CAS napply phase1. ");
                OLogger.printlnOnLogAndVerbose(tBuff.toString());
                return false;
            }
        }
        return true;
    }

    private void saveRequiredDataForUseInApply(NApplyData data)
    {
        // Only the fields set below are copied into a new NApplyData stored in OPatchEnv for phase
        // two. Other fields of the report data are not carried over.
        NApplyData newData = new NApplyData();

        newData.setMpo(data.getMpo());
        newData.setApPatchObjects(data.getApPatchObjects());
        newData.setCanGoPatches(data.getCanGoPatches());
        newData.setArbPatchObjects(data.getArbPatchObjects());
        newData.setIsComposite(data.isComposite());
        newData.setCompositeIdenticalPatches(data.getCompositeIdenticalPatches());

        newData.setActivePatch(data.getActivePatch());
        newData.setApOneOffs(data.getApOneOffs());

        OPatchEnv.setNapplyData(newData);
    }

    /**
     * Throws ExitOPatchException when the CAS client reports that the last checkpoint of oh is not
     * completed. Its log lines name prepareTwoPhasePatching even when commitTwoPhasePatching calls
     * it.
     */
    private void verifyLastCheckpoint(CASStabilityServices css) {
        try {
            OLogger.justlog(OLogger.INFO, "OPatchOverCAS::prepareTwoPhasePatching(): Verifying Oracle Home Stability");
            if (!CASClientFactory.getCASClient().isLastCheckpointCompleted(oh))
            {
                OLogger.justlog(OLogger.INFO, "OPatchOverCAS::prepareTwoPhasePatching() error: Verification of Oracle Home Stability failed.");
                throw new ExitOPatchException(
                        "Verification of Oracle Home Stability failed. ");
            }
        } catch (Throwable th) {
            OLogger.justlog(OLogger.INFO, "OPatchOverCAS::prepareTwoPhasePatching() error: Failed to load last checkpoint:" + th.getMessage());
            throw new ExitOPatchException("Failed to verify Oracle Home Stability. ");
        }
    }
}
