/*
 * Runs two-phase NApply and NRollback through the CAS layer, on top of the read session's
 * configuration. Each public phase method first checks that CAS is supported, adds an entry to the
 * history file, runs the one-time setup, opens CAS, and then calls prepare (phase one) or commit
 * (phase two) on a new TwoPhasePatching. CAS is always cleaned up in a finally block. The
 * phase-one methods fill the shared applyPatches and rollbackPatches arrays that prepare receives,
 * while phase two calls commit with no patch lists. Every failure reaches the caller as a
 * RuntimeException that carries the original message and stack trace.
 */
package oracle.opatch.opatchsdkv2impl;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchOverCAS;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OUIReplacer;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ProcessFileVersions;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchNApplyOptions;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.opatchsdkv2.IPatch;
import oracle.opatch.opatchsdkv2.IReadWriteSession;
import oracle.opatch.opatchsdkv2.ce.OperationConfiguration;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.twophase.TwoPhasePatching;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * OPatchSDKv2 session that applies and rolls back patches in two phases,
 * phase one and phase two.
 *
 */
public class ReadWriteSession extends ReadSession implements IReadWriteSession {
    /**
     * String form of the configured Oracle home, used to load patch objects, open CAS and find the
     * history file.
     */
    private String oracleHomePath = null;
    /**
     * Set by initialize to the opcas-specific subdirectory of the configured path, or to null when
     * no path or an empty one was configured.
     */
    private Path customLogPath = null;
    /**
     * Filled only by analyze and cleared by nRollbackPhaseOne before prepare.
     */
    private PatchObject[] applyPatches = null;
    /**
     * Filled by analyze during apply, or loaded by patch id during rollback. In both cases it is
     * the first array given to prepare.
     */
    private PatchObject[] rollbackPatches = null;
    /**
     * Becomes true only after initialize finishes, so later calls skip the setup.
     */
    private boolean init = false;

    /**
     * opCfg is set by the superclass constructor, so it must be read after super(cfg). If the
     * configuration has no Oracle home path, toString throws here.
     */
    public ReadWriteSession(OperationConfiguration cfg) {
        super(cfg);

        oracleHomePath = opCfg.getOracleHomePath().toString();
        customLogPath = opCfg.getCustomLogPath();
    }

    /**
     * Changes customLogPath and a system property once per instance. Without the init guard, a
     * second call would resolve "opatch-cas" again, for example turning /logs/opatch-cas into
     * /logs/opatch-cas/opatch-cas.
     */
    private void initialize() {
        if (init) {
            return;
        }

        // Example: /var/log becomes /var/log/opatch-cas, while a configured path whose string is
        // "" becomes null.
        if (customLogPath != null && !customLogPath.toString().equals("")) {
            customLogPath = customLogPath.resolve("opatch-cas");
        } else {
            customLogPath = null;
        }

        // Set OPatch.PATH from the environment PATH.
        System.setProperty("OPatch.PATH", OUIReplacer.getEnv("PATH"));

        // The flag is set last, so if an earlier step throws, the next call runs the setup again.
        init = true;
    }

    @Override
    public void nRollbackPhaseOne(List<IPatch> poh) throws OPatchException {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: nRollbackPhaseOne");

        // The CAS check comes before any history entry or input check, so an unsupported
        // environment leaves no trace in the history file.
        if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
            StringBuffer tBuff = new StringBuffer(
                "OPatch cannot run 2-phase patching");
            tBuff.append(" in the environment that is not CAS-enabled. ");
            OLogger.println(tBuff.toString());
            RuntimeException re = new RuntimeException(tBuff.toString());
            throw re;
        }
        // The history entry is written before the input list is validated, so a call with a null
        // or empty list is still recorded.
        String workSheetLoc = getWorkSheetPath();
        updateHistoryFile(
                "OPatchSDKV2::nRollbackPhaseOne -phBaseFile" + workSheetLoc);

