package oracle.opatch.opatchsdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchutil.NApply;
import oracle.opatch.opatchutil.NRollback;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * The Oracle Home that SDK operations act on, reached through its context.
 */
public class OPatchTarget
{
    /**
     * Set once a target has been made; cleared when the context is destroyed.
     */
    public static boolean isTargetInitialized = false;

    private OPatchContext context;

    public OPatchTarget(OPatchContext context) throws OPatchException
    {
        if (context == null) {
            throw new OPatchException("Please provide a valid OPatchContext object. The object given is <null>.");
        }
        this.context = context;
        // The flag is static, so any constructor sets it for every target, not just this one.
        isTargetInitialized = true;
    }

    public OPatchContext getContext()
    {
        return context;
    }

    /**
     * Returns the absolute path of the worksheet file of the home, the file listing the patches
     * that the prerequisite checks work on. It lies in the patch storage of the home, which is
     * created if needed.
     */
    public static String getWorkSheet(String oracleHomePath) throws OPatchException
    {
        try {
            Path dir = WrapperFactory.getNioServiceWrapper().getPath(
                    OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath));
            // Only the directory is created; the worksheet file itself is not.
            Files.createDirectories(dir);
            return dir.toAbsolutePath().toString() + File.separator + "sdk_worksheet.txt";
        } catch (Exception e) {
            // The new exception carries only the message and the original stack trace. The cause
            // is not chained, so its exception type is lost.
            OPatchException oe = new OPatchException(e.getMessage());
            oe.setStackTrace(e.getStackTrace());
            throw oe;
        }
    }

    /**
     * Runs napply in report mode on the home for the patches and returns what it found: the
     * patches to apply, those to roll back, and the prerequisite results.
     */
    public IAnalysisReport NApplyReport(OPatchPatch[] patches, OPatchNApplyOptions options)
        throws OPatchException, FailedPrereqException
    {
        // This runs exactly as NApplyReportForAllPrereqs does. Whether every check runs depends
        // only on options.continueOnPrereqFailure.
        OPatchAnalysisReport report = new OPatchAnalysisReport(patches, this, options);
        napply(patches, options, report, false);
        return report;
    }

    public String getOracleHome()
    {
        return context.getOracleHome();
    }

    /**
     * The log file of the last OPatch session run on this target, or "" when there is none.
     */
    public String getLastSessionLogFile()
    {
        try {
            // When logger access is refused, this returns "" instead of throwing.
            return (String) OPatchACL.invokeOLogger(this, "getLogFileLocation", null);
        } catch (IllegalAccessException e) {
            return "";
        }
    }

    /**
     * Applies the patches to the home in one napply session.
     */
    public void NApply(OPatchPatch[] patches, OPatchNApplyOptions options) throws OPatchException
    {
        try {
            napply(patches, options, null, false);
        } catch (FailedPrereqException e) {
            // With no report, a failed prerequisite surfaces as a plain OPatchException that keeps
            // only its message.
            throw new OPatchException(e.getMessage());
        }
    }

    /**
     * Runs the napply prerequisite checks of the patches without applying them. With
     * continueOnPrereqFailure every check runs; the report tells which patches would be applied,
     * rolled back, skipped, or failed a check.
     */
    public IAnalysisReport NApplyReportForAllPrereqs(OPatchPatch[] patches, OPatchNApplyOptions options)
            throws OPatchException, FailedPrereqException
    {
        OPatchAnalysisReport report = new OPatchAnalysisReport(patches, this, options);
        napply(patches, options, report, false);
        return report;
    }

    /**
     * As NApplyReportForAllPrereqs, run as phase one of two-phase (CAS) patching, which prepares
     * the home for the apply.
     */
    public IAnalysisReport napplyPrepare(OPatchPatch[] patches, OPatchNApplyOptions options)
            throws OPatchException, FailedPrereqException
    {
        OPatchAnalysisReport report = new OPatchAnalysisReport(patches, this, options);
        napply(patches, options, report, true);
        return report;
    }

    /**
     * Rolls back the installed patches from the home in one nrollback session.
     */
    public void NRollback(OPatchPatch[] patches, OPatchNRollbackOptions options) throws OPatchException
    {
        nrollback(patches, options, null, false);
    }

    /**
     * Runs the nrollback prerequisite checks of the patches without rolling them back.
     */
    public IAnalysisReport NRollbackReportForAllPrereqs(OPatchPatch[] patches, OPatchNRollbackOptions options)
            throws OPatchException, FailedPrereqException
    {
        OPatchAnalysisReport report = new OPatchAnalysisReport(patches, this, options);
        nrollback(patches, options, report, false);
        return report;
    }

    /**
     * As NRollbackReportForAllPrereqs, run as phase one of two-phase (CAS) patching.
     */
    public IAnalysisReport nrollbackPrepare(OPatchPatch[] patches, OPatchNRollbackOptions options)
            throws OPatchException, FailedPrereqException
    {
        OPatchAnalysisReport report = new OPatchAnalysisReport(patches, this, options);
        nrollback(patches, options, report, true);
        return report;
    }

    /**
     * Runs napply in SDK mode on the patches; with a report it only runs the checks and fills the
     * report.
     */
    private void napply(OPatchPatch[] patches, OPatchNApplyOptions options, OPatchAnalysisReport report,
                        boolean prepare) throws OPatchException, FailedPrereqException
    {
        context.setPrereqPatchesToTest(patches, true, true);
        // The OPatchEnv settings are static and global, so each call sets every option again and
        // does not rely on an earlier session.
        OPatchEnv.setForceConflict(options.getforceConflict());
        OPatchEnv.setOptimize(options.getOptimize());
        OPatchEnv.setAutoRollbackSubsets(options.getAutorollbackSubsets());
        OPatchEnv.setOhInstanceUp(options.isOhInstanceUp());
        OPatchEnv.setLocal(options.isLocal());
        OPatchEnv.setContinueOnPrereqFailure(options.continueOnPrereqFailure());
        OPatchEnv.setNoPatchgen(options.isNoPatchgen());
        OPatchEnv.setFullDBCasRepo(options.isFullDBCasRepo());
        // This is cleared in the finally block, so a failed apply does not leave later calls in
        // SDK napply mode.
        OPatchEnv.setNApplySDKSession(true);
        startSession(report, prepare, options.continueOnPrereqFailure());
        try {
            NApply.legacy_process(getOracleHome());
        } catch (RuntimeException e) {
            // Only runtime exceptions are converted; OPatchException and FailedPrereqException
            // pass through unchanged.
            throw toOPatchException(e);
        } finally {
            OPatchEnv.setNApplySDKSession(false);
            // The session flags are reset even when the apply fails, so the next call starts
            // outside report and CAS mode.
            endSession(prepare);
        }
    }

    /**
     * Runs nrollback in SDK mode on the patches; with a report it only runs the checks, and the
     * patches that no check failed or skipped go into the report as the patches to roll back.
     */
    private void nrollback(OPatchPatch[] patches, OPatchNRollbackOptions options, OPatchAnalysisReport report,
                           boolean prepare) throws OPatchException
    {
        context.setPrereqPatchesToTest(patches, false, true);
        // The IDs follow the order of the patches array.
        String[] ids = new String[patches.length];
        for (int i = 0; i < patches.length; i++) {
            ids[i] = patches[i].getPatchId();
        }
        OPatchEnv.setOptimize(options.getOptimize());
        OPatchEnv.setAutoRollbackSubsets(options.getAutorollbackSubsets());
        OPatchEnv.setOhInstanceUp(options.isOhInstanceUp());
        OPatchEnv.setLocal(options.isLocal());
        OPatchEnv.setContinueOnPrereqFailure(options.continueOnPrereqFailure());
        OPatchEnv.setNoPatchgen(options.isNoPatchgen());
        OPatchEnv.setFullDBCasRepo(options.isFullDBCasRepo());
        startSession(report, prepare, options.continueOnPrereqFailure());
        try {
            NRollback.legacy_process(getOracleHome(), ids);
            // In report mode, a patch that no check failed or skipped counts as one to roll back.
            // The lookups need the same OPatchPatch objects the checks recorded.
            if (report != null) {
                for (OPatchPatch patch : patches) {
                    if (!report.getFailedPatches().containsKey(patch) && !report.getSkipPatches().containsKey(patch)) {
                        report.addNRollbackPatch(patch.getPatchId(), false);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw toOPatchException(e);
        } finally {
            endSession(prepare);
        }
    }

    /**
     * Sets OPatch up for one silent SDK session; with a report, in report mode filling it, and for
     * prepare, as phase one of two-phase patching.
     */
    private void startSession(OPatchAnalysisReport report, boolean prepare, boolean allPrereqs)
            throws OPatchException
    {
        try {
            // Silent mode keeps OPatch from prompting during an SDK session.
            OPatchACL.setSilent(this, true);
        } catch (IllegalAccessException e) {
            throw new OPatchException(e.getMessage());
        }
        OPatchEnv.setOPatchSDKMode(true);
        OPatchEnv.setReport(report != null);
        if (report != null) {
            OUSession.setIAnalysisReport(report);
            // Without allPrereqs, the first failed check throws. With it, every check runs and
            // records its result in the report.
            OUSession.setNeedThrowThrowableOnFirstFail(!allPrereqs);
        }
        if (prepare) {
            // CAS flow is turned on before phase one; endSession undoes these steps in reverse
            // order.
            OPatchEnv.setCASFlow(true);
            OPatchEnv.setCASPhase1();
            OUSession.setPhaseOneReport(true);
        }
    }

    private void endSession(boolean prepare)
    {
        if (prepare) {
            OUSession.setPhaseOneReport(false);
            OPatchEnv.unsetCASPhase1();
            OPatchEnv.setCASFlow(false);
        }
        // This is reset even for sessions run without a report.
        OUSession.setNeedThrowThrowableOnFirstFail(false);
        OPatchEnv.setReport(false);
        OPatchEnv.setOPatchSDKMode(false);
    }

    private static OPatchException toOPatchException(Exception e)
    {
        OPatchException oe = new OPatchException(e.getMessage());
        oe.setStackTrace(e.getStackTrace());
        return oe;
    }

    /**
     * Result of one prerequisite check: 0 passed, 1 failed, 2 not executed, with the result text.
     */
    public static class StatusCheck
    {
        /**
         * The status code is 0 for passed, 1 for failed and 2 for not executed. The setters do not
         * check the range.
         */
        private int statusCode;
        private String result;

        public StatusCheck(int statusCode, String result)
        {
            this.statusCode = statusCode;
            this.result = result;
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        public void setStatusCode(int statusCode)
        {
            this.statusCode = statusCode;
        }

        public String getResult()
        {
            return result;
        }

        public void setResult(String result)
        {
            this.result = result;
        }

        /** The result text, as the analysis quotes it in the reasons of failed checks. */
        @Override
        public String toString()
        {
            // Returns null when the result text is null.
            return result;
        }
    }
}
