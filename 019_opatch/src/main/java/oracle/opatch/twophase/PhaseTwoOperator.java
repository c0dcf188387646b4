/*
 * Runs phase two of two-phase patching: it picks a commit strategy from the home type and from how
 * phase one compares with the current home, then commits each saved CAS patch key inside a CAS
 * checkpoint. For the nrollback key file and then the napply key file, it loads the actions saved
 * in phase one. It runs init, pre and post readme and script actions around each key's commit,
 * then patchgen and the make actions. It finishes by normalizing the home and either converting,
 * detaching and destroying shadow branches or syncing to the latest patch. The copyOh flag and the
 * marked timestamp are shared across these steps.
 */
package oracle.opatch.twophase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.opatch.OPatchCASOracleHome;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchOverCAS;
import oracle.opatch.OPatchSession;
import oracle.opatch.cas.CASFileServices;
import oracle.opatch.cas.CASStabilityServices;
import oracle.opatch.cas.FailureType;
import oracle.opatch.cas.OPatchCASException;
import oracle.opatch.cas.OPatchPatchKey;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Base class for two phase patch operations.
 *
 */

public class PhaseTwoOperator
{

    /**
     * The CAS home that oh and shadow are read from once, in the constructor.
     */
    protected OPatchCASOracleHome coh;
    /**
     * oracle home
     */
    protected String oh;
    /**
     * shadow oracle home
     */
    protected String shadow;

    /**
     * Set once the home has been converted from hardlinks to real copies, so the conversion runs
     * at most once per operator; also passed to normalizeOH.
     */
    protected boolean copyOh = false;

    /**
     * Epoch milliseconds taken at the start of commit; only the DB-home final step hands it to
     * normalizeOH, the other path passes null.
     */
    protected Long markedTimestamp;

    protected CASFileServices cas;

    private CASStabilityServices css;

    /**
     * coh must be non-null, since its paths are read right away.
     */
    public PhaseTwoOperator(OPatchCASOracleHome coh)
    {
        this.coh = coh;
        oh = coh.getOracleHomePath();
        shadow = coh.getCASStoragePath();
        cas = new CASFileServices();
        css = new CASStabilityServices();
    }

    /**
     * This method decides what commit strategy is needed (commitall,
     * commitbits or commit diff image)
     */
    protected void run() throws ExitTwoPhaseException, Exception
    {
        OLogger.debug("ENTERING METHOD: PhaseTwoOperator::run()");

        // This DB check uses the environment's Oracle home rather than oh, and a DB home commits
        // everything without comparing phases.
        boolean isDBHome = OPatchEnv.isDBHome(OPatchEnv.getOracleHome());

        if (isDBHome)
        {
            OLogger.justlog(OLogger.INFO, "commit everything.");
            this.commitall();
        }
        else
        {
            //check phase1 vs phase2 good or bad
            TwoPhaseMatchType t = PhaseTwoOperatorHelper.getMatchType(oh);

            // A match type other than these three, including null, commits nothing, yet the
            // checkpoint is still ended below.
            if (t == TwoPhaseMatchType.SAME)
            {
                OLogger
                    .justlog(OLogger.INFO,
                        "Pi and Poh are unchanged between phase1 and phase2, commit everything");
                this.commitall();
            }
            else if (t == TwoPhaseMatchType.NOCOLLISION)
            {
                OLogger
                    .justlog(
                        OLogger.INFO,
                        "Changed Poh touch different components, no file collision, commit bits only, exclude inventory");
                this.commitbits();
            }
            else if (t == TwoPhaseMatchType.DIFFERENT)
            {
                OLogger
                    .justlog(
                        OLogger.INFO,
                        "Pi changed, or changed Poh touch same components, file collision, re-run CAS phase1 and commit");
                this.commitdiff();
            }
        }
        // Reached only if the chosen commit returned normally; an exception skips ending the
        // checkpoint.
        this.endPhaseTwoCheckpoint();
        OLogger.debug("EXITING METHOD: PhaseTwoOperator::run()");
    }

    /**
     * Phase two processing includes
     * 1. begin the phase two checkpoint
     * 2. run phase two for the nrollback keys
     * 3. run phase two for the napply keys
     * 4. run the final processing steps
     */
    protected void commit(Map<Path, String> ignore)
        throws OPatchCASException
    {

        OLogger.justlog(OLogger.INFO,
            "[OPSR-TIME] begin CAS bits and inventory commit");

        // The checkpoint begins before the timestamp is taken and before any key is committed;
        // nrollback keys are processed before napply keys, and the final steps run only after
        // both.
        this.beginPhaseTwoCheckpoint();
        this.markTimestampForRescan();
        this.runNRollbackPhaseTwo(ignore);
        this.runNApplyPhaseTwo(ignore);
        this.runFinalProcessingSteps(ignore);

        OLogger.justlog(OLogger.INFO,
            "[OPSR-TIME] CAS bits and inventory commit done");

    }