        // An empty list is rejected as well as null, with the same message.
        if (poh == null || poh.isEmpty()) {
            throw new RuntimeException(
                    "OPatchSDKV2:: Input IPatch list cannot be null. ");
        }


        try {
            OLogger.printlnOnLogAndVerbose("OPatchSDKV2::nRollbackPhaseOne:: "
                + "Get worksheetloc for incoming patches from " + workSheetLoc);

            initialize();

            TwoPhasePatching tp = new TwoPhasePatching();
            // Replaces any earlier contents with one object per requested patch, loaded from the
            // Oracle home by patch id under the NRollback session name.
            rollbackPatches = new PatchObject[poh.size()];
            for (int i = 0; i < poh.size(); i++) {
                rollbackPatches[i] = OPatchUtilHelper
                        .loadAndInitPatchObject(
                                OPatchEnv.getNRollbackSessionName(),
                                oracleHomePath,
                                poh.get(i).getPatchId());
            }
            // Reorders the loaded patches by their overlay relationships before they are handed to
            // prepare.
            rollbackPatches = OPatchSessionHelper.sortOnOverlay(rollbackPatches,
                    false);

            // CAS must be open before prepare runs. The finally block closes it even when prepare
            // throws.
            OPatchOverCAS.INSTANCE.initializeCAS(oracleHomePath);
            // Both arrays are always handed to prepare; applyPatches is cleared first, so a
            // rollback after an apply in the same session does not carry those apply patches along.
            applyPatches = null;
            tp.prepare(rollbackPatches, applyPatches);
            OLogger.justlog(OLogger.INFO, "Finished OPatch/CAS NRollback phase1.");
        } catch (Throwable t) {
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        } finally {
            // This also runs when the failure happens before initializeCAS, for example while
            // loading a patch object.
            OPatchOverCAS.INSTANCE.cleanupCAS();
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: nRollbackPhaseOne");
    }

    @Override
    public void nRollbackPhaseTwo() throws OPatchException {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: nRollbackPhaseTwo");

        if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
            StringBuffer tBuff = new StringBuffer(
                "OPatch cannot run 2-phase patching");
            tBuff.append(" in the environment that is not CAS-enabled. ");
            OLogger.println(tBuff.toString());
            RuntimeException re = new RuntimeException(tBuff.toString());
            throw re;
        }

        // Phase two takes no patch list, so the history entry is only the method tag plus the log
        // location.
        updateHistoryFile("OPatchSDKV2::nRollbackPhaseTwo");

        try {
            initialize();

            OLogger.printlnOnLogAndVerbose("OPatchSDKV2::nRollbackPhaseTwo");
            TwoPhasePatching tp = new TwoPhasePatching();

            OPatchOverCAS.INSTANCE.initializeCAS(oracleHomePath);
            // Commit runs on a fresh TwoPhasePatching and is given no patch arrays.
            tp.commit();
        } catch (Throwable t) {
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        } finally {
            OPatchOverCAS.INSTANCE.cleanupCAS();
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: nRollbackPhaseTwo");
    }

    @Override
    public void nApplyPhaseOne(List<IPatch> piList)
            throws OPatchException {
        OLogger.justlog(OLogger.INFO,
                "ENTERING METHOD: nApplyPhaseOne(List<IPatch> piList)");

        if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
            StringBuffer tBuff = new StringBuffer(
                "OPatch cannot run 2-phase patching");
            tBuff.append(" in the environment that is not CAS-enabled. ");
            OLogger.println(tBuff.toString());
            RuntimeException re = new RuntimeException(tBuff.toString());
            throw re;
        }

        String workSheetLoc = getWorkSheetPath();
        updateHistoryFile(
                "OPatchSDKV2::nApplyPhaseOne -phBaseFile" + workSheetLoc);

        if (piList == null || piList.isEmpty()) {
            throw new RuntimeException(
                    "OPatchSDKV2:: Input IPatch list cannot be null. ");
        }

