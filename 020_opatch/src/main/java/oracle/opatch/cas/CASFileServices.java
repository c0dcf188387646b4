/*
 * Wraps the static CAS library entry points (CASServices and the ICASFileServices it hands out) in
 * instance methods that OPatch calls to build, attach, patch and sync a content store for an
 * Oracle home and its shadow branches. initialize has to run before the others: it calls
 * CASServices.Initialize, and every other method then gets the file services again from
 * CASServices.getFileServices(). Most state lives in CASServices and OPatchEnv, not in this
 * object; create, destroy, begin and commit all read the same branch key from OPatchEnv. Most
 * methods log start and end lines and time themselves with a MethodTracker. On failure they print
 * the stack trace and rethrow a RuntimeException that carries only the message; build,
 * savePatchInfo, getPatchInfo and getBlacklistFiles handle some or all failures by logging them
 * instead.
 */
package oracle.opatch.cas;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.content.api.ICASFileServices;
import oracle.glcm.opatch.content.api.IIOCPatch;
import oracle.glcm.opatch.content.errors.FileWriteException;
import oracle.glcm.opatch.content.lib.CASServices;
import oracle.glcm.opatch.content.sdk.OracleHomeProduct;
import oracle.opatch.OPatchCASOracleHome;
import oracle.opatch.OPatchEnv;
import oracle.opatch.ioc.IOC;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.util.perfmonitor.MethodTracker;
import oracle.opatch.util.perfmonitor.MethodTrackerObj;
import oracle.opatch.util.perfmonitor.TrackerTags;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Holds no CAS handle of its own; each call goes through the process-wide CASServices, so two
 * instances work on the same initialized store.
 */
public class CASFileServices {
    /**
     * Oracle home path after it passes through the NIO wrapper's getPath and toString; set only by
     * initialize and handed to OPatchCASOracleHome there.
     */
    private String ohPath;

    /**
     * Passes false, so the DB-home check and its product choice below always run for this
     * overload.
     */
    public void initialize(String oh) {
        initialize(oh, false);
    }