    /**
     * Standard commitall implementation
     */
    protected void commitall() throws OPatchCASException
    {
        OLogger.justlog(OLogger.INFO,
            "ENTERING METHOD: PhaseTwoOperator::commitall()");
        // An empty ignore map excludes nothing from the key commits or the final sync.
        this.commit(new HashMap<Path, String>());
        OLogger.justlog(OLogger.INFO,
            "EXITING METHOD: PhaseTwoOperator::commitall()");
    }

    /**
     * Standard commitbits.
     * Commit the bits with the ignore list, then merge the inventory.
     */
    protected void commitbits() throws OPatchCASException
    {
        OLogger.justlog(OLogger.INFO,
            "ENTERING METHOD: PhaseTwoOperator::commitbits()");

        // The helper's ignore list applies to every key commit and to the final sync, and the
        // inventory is merged only after all of that succeeds.
        this.commit(PhaseTwoOperatorHelper.getIgnoreList());

        // The shadow home path joins oh, shadow and the branch key: "/h", "s" and "b" give
        // "/h/s/b" with a "/" separator.
        String soh = oh + File.separator + shadow + File.separator
            + OPatchEnv.getBranchKey();
        PhaseTwoOperatorHelper.mergeInventory(oh, soh);
        OLogger.justlog(OLogger.INFO,
            "EXITING METHOD: PhaseTwoOperator::commitbits()");
    }

    /**
     * Standard commitdiff.
     * Pi changed between phase1 and phase2. Prepare the two phase
     * patching again, then commit.
     */
    protected void commitdiff() throws ExitTwoPhaseException, Exception
    {
        OLogger.justlog(OLogger.INFO,
            "ENTERING METHOD: PhaseTwoOperator::commitdiff()");
        // Phase one is prepared again for napply before committing, and the commit then uses no
        // ignore list.
        OPatchOverCAS.INSTANCE
            .prepareTwoPhasePatching(TwoPhaseOperations.NAPPLY);
        this.commit(new HashMap<Path, String>());
        OLogger.justlog(OLogger.INFO,
            "EXITING METHOD: PhaseTwoOperator::commitdiff()");
    }