        try {
            OLogger.printlnOnLogAndVerbose("OPatchSDKV2::nApplyPhaseOne:: "
                + "Get worksheetloc for incoming patches from " + workSheetLoc);
            // Writes the worksheet before the analysis. An IOException from the write reaches the
            // outer catch and is wrapped there.
            writeToWorkSheet(piList, workSheetLoc);

            initialize();

            // Replaces both shared arrays with the split chosen by the NApply report. Those
            // arrays, not piList, are what prepare receives.
            analyze(piList);

            // Report output is turned off in OPatchEnv before the prepare step.
            OPatchEnv.setReport(false);
            // Prepare
            TwoPhasePatching tp = new TwoPhasePatching();
            // Logs the failure and prints its stack, then rethrows it unchanged so the outer
            // handler wraps it.
            try {
                OLogger.printlnOnLogAndVerbose("OPatchSDKV2::nApplyPhaseOne, "
                        + "start to run TwoPhasePatching.prepare.");
                OPatchOverCAS.INSTANCE.initializeCAS(oracleHomePath);
                tp.prepare(rollbackPatches, applyPatches);
            } catch (Throwable e) {
                OLogger.printlnOnLog(
                        "OPatchSDKV2::nApplyPhaseOne fails");
                e.printStackTrace();
                throw e;
            }

        } catch (Throwable t) {
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        } finally {
            OPatchOverCAS.INSTANCE.cleanupCAS();
        }
        OLogger.justlog(OLogger.INFO,
                "EXITING METHOD: nApplyPhaseOne(List<IPatch> piList)");
    }

    @Override
    public void nApplyPhaseTwo() throws OPatchException {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: nApplyPhaseTwo");
        if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {
            StringBuffer tBuff = new StringBuffer(
                "OPatch cannot run 2-phase patching");
            tBuff.append(" in the environment that is not CAS-enabled. ");
            OLogger.println(tBuff.toString());
            RuntimeException re = new RuntimeException(tBuff.toString());
            throw re;
        }

        updateHistoryFile("OPatchSDKV2::nApplyPhaseTwo");

        try {
            initialize();

            OLogger.printlnOnLogAndVerbose("OPatchSDKV2::nApplyPhaseOne:: "
                    + "invoke prepareTwoPhasePatching(TwoPhaseOperations.NAPPLY)");
            TwoPhasePatching tp = new TwoPhasePatching();
            OPatchOverCAS.INSTANCE.initializeCAS(oracleHomePath);
            tp.commit();
        } catch (Throwable t) {
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        } finally {

            // Runs after both a successful commit and a failed one, and before CAS cleanup. It
            // clears the cached file data and the two OPatchEnv flags only when the FA two-phase
            // feature is supported.
            if (OPS.INSTANCE.getSupportServices()
                    .isSupport(Feature.FA_TWO_PHASE)) {
                OLogger.printlnOnLog("OPatchSDKV2::clean and update cached files "
                        + "after nApplyPhaseTwo completes.");
                ProcessFileVersions proc = new ProcessFileVersions();
                proc.cleanCachedFiles(oracleHomePath);
                OPatchEnv.unsetHashMatch();
                OPatchEnv.unsetFATwoPhase();
            }

            OPatchOverCAS.INSTANCE.cleanupCAS();
        }

        OLogger.justlog(OLogger.INFO, "EXITING METHOD: nApplyPhaseTwo");
    }

    /**
     * Splits the requested patches into apply and rollback groups using the NApply analysis
     * report. Every element of pi must be a Patch, or the cast throws. A FailedPrereqException or
     * OPatchException is printed and rethrown as a RuntimeException.
     */
    private void analyze(List<IPatch> pi) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: analyze(List<IPatch> pi");

        OPatchContext context;
        try {
            // Builds the context from the Oracle home and the inventory pointer of the operation
            // configuration.
            context = OPatchContext.getInstance(opCfg.getOracleHomePath().toString(),
                    opCfg.getInvPtr().toString());
            // prepare the patches
            OPatchPatch[] patches = new OPatchPatch[pi.size()];
            OPatchTarget target = new OPatchTarget(context);

            // get analysis report
            OPatchNApplyOptions options = new OPatchNApplyOptions();
            try {
                try {
                    for (int i = 0; i < pi.size(); i++) {
                        // Unwraps each IPatch into the raw OPatchPatch that the target API
                        // expects.
                        patches[i] = ((Patch) pi.get(i)).getRaw();
                    }
                    IAnalysisReport report = target.NApplyReport(patches, options);
                    // divide patches into apply and rollback groups
                    List<OPatchPatch> nAPatches = report.getNApplyPatches();
                    List<OPatchPatch> nRPatches = report.getNRollbackPatches();

                    // Each array has exactly the size of its report list, so an empty list gives a
                    // zero-length array rather than null. Example: three requested patches, where
                    // the report marks two to apply and one to roll back, give lengths 2 and 1,
                    // and the log line reports 2 and 1.
                    applyPatches = new PatchObject[nAPatches.size()];
                    rollbackPatches = new PatchObject[nRPatches.size()];

                    for (int i = 0; i < nAPatches.size(); i++) {
                        // Apply patches are loaded from their patch location, whereas rollback
                        // patches are loaded from the Oracle home by id. Both use the NApply
                        // session name.
                        applyPatches[i] = OPatchUtilHelper
                                .loadAndInitPatchObject(
                                        OPatchEnv.getNApplySessionName(),
                                        nAPatches.get(i).getPatchLocation());
                    }
                    for (int i = 0; i < nRPatches.size(); i++) {
                        rollbackPatches[i] = OPatchUtilHelper
                                .loadAndInitPatchObject(
                                        OPatchEnv.getNApplySessionName(),
                                        oracleHomePath,
                                        nRPatches.get(i).getPatchId());
                    }

                    OLogger.printlnOnLog("analyze: there are " + applyPatches.length
                            + " apply patches and " + rollbackPatches.length + " rollback patches");
                } catch (FailedPrereqException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage(), e);
                }
            } catch (Throwable e) {
                // Rethrows everything, including the wrapped prerequisite failure, so the caller's
                // handler can wrap it.
                throw e;
            }
        } catch (OPatchException e) {
            // Covers an OPatchException thrown anywhere in the outer try, such as from building
            // the context. It is printed and wrapped with the cause kept.
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        }

        OLogger.justlog(OLogger.INFO, "EXITING METHOD: analyze(List<IPatch> pi");
    }

    /**
     * Appends one entry to the history file in the Oracle home. Example: arg "X" with log file L
     * gives "X\nLog File    : L\n\n". If the log location lookup throws IllegalAccessException,
     * the entry ends at "Log File    : ".
     */
    private void updateHistoryFile(String arg) {
        // update command history
        StringBuffer buff = new StringBuffer("Log File    : ");
        try {
            String logfile = OPatchACL
                .getLogFileNameAndLocation(this, oracleHomePath);
            buff.append(logfile);
            buff.append("\n\n");
        } catch (IllegalAccessException e) {
        }

        OPatchSessionHelper.updateHistoryFile(oracleHomePath,
            new String[] { arg + "\n" + buff.toString() });
    }

    // write patch location to the worksheet
    private void writeToWorkSheet(List<IPatch> patchList, String workSheetLoc)
            throws IOException {
        // Files.newBufferedWriter with no options creates the worksheet or truncates it, so each
        // call overwrites the previous list, one patch location per line.
        Path wsObj = WrapperFactory.getNioServiceWrapper().getPath(workSheetLoc);
        BufferedWriter fw = Files.newBufferedWriter(wsObj);
        PrintWriter pw = new PrintWriter(fw);
        for (IPatch pi : patchList) {
            pw.println(pi.getLocation().toString());
        }
        // Flushing the PrintWriter first pushes buffered text into the BufferedWriter, whose close
        // then writes it to the file.
        pw.flush();
        fw.close();
        pw.close();

    }
}
