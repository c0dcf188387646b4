package oracle.opatch;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Runs the immediate actions of a patch on an Oracle Home, component by component in patch
 * order. Delayed actions and the make actions are run later by the session.
 */
public class OPatchActionExecutor
{
    /**
     * Holds no state, so one shared instance serves every session.
     */
    private static final OPatchActionExecutor INSTANCE = new OPatchActionExecutor();

    private OPatchActionExecutor() {}

    public static OPatchActionExecutor getInstance()
    {
        return INSTANCE;
    }

    /** Applies each Applicable action; the first failure marks the action and stops the run. */
    public void runApply(String oracleHomePath, PatchObject patchObject) throws RuntimeException
    {
        String patchLocation = patchObject.getPatchLocation();
        PatchComponent[] comps = patchObject.getIncludedPatchComponents();
        // Components and their actions run in the order the patch object returns them.
        for (int i = 0; i < comps.length; i++) {
            PatchAction[] actions = patchObject.getImmediatePatchActionsToExecuteForComponent(comps[i]);
            for (int j = 0; j < actions.length; j++) {
                // A make action (relink) is run once by the session after the files (runMake).
                if (!(actions[j] instanceof Applicable) || actions[j] instanceof MakeAction) {
                    continue;
                }
                Applicable aa = (Applicable) actions[j];
                OLogger.debug(new StringBuffer("OPatchActionExecutor: " + aa.getApplyDescription(oracleHomePath)));
                try {
                    aa.apply(oracleHomePath, patchLocation);
                } catch (RuntimeException e) {
                    // Only the failing action is marked. Actions already applied stay applied and
                    // are not undone here.
                    actions[j].setApplyFailed();
                    throw e;
                }
            }
        }
    }
}