    //Helper for run*PhaseTwo
    private void runPhaseTwo(String key, Map<Path, String> ignore)
    {
        // Every action set is loaded from the same file names: the prefix comes from oh and the
        // key file name, the postfix from the helper.
        InitReadMePatchActions initrms = new InitReadMePatchActions();
        InitScriptPatchActions inits = new InitScriptPatchActions();
        MakePatchActions makes = new MakePatchActions();

        PreReadMePatchActions prerms = new PreReadMePatchActions();
        PreScriptPatchActions pres = new PreScriptPatchActions();

        PostReadMePatchActions postrms = new PostReadMePatchActions();
        PostScriptPatchActions posts = new PostScriptPatchActions();

        String prefix = PhaseTwoOperatorHelper.getPrefixFileName(oh, key);
        String postfix = PhaseTwoOperatorHelper.getPostfixFileName();

        try
        {
            load(prefix, postfix, initrms, inits, makes, prerms, pres, postrms,
                posts);
            // When the helper finds relink actions or custom scripts, the home is converted to
            // real copies before any action runs.
            if (PhaseTwoOperatorHelper.shouldRunCopyOH(inits, pres, posts,
                makes))
            {
                OLogger.justlog(OLogger.INFO,
                    "re-link actions or custom pre/post scripts detected, copyOH.");
                this.runCopyOh();
            }
            // All init actions run before any key is committed, readme before script for each key.
            for (OPatchPatchKey opKey : inits.keySet())
            {
                initrms.run(opKey);
                inits.run(opKey);
            }
            // Only keys present in the pre-script actions are committed; each key's commit sits
            // between its pre and post actions, readme before script on both sides.
            for (OPatchPatchKey opKey : pres.keySet())
            {
                prerms.run(opKey);
                pres.run(opKey);
                commitkey(opKey, ignore);
                postrms.run(opKey);
                posts.run(opKey);
            }
            // Patchgen and the make actions run once, after every key in this file is committed.
            PhaseTwoOperatorHelper.runPatchGen(oh, pres.keySet());
            makes.runAll();
        }
        catch (Exception e)
        {
            // On failure, patchgen state for oh is restored before rethrowing unchecked with the
            // original message and stack trace.
            OPatchSession.restorePatchgen(oh);
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        finally {
            // The helper's clear runs for this key on success and failure alike.
            PhaseTwoOperatorHelper.clear(oh, key, postfix);

        }
    }

    /**
     * Load all actions.
     * @param prefix the prefix of file name
     * @param postfix the postfix of file name
     */
    protected void load(String prefix, String postfix,
        InitReadMePatchActions initrms, InitScriptPatchActions inits,
        MakePatchActions makes, PreReadMePatchActions prerms,
        PreScriptPatchActions pres, PostReadMePatchActions postrms,
        PostScriptPatchActions posts) throws ClassNotFoundException,
        IOException
    {
        // Each action set reads from the same prefix and postfix; a read error or missing class
        // aborts the remaining loads.
        OLogger.justlog(OLogger.INFO,
            "Loading patch keys and custom scripts..");
        initrms.load(prefix, postfix);
        inits.load(prefix, postfix);
        makes.load(prefix, postfix);
        prerms.load(prefix, postfix);
        pres.load(prefix, postfix);
        postrms.load(prefix, postfix);
        posts.load(prefix, postfix);
        OLogger.justlog(OLogger.INFO, "Finished loading patch keys and custom scripts.");
    }

    /**
     * Run phase two for the nrollback keys.
     */
    private void runNRollbackPhaseTwo(Map<Path, String> ignore)
    {
        OLogger.justlog(OLogger.INFO,
            "ENTERING METHOD: PhaseTwoOperator::runNRollbackPhaseTwo()");
        // "nrollback.key" names the key file loaded and cleared by runPhaseTwo.
        this.runPhaseTwo("nrollback.key", ignore);
        OLogger.justlog(OLogger.INFO,
            "EXITING METHOD: PhaseTwoOperator::runNRollbackPhaseTwo()");
    }

    /**
     * Run phase two for the napply keys.
     */
    private void runNApplyPhaseTwo(Map<Path, String> ignore)
    {
        OLogger.justlog(OLogger.INFO,
            "ENTERING METHOD: PhaseTwoOperator::runNApplyPhaseTwo()");
        // "napply.key" names the key file, processed after the nrollback one.
        this.runPhaseTwo("napply.key", ignore);
        OLogger.justlog(OLogger.INFO,
            "EXITING METHOD: PhaseTwoOperator::runNApplyPhaseTwo()");
    }

    /**
     * Run copyOh if haven't run so far. Converts the OH from hardlinks to
     * real copies, ignoring the patch storage.
     */
    private void runCopyOh() throws OPatchCASException
    {
        // If copyOh throws, the flag stays false, so a later call tries the conversion again.
        if (!copyOh)
        {
            OLogger.justlog(OLogger.INFO,
                "Converting OH from hardlink to real copy..");
            Map<Path, String> ignore = new HashMap<Path, String>();
            Path ps;
            // The patch storage name is turned into a Path and excluded from the conversion.
            ps = WrapperFactory.getNioServiceWrapper().getPath(
                OPatchEnv.getPatchStorageName());
            ignore.put(ps, OPatchEnv.getPatchStorageName());

            CASClientFactory.getCASClient().copyOh(ignore);
            copyOh = true;
            OLogger.justlog(OLogger.INFO,
                "Finished converting OH from hardlink to real copy.");
        }
    }

    /**
     * Final phase two processing.
     * For a DB home: normalize the oh, copyoh, detach and destroy the
     * shadow branches.
     * Otherwise: normalize the oh and sync to latest patch in home.
     * @param ignore which patch to skip when synching to latest,
     * if empty, sync to the latest
     */
    private void runFinalProcessingSteps(Map<Path, String> ignore)
        throws OPatchCASException
    {
        // Only a DB home that is not a full DB CAS repo takes this branch; a full repo takes the
        // other branch, where sync is skipped.
        boolean isDBHome = (OPatchEnv.isDBHome(oh)
            && !OPatchEnv.isFullDBCasRepo());

        if (isDBHome)
        {
            OLogger
                .justlog(OLogger.INFO,
                    "Skipping normalizing and syncing to latest patch for this DB Home.");
            OLogger.justlog(OLogger.INFO,
                "[OPSR-TIME] CAS - Reforming cas store for DB");
            // copyOh is read before runCopyOh below, so it tells normalizeOH whether key
            // processing already converted the home.
            CASClientFactory.getCASClient().normalizeOH(copyOh,
                getMarkedTimestampForRescan());
            OLogger.justlog(OLogger.INFO,
                "[OPSR-TIME] CAS - Reforming cas store for DB is complete");

            OLogger.justlog(OLogger.INFO,
                "[OPSR-TIME] CAS - Detaching cas store for DB");
            // The home is always converted to real copies before detaching, even when no key
            // needed it.
            this.runCopyOh();
            CASClientFactory.getCASClient().detach();
            OLogger.justlog(OLogger.INFO,
                "[OPSR-TIME] CAS - Detaching cas store for DB is complete");

             try
             {
                 OLogger.justlog(OLogger.INFO,
                     "[OPSR-TIME] CAS - This is DB home. destroying CLI and SDK shadow branch if exists");
                 
                 CASClientFactory.getCASClient().destroyShadowOH("CLI", false);
                 CASClientFactory.getCASClient().destroyShadowOH("SDK", false);
                 
                 
                 OLogger.justlog(OLogger.INFO,
                     "[OPSR-TIME] CAS - This is DB home. CLI and SDK shadow branch shadow branch destroyed, if it was exist");
             }
             catch(OPatchCASException t)
             {
                 // Only API failures print a message and stack trace, but every OPatchCASException
                 // here is rethrown unchecked.
                 if(t.getFailureType() == FailureType.API_EXCEPTION)
                 {
                     OLogger.println("Failed to destroy shadow home. OPatch cannot proceed.\n");
                     OLogger.printStackTrace(t);
                 }
                 RuntimeException re = new RuntimeException(t.getMessage());
                 re.setStackTrace(t.getStackTrace());
                 throw re;
             } 
              
        }
        else
        {
            OLogger.justlog(OLogger.INFO, "Normalizing OH and syncing to latest patch..");
            // This path normalizes with no rescan timestamp.
            CASClientFactory.getCASClient().normalizeOH(copyOh, null);
            // Syncing with the ignore map is skipped for full DB CAS repos.
            if (!OPatchEnv.isFullDBCasRepo())
                CASClientFactory.getCASClient().synch(ignore);
            OLogger.justlog(OLogger.INFO, "Finished normalizing OH.");
        }
    }

    /**
     * Commit a patch
     */
    private void commitkey(OPatchPatchKey key, Map<Path, String> ignore)
    {
        try
        {
            // Any Throwable from the CAS commit is rethrown unchecked with its message and stack
            // trace, so the success log follows only a completed commit.
            CASClientFactory.getCASClient().commit(key.getKey(), ignore);
        }
        catch (Throwable t)
        {
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        OLogger.justlog(OLogger.INFO, MessageFormat
            .format("Commited patch with key \"{0}\" \n", key
                .toString()));

    }

    private void beginPhaseTwoCheckpoint()
    {
        try
        {
            OLogger.justlog(OLogger.INFO,
                "OPatchOverCAS::commitTwoPhasePatching(): begin Checkpoint.");
            // The checkpoint is tied to oh; any failure is logged and rethrown unchecked, which
            // stops commit before the timestamp is marked.
            CASClientFactory.getCASClient().beginPhaseTwoCheckpoint(oh);
        }
        catch (Throwable t)
        {
            OLogger
                .justlog(
                    OLogger.INFO,
                    "OPatchOverCAS::commitTwoPhasePatching(): Failed to create Checkpoint: "
                        + t.getMessage());
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }

    }

    private void endPhaseTwoCheckpoint()
    {
        try
        {
            OLogger.justlog(OLogger.INFO,
                "OPatchOverCAS::commitTwoPhasePatching(): end Checkpoint.");
            // Any failure is logged and rethrown unchecked, so run does not reach its exit log.
            CASClientFactory.getCASClient().endPhaseTwoCheckpoint(oh);
        }
        catch (Throwable th)
        {

            OLogger
                .justlog(
                    OLogger.INFO,
                    "OPatchOverCAS::commitTwoPhasePatching(): Failed to create Checkpoint: "
                        + th.getMessage());
            RuntimeException re = new RuntimeException(th.getMessage());
            re.setStackTrace(th.getStackTrace());
            throw re;
        }
        
        
    }

    /**
     * Null until commit has started, since markTimestampForRescan sets it there.
     */
    private Long getMarkedTimestampForRescan()
    {
        return markedTimestamp;
    }

    private void markTimestampForRescan()
    {
        // Current time in epoch milliseconds, replacing any earlier value on each commit.
        markedTimestamp = new Date().getTime();
    }

}
