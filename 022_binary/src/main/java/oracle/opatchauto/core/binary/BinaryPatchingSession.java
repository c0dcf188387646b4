package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatchauto.core.binary.action.ActionResult;
import oracle.opatchauto.core.binary.action.LegacyPatchAction;
import oracle.opatchauto.core.binary.action.OnlineAnalyzeAction;
import oracle.opatchauto.core.binary.action.PatchBag;
import oracle.opatchauto.core.binary.action.PatchParamBag;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;

/**
 * The binary patching of one home (opatchauto apply|rollback -binary): registers the patches,
 * analyzes them, and unless only the analysis was asked for, applies or rolls back those the
 * analysis found applicable. With an earlier analysis result (written by the init goal, which a -binary session skips) the analysis is not run again. The
 * results are written to the persist-result file, where the binary action of the database
 * support reads them back.
 */
public class BinaryPatchingSession {

    /**
     * Runs the session on the home and returns its results; they hold a FAILED entry when a patch
     * failed.
     */
    public static SessionResults run(String oracleHome, String invPtrLoc, String targetType, boolean isRollback, List<String> patchLocations,
                                     List<String> patchIDs, PatchingSessionOptions sessionOptions, boolean analyzeOnly,
                                     String analyzedResultFile, String persistResultFile) throws Exception {
        // A size limit of 0 puts no cap on the file, and append true keeps the entries of earlier
        // runs.
        FileHandler log = new FileHandler(OPatchAutoBinaryUtil.getCustomLogDirForCore(oracleHome) + File.separator + "opatchauto_core_%g.log", 0, 5, true);
        log.setFormatter(new SimpleFormatter());
        Logger.getLogger("oracle.opatchauto.core").addHandler(log);
        // Keeps core records off the root logger's console handler, so only OACLogger.console
        // writes to the console.
        Logger.getLogger("oracle.opatchauto.core").setUseParentHandlers(false);

        // A missing inventory pointer location is passed as an empty string, never null.
        OPatchTarget target = new OPatchTarget(OPatchContext.getInstance(oracleHome, invPtrLoc == null ? "" : invPtrLoc));
        // The actions read the target through these options, so it has to be set before either
        // action runs.
        sessionOptions.setTarget(target);
        SessionResults results = new SessionResults();
        List<PatchResult> analyzed;
        // An earlier result is reused only when the file is named, exists, and this run patches.
        // An analyze-only run always analyzes again.
        if (analyzedResultFile != null && !analyzeOnly && new File(analyzedResultFile).exists()) {
            SessionResults earlier = read(analyzedResultFile);
            // Only the SUCCESS entries of the earlier result are carried over. Its failed or
            // skipped entries are not reported again in this session.
            analyzed = earlier.getSuccessfulPatches();
            for (String id : earlier.getAutoRollbackPaches()) {
                results.addAutoRollbackPatch(id);
            }
        } else {
            // Each location stands for its sub-patches (one for a one-off or composite patch), of
            // a system patch those its bundle.xml names for the target type; locations that are
            // no patch keep the skipped result of their registration.
            SessionPatches sessionPatches = new SessionPatches();
            List<String> locations = new ArrayList<String>();
            List<OPatchPatch> patchObjList = new ArrayList<OPatchPatch>();
            for (String location : patchLocations) {
                List<String> subPatches = SessionPatches.getAllSubpatches(location);
                // A location with no sub-patches is taken as a patch itself.
                if (subPatches.isEmpty()) {
                    subPatches = List.of(location);
                }
                // The bundle.xml filter applies only when a target type is given and the location
                // is a system patch.
                if (targetType != null && SessionPatches.getPatchType(location) == SessionPatches.PatchType.SYSTEM_PATCH) {
                    PatchAnalyzer analyzer = new PatchAnalyzer();
                    List<String> forTarget = new ArrayList<String>();
                    for (PatchAnalyzer.SubPatchInfo info : analyzer.getSubPatchesInfoFromModel(analyzer.analyzePatch(location), targetType)) {
                        forTarget.add(info.getPatchLocation());
                    }
                    for (String subPatch : subPatches) {
                        // This is an exact string match, so both lists must spell a location the
                        // same way; the analyzer gives absolute paths.
                        if (!forTarget.contains(subPatch)) {
                            results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(subPatch,
                                "This patch is not applicable to this specified target type - \"" + targetType + "\""));
                        }
                    }
                    // Only the sub-patch directories that exist for the type remain, in bundle.xml
                    // order.
                    subPatches = forTarget;
                }
                for (String subPatch : subPatches) {
                    for (PatchResult registered : sessionPatches.addPatch(subPatch).getAllResults()) {
                        // A location whose registration did not succeed keeps that result and is
                        // neither analyzed nor patched.
                        if (!PatchResult.SUCCESS.equals(registered.getResult())) {
                            results.addPatchResult(registered);
                            continue;
                        }
                        String patchLocn = registered.getPatchLocn();
                        boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLocn);
                        locations.add(patchLocn);
                        patchObjList.addAll(isRollback ? OPatchAutoBinaryUtil.getPatchListFromPatchLocnForRollback(target, patchLocn, isComposite)
                                : OPatchAutoBinaryUtil.getPatchListFromPatchLocnForApply(target, patchLocn, isComposite));
                    }
                }
            }
            // A copy is passed, so patchIDs, which also goes into the PatchBag, is not changed by
            // the registration.
            for (String id : sessionPatches.registerRollbackPatchIDs(new ArrayList<String>(patchIDs))) {
                OPatchPatch installed = target.getContext().getInstalledActivePatch(id);
                // An ID with no installed active patch adds no patch object but stays in patchIDs
                // for the analysis.
                if (installed != null) {
                    patchObjList.add(installed);
                }
            }
            // With no locations and no IDs, the analysis is not called; the empty result has no
            // report, so nothing is patched.
            ActionResult analysis = locations.isEmpty() && patchIDs.isEmpty() ? new ActionResult() : new OnlineAnalyzeAction(isRollback).execute(
                new PatchParamBag(target, sessionOptions, new PatchBag(patchObjList, locations, patchIDs), null));
            analyzed = analysis.getPatchResultList();
            // Auto-rollback IDs are collected for an apply only.
            if (!isRollback && analysis.getAnalysisReport() != null) {
                for (String id : OPatchAutoBinaryUtil.getAutoRollbackPatchIDs(analysis.getAnalysisReport())) {
                    results.addAutoRollbackPatch(id);
                }
            }
        }

        // An analyze-only run reports every analysis result, successes included, and patches
        // nothing.
        if (analyzeOnly) {
            results.addPatchResults(analyzed);
        } else {
            // Only the patches the analysis found applicable are patched; the others keep their
            // analysis result.
            List<PatchResult> applicable = new ArrayList<PatchResult>();
            for (PatchResult result : analyzed) {
                if (PatchResult.SUCCESS.equals(result.getResult())) {
                    applicable.add(result);
                } else {
                    results.addPatchResult(result);
                }
            }
            // The patching action runs only when at least one patch is applicable.
            if (!applicable.isEmpty()) {
                results.addPatchResults(new LegacyPatchAction(isRollback).execute(
                    new PatchParamBag(target, sessionOptions, null, applicable)).getPatchResultList());
            }
        }
        // The summary is printed before the results are written, so a failed write still leaves
        // the summary on the console.
        OACLogger.console(results.collectSessionSummary());

        if (persistResultFile != null) {
            File file = new File(persistResultFile);
            // A bare file name has no parent, and the file then goes to the working directory.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // The file is overwritten. Its layout is that of writeExternal, and read() reads it
            // back.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                results.writeExternal(out);
            }
        }
        return results;
    }

    /**
     * Reads a file written by writeExternal. A missing file, a corrupt stream or an unknown class
     * fails the session with an exception.
     */
    private static SessionResults read(String file) throws Exception {
        SessionResults results = new SessionResults();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            results.readExternal(in);
        }
        return results;
    }
}
