package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Rolls installed patches back out of an Oracle Home. "opatch rollback -id" itself runs as the
 * util nrollback; this session does the auto-rollback of installed patches that a patch being
 * applied replaces.
 */
public class RollbackSession extends OPatchSession implements Help
{
    protected RollbackSession(String name, boolean readOnly)
    {
        super(name, readOnly);
    }

    /** "opatch rollback" is carried out by the nrollback utility. */
    public void process(String oracleHomePath) throws RuntimeException
    {
        // The whole command is handed to the UTIL session under the name nrollback.
        OPatchSession.UTIL.process(oracleHomePath, "nrollback");
    }

    /**
     * Backs up the actions of a patch about to be rolled back into the backup area of the patch
     * being applied, so that a failed apply can put them back.
     */
    public static void backupPatchActionsAndCreateRestoreFile(String oracleHomePath, PatchObject rollbackPatch,
                                                              boolean calledFromApply, PatchObject applyPatch)
        throws RuntimeException
    {
        // From an apply, the backup is filed under the applying patch, so a failed apply can
        // restore the patch it replaced.
        PatchObject owner = (calledFromApply && applyPatch != null) ? applyPatch : rollbackPatch;
        OLogger.debug(new StringBuffer("RollbackSession: backing up patch " + rollbackPatch.getPatchID()
            + " for restore under " + owner.getCookedPatchID()));
        rollbackPatch.backupForRestore(oracleHomePath, OPatchSession.ROLLBACK.getSessionName(), owner);
    }

    /**
     * Rolls back the immediate actions of an installed patch, then takes it out of the inventory
     * and runs patchgen for the rollback. Delayed actions are left to autoRollbackDelayedActions.
     */
    public void autoRollback(String oracleHomePath, IIPMRWServices rwServices, PatchObject patch,
                             String localNode, boolean calledFromApply, PatchObject applyPatch)
        throws RuntimeException
    {
        OLogger.debug(new StringBuffer("RollbackSession::autoRollback() of " + patch.getPatchID()
            + " on " + localNode + (calledFromApply ? " for " + applyPatch.getPatchID() : "")));
        // Files are undone before the inventory changes, so a failure here leaves the patch still
        // listed.
        rollbackActions(oracleHomePath, patch, false);
        try {
            rwServices.remove(patch);
            rwServices.deletePatch(localNode, patch);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        // patchgen is not run in the CAS flow.
        if (!OPatchEnv.isCASFlow()) {
            runPatchgen(oracleHomePath, patch.getPatchID(), false, false);
        }
    }

    /** Rolls back the delayed actions of the auto-rolled-back patches, in the given order. */
    public static void autoRollbackDelayedActions(boolean autoRollback, PatchObject[] patches, String oracleHomePath)
        throws RuntimeException
    {
        // Does nothing when autoRollback is false or patches is null.
        for (int i = 0; autoRollback && patches != null && i < patches.length; i++) {
            rollbackActions(oracleHomePath, patches[i], true);
        }
    }

    public boolean helpPresent()
    {
        return true;
    }

    public void displayHelp()
    {
        String helpFile = "rollback_help.txt";
        StringBuffer helpM = new StringBuffer("\n");
        try {
            // Looked up relative to this class's package. A missing resource gives null, and the
            // resulting exception is caught and reported as OUI-67108.
            InputStream is = getClass().getResourceAsStream(helpFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                helpM.append(line).append("\n");
            }
            br.close();
            OLogger.println(helpM.toString());
        } catch (Exception e) {
            OLogger.println(OLogger.getString("OUI-67108", new Object[] {helpFile}));
        }
    }

    // rolls back the applied Rollbackable actions whose delayed flag equals delayed
    private static void rollbackActions(String oracleHomePath, PatchObject patch, boolean delayed)
    {
        PatchAction[] actions = patch.getPatchActions();
        String cookedPatchID = patch.getCookedPatchID();
        // Runs from the last action to the first, so each action is undone after the actions that
        // follow it.
        for (int i = actions.length - 1; i >= 0; i--) {
            PatchAction pa = actions[i];
            // Actions that are not Rollbackable, or whose delayed flag differs, are left alone.
            if (pa instanceof Rollbackable && pa.isExecutionDelayed() == delayed) {
                ((Rollbackable) pa).rollback(oracleHomePath, cookedPatchID);
            }
        }
    }
}