    public void initialize(String oh, boolean isCasDirectlyPatching) {
        try {
            // Runs inside the try, so a bad path string also ends in the "cannot proceed"
            // RuntimeException.
            ohPath = WrapperFactory.getNioServiceWrapper().getPath(oh).toString();
            // Use a custom CAS log dir if a custom log dir is configured
            Path customLogPath = null;
            // customLogPath stays null when no custom log dir is set or it is empty; for a dir
            // such as /work/logs it becomes /work/logs/opatch-cas.
            String customLogDir = OPatchEnv.getCustomLogDir();
            if (customLogDir != null && !customLogDir.equals("")) {
                customLogPath = WrapperFactory.getNioServiceWrapper().getPath(customLogDir).resolve("opatch-cas");
            }
            // The store is named ".cas" under the home, and the custom log path (or null) goes
            // along with it.
            OPatchCASOracleHome coh = new OPatchCASOracleHome(ohPath, ".cas", customLogPath);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Loading CAS libraries");
            // With direct CAS patching, the DB-home detection is skipped entirely and the store is
            // initialized with no product argument.
            if (!isCasDirectlyPatching) {
                // A converted inventory forces isDBHome to false, so OPatchEnv.isDBHome is only
                // consulted for unconverted inventories.
                boolean isDBHome = IOC.INSTANCE.isInventoryConverted() ? false : OPatchEnv.isDBHome(oh);
                if (isDBHome) {
                    // Set as a JVM-wide system property before CASServices.Initialize, so the
                    // library can see it during initialization; nothing here clears it afterwards.
                    System.setProperty("CAS.RECORD_ROOT_OWNER", "true");
                    OLogger.justlog(OLogger.INFO, "Recording Root ownership for DB home");
                    // Full-repo DB homes get DB_FULL_CAS_REPO; other DB homes get the plain DB
                    // product.
                    if (OPatchEnv.isFullDBCasRepo()) {
                        CASServices.Initialize(coh, OracleHomeProduct.DB_FULL_CAS_REPO);
                        OLogger.justlog(OLogger.INFO,
                                "initializing CAS File Service for DB home with Full CAS Repo option. ");
                    } else {
                        CASServices.Initialize(coh, OracleHomeProduct.DB);
                        OLogger.justlog(OLogger.INFO, "initializing CAS File Service for DB home.");
                    }
                } else {
                    CASServices.Initialize(coh);
                }
            } else {
                CASServices.Initialize(coh);
            }
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS library loaded");
        } catch (Throwable t) {
            OLogger.println("Failed to initialize OPatch/CAS (.cas). OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            // Only the message is kept, not the cause, so the stack trace printed just above is
            // the sole record of where the failure came from.
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
    }

    public void cleanup() {
        // Any failure in CASServices.Cleanup is fatal here, just like a failure in initialize.
        try {
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - data store cleanup started");
            CASServices.Cleanup();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - data store cleanup completed");
        } catch (Throwable t) {
            OLogger.println("Failed to clean up CAS store. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
    }

    /**
     * Unlike most methods here, only a FileWriteException stops the caller; any other Throwable
     * from buildCasStore is logged and build returns normally, so callers cannot tell that the
     * store was not built.
     */
    public void build() throws Throwable {
        MethodTrackerObj trackerObj =
                MethodTracker.getTracker(TrackerTags.INITIALIZE_CAS);
        // Started before the try and ended in finally, so the INITIALIZE_CAS timing is recorded on
        // success, on a swallowed error and on a rethrow.
        trackerObj.start();
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Initializing CAS and building data store");
            // Passes false as buildCasStore's only flag.
            casFileServices.buildCasStore(false);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Initialized CAS and building data store completed");
        } catch (Throwable t) {
            if (t instanceof FileWriteException) {
                OLogger.println("OPatch init/build CAS store failed. OPatch cannot proceed.\n");
                OLogger.printStackTrace(t);
                RuntimeException re = new RuntimeException(t.getMessage());
                throw re;
            } else {
                OLogger.printlnOnLog("buildCasStore error: " + t.getMessage());
                OLogger.printStackTrace(t);
            }
        } finally {
            trackerObj.end();
        }
    }

    /**
     * The copy and hardlink maps go straight to createShadowOH; the null tag key and the null
     * between the two maps are passed as fixed values.
     */
    public void create(String shadowDir, Map<Path, String> copy,
            Map<Path, String> hardlink) {
        MethodTrackerObj trackerObj =
                MethodTracker.getTracker(TrackerTags.CAS_CREATING_SHADOW_BRANCH);
        trackerObj.start();
        // Read before the try, so the branch comes from whatever OPatchEnv holds when this is
        // called; destroy and begin read the same key.
        String branchKey = OPatchEnv.getBranchKey();
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            String tagKey = null;
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - creating shadow branch");
            // shadowDir is echoed in the failure message below, so the user can see which shadow
            // home failed.
            casFileServices.createShadowOH(shadowDir, branchKey, tagKey,
                    copy, null, hardlink);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - created shadow branch");
        } catch (Throwable t) {
            OLogger.println("Failed to create the Shadow Home ("
                        + shadowDir
                        + "). OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        } finally {
            trackerObj.end();
        }
    }

    /**
     * Tears down the branch named by the current OPatchEnv branch key, which is the same key
     * create used if it has not changed in between.
     */
    public void destroy() {
        MethodTrackerObj trackerObj =
                MethodTracker.getTracker(TrackerTags.CAS_DESTROYING_SHADOW_BRANCH);
        trackerObj.start();
        String branchKey = OPatchEnv.getBranchKey();
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - destroying shadow branch");
            // Passes false as destroyShadowOH's second flag.
            casFileServices.destroyShadowOH(branchKey, false);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - shadow branch destroyed");
        } catch (Throwable t) {
            OLogger.println("Failed to destroy shadow home. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        } finally {
            trackerObj.end();
        }
    }

    /**
     * A null opKey makes getCASKey throw inside the try, so it surfaces as the same "begin the
     * patch transaction" RuntimeException rather than an unwrapped NullPointerException.
     */
    public void begin(OPatchPatchKey opKey) {
        MethodTrackerObj trackerObj =
                MethodTracker.getTracker(TrackerTags.CAS_APPLYING_PATCH_TO_SH);
        trackerObj.start();
        String branchKey = OPatchEnv.getBranchKey();
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            // OPatchPatchKey is converted to the library's PatchKey type; begin, end,
            // updateIOCMemento, commit and rescan all convert it this way.
            ICASFileServices.PatchKey patchKey = opKey.getCASKey();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - starting " +
                    "patch transaction and applying patch to shadow home");
            casFileServices.beginPatchBranch(branchKey, patchKey);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                    "completed patch transaction and applied patch to shadow home");
        } catch (Throwable t) {
            OLogger.println("Failed to begin the patch transaction to shadow home. " +
                    "OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        } finally {
            trackerObj.end();
        }
    }

    /**
     * Not wrapped in a MethodTracker, so no timing is recorded. The patch list, active-patch set
     * and file-version map are passed through unchanged.
     */
    public void updateIOCMemento(
            OPatchPatchKey opKey, List<IIOCPatch> patches,
            Set<String> activePatches, Map<String, String> fileVersionMap) {
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            ICASFileServices.PatchKey patchKey = opKey.getCASKey();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                    "updating IOC memento key in patch memento");
            casFileServices.updateIOCMemento(patchKey, patches, activePatches, fileVersionMap);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                    "IOC memento key updated in patch memento");
        } catch (Throwable t) {
            OLogger.println("Failed to update IOC memento key in patch memento. " +
                    "OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
    }

    /**
     * endSession is forwarded as given, and OPatchEnv adds whether pre/post make steps are present
     * as the last argument.
     */
    public void end(OPatchPatchKey opKey, Map<Path, String> remove, boolean endSession) {
        MethodTrackerObj trackerObj =
                MethodTracker.getTracker(TrackerTags.CAS_COMMITTING_PATCH_TO_SH);
        trackerObj.start();
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            ICASFileServices.PatchKey patchKey = opKey.getCASKey();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                    "committing patch to shadow home and ending transaction");
            casFileServices.endPatchBranch(patchKey, remove, endSession,
                    OPatchEnv.isPrePostMakePresent());
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                    "committed patch to shadow home and ending transaction");
        } catch (Throwable t) {
            OLogger.println("Failed to end the patch transaction to shadow home. " +
                    "OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        } finally {
            trackerObj.end();
        }
    }

    /**
     * Only the ignore map comes from the caller; the first two arguments of copyHardLinkOH are
     * always null.
     */
    public void copyOh( Map<Path, String> ignore) {
        MethodTrackerObj trackerObj =
                MethodTracker.getTracker(TrackerTags.CAS_HARDLINK_TO_COPY);
        trackerObj.start();
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                    "changing oracle home files from hard link to a real copy");
            casFileServices.copyHardLinkOH(null, null, ignore);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                    "changed oracle home files from hard link to a real copy");
        } catch (Throwable t) {
            OLogger.println("Failed to copy hardlink in Oracle home. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        } finally {
            trackerObj.end();
        }
    }

    /**
     * Unlike create and destroy, the branch key is a parameter here, not read from OPatchEnv, so
     * callers can clean up a branch other than the current one.
     */
    public void cleaupShadowOH(String branchKey) {
        try {
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - Cleanup shadow home started.");
            ICASFileServices casFileServices = CASServices.getFileServices();
            casFileServices.cleanupShadowOH(branchKey);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - Cleanup shadow home Finished.");
        } catch (Throwable t) {
            OLogger.println("Failed to cleanup shadow home. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
    }

    /**
     * markedTimestampForRescan is a boxed Long and is only used when copyOH is true.
     */
    public void normalizeOH(boolean copyOH, Long markedTimestampForRescan) {
        MethodTrackerObj trackerObj =
                MethodTracker.getTracker(TrackerTags.CAS_NORMALIZE_OH);
        trackerObj.start();
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            // Starts as an empty list, so when copyOH is false normalizeOH receives no new files
            // rather than null.
            Collection<Path> newFiles = new ArrayList<>();
            if (copyOH) {
                OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                        "started checking new files in oracle home");
                // Replaces the empty list with whatever checkNewFiles reports, with null as its
                // first argument.
                newFiles = casFileServices.checkNewFiles(null, markedTimestampForRescan);
                OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                        "completed checking new files in oracle home");
            }
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                    "started normalizing oracle home");
            casFileServices.normalizeOH(newFiles, null);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                    "completed normalization of oracle home");
        } catch (Throwable t) {
            OLogger.println("Failed to normalize the Oracle home. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        } finally {
            trackerObj.end();
        }
    }

    public void commit(OPatchPatchKey opKey, Map<Path, String> ignore) {
        MethodTrackerObj trackerObj =
                MethodTracker.getTracker(TrackerTags.CAS_COMMIT);
        trackerObj.start();
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            String branchKey = OPatchEnv.getBranchKey();
            // setSyncDeltaOnly is applied to the options returned by getCasApiOpts, and the result
            // is used for both push calls below.
            ICASFileServices.CasApiOpts opts = casFileServices.getCasApiOpts().setSyncDeltaOnly();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                    "started committing changes from shadow oh to real oh");
            // A null opKey pushes with a null patch key, which the log line records as committing
            // all patches; otherwise only the given patch key is pushed.
            if (opKey == null) {
                casFileServices.pushFromBranch(branchKey, null, ignore, opts);
                OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                        "completed committing all patches from shadow oh to real oh");
            } else {
                ICASFileServices.PatchKey key = opKey.getCASKey();
                casFileServices.pushFromBranch(branchKey, key, ignore, opts);
                OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - " +
                        "completed committing patch from shadow oh to real oh");
            }
        } catch (Throwable t) {
            OLogger.println("Failed to commit changes from shadow home to Oracle home.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        } finally {
            trackerObj.end();
        }
    }

    /**
     * The branch key is a parameter and is repeated in the failure message, so a failed
     * verification names the branch it was checking.
     */
    public void verify(String branchKey) {
        try {
            ICASFileServices.PatchKey latestKey = null;
            ICASFileServices casFileServices = CASServices.getFileServices();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - verifying branch");
            casFileServices.verifyCasBranch(branchKey);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - verified branch");
        } catch (Throwable t) {
            OLogger.println("Failed to verify CAS branch key: " + branchKey
                        + ". OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
    }

    /**
     * syncLatestToMaster receives only the ignore map; no branch key is passed from here.
     */
    public void synch(Map<Path, String> ignore) {
        MethodTrackerObj trackerObj =
                MethodTracker.getTracker(TrackerTags.CAS_SYNC_TO_MASTER_BRANCH);
        trackerObj.start();
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - synching latest changes to master branch");
            casFileServices.syncLatestToMaster(ignore);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - synched latest changes to master branch");
        } catch (Throwable t) {
            OLogger.println("Failed to synch up master branch to the latest CAS record. " +
                    "OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        } finally {
            trackerObj.end();
        }
    }

    /**
     * The false default is never returned after a failure, because every failure is rethrown; a
     * normal return always carries the library's answer.
     */
    public boolean isCasReposPresent() {
        boolean result = false;
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - verifying if cas store exists");
            result = casFileServices.isCasReposPresent();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - verified cas store");
        } catch (Throwable t) {
            OLogger.println("Failed to verify cas store. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
        return result;
    }

    /**
     * The completion line is logged after the try, so it is written only when attachCasStore
     * returns without throwing.
     */
    public void attach() {
        OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - starting to attach cas store");
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            casFileServices.attachCasStore();
        } catch (Throwable t) {
            OLogger.println("Failed to attach cas store. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
        OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - Completed attach cas store");
    }

    /**
     * Same pattern as attach: the completion line appears only when detachCasStore succeeds.
     */
    public void detach() {
        OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - starting to detach cas store");
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            casFileServices.detachCasStore();
        } catch (Throwable t) {
            OLogger.println("Failed to detach cas store. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
        OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - Completed detach cas store");
    }

    /**
     * A null opKey fails inside the try and is reported as a failed rescan of the Oracle home.
     */
    public void rescan(OPatchPatchKey opKey) {
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - starting to rescan master branch and build memento");
            casFileServices.rescanBuildMemento(opKey.getCASKey());
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - completed rescan master branch and build memento");
        } catch (Throwable t) {
            OLogger.println("Failed to rescan the Oracle home. OPatch cannot proceed.\n");
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
    }

    /**
     * Prints the current CAS warnings as a numbered list and returns nothing; with two warnings
     * the lines are "1/ first" and "2/ second", because the counter is pre-incremented from 0. A
     * null or empty set prints nothing.
     */
    public void getWarnings() {
        Set<String> warnings = CASServices.getCASWarnings();
        if (warnings != null && warnings.size() > 0) {
            int i = 0;
            OLogger.println("\nThere are " + warnings.size() + " warning(s):");
            for (String warning: warnings) {
                OLogger.println(++i + "/ " + warning);
            }
            OLogger.println("");
        }
    }

    /*
     * save user defined patchkeys
     */
    public void savePatchInfo(String memento, List<String> patchKeys) {
        // Failures are printed and swallowed, with no rethrow, so the caller carries on and cannot
        // tell whether the patch keys were saved.
        try {
            ICASFileServices casFileServices = CASServices.getFileServices();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - starting to save memento " +
                    "and user defined patchkeys");
            casFileServices.saveUserDefinedPatchInfo(memento, patchKeys);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - completed save memento " +
                    "and user defined patchkeys");
        } catch (Throwable t) {
            OLogger.println("Failed to save user defined patchkeys.\n");
            OLogger.printStackTrace(t);
        }
    }

    /*
     * get user defined patchkeys
     */
    public List<String> getPatchInfo(String memento) {
        // Returns the library's list for the memento (first argument fixed at null), or null if
        // anything throws, so callers have to handle a null result.
        try {
            // This empty list is replaced by the library result before it is returned, so an empty
            // list never comes from this assignment alone.
            List<String> patchInfo = new ArrayList<>();
            ICASFileServices casFileServices = CASServices.getFileServices();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - starting to get user defined " +
                    "patchkeys by memento");
            patchInfo = casFileServices.getUserDefinedPatchInfo(null, memento);
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - completed get user defined " +
                    "patchkeys by memento");
            return patchInfo;
        } catch (Throwable t) {
            OLogger.println("Failed to get user defined patchkeys.\n");
            OLogger.printStackTrace(t);
        }
        return null;
    }

    /*
     * get blacklist files
     */
    public List<String> getBlacklistFiles() {
        // Same contract as getPatchInfo: the blacklist from the library on success, null after any
        // failure, which is only printed.
        try {
            List<String> blFiles = new ArrayList<>();
            ICASFileServices casFileServices = CASServices.getFileServices();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - starting to get files in blacklist");
            blFiles = casFileServices.getBlackList();
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] CAS - completed get files in blacklist");
            return blFiles;
        } catch (Throwable t) {
            OLogger.println("Failed to get blacklist files.\n");
            OLogger.printStackTrace(t);
        }
        return null;
    }
}
