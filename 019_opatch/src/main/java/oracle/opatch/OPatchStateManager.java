package oracle.opatch;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Tracks the step OPatch is in. The run starts in a step of order 0; the sessions name each
 * step as they enter it and set an error code when one fails, which becomes the exit code.
 */
public class OPatchStateManager
{
    /**
     * This step is kept out of the states list, so no name lookup ever reaches it. Only
     * returnToNonChangeState enters it.
     */
    private final OPatchState initialState = new OPatchState(0, 0, 0, "OPatch start", OLogger.FINE, false);

    /** The known steps in the order an apply runs them. */
    private final List<OPatchState> states = new ArrayList<OPatchState>();

    private OPatchState currentState = initialState;

    OPatchStateManager()
    {
        // Lookups by name take the first match in this list. printFollowingStates compares the
        // order numbers, so steps that share an order with the current step are not shown as
        // following it.
        states.add(new OPatchState(0, 31, 31, "OPatch version check", OLogger.FINE, false));
        states.add(new DiscoverOHState());
        states.add(new RacTypeDetectState());
        states.add(new OPatchState(1, 26, 29, "Init-script processing", OLogger.INFO, true));
        states.add(new OPatchState(0, 56, 65, "Prerequisite for apply", OLogger.INFO, true));
        states.add(new OPatchState(0, 66, 70, "Patch conflict detection for apply patch", OLogger.INFO, true));
        states.add(new OPatchState(0, 56, 65, "Prerequisite for auto rollback", OLogger.INFO, false));
        states.add(new OPatchState(0, 66, 70, "Patch conflict resolution for apply patch", OLogger.INFO, false));
        states.add(new OPatchState(5, 71, 80, "Back up for restore", OLogger.INFO, true));
        states.add(new OPatchState(8, 72, 80, "Back up for rollback", OLogger.INFO, false));
        states.add(new OPatchState(9, 101, 101, "Pre-script processing", OLogger.INFO, true));
        states.add(new OHPatchForApplyState());
        states.add(new OHPatchForRollbackState());
        states.add(new OPatchState(11, 201, 201, "Post-script processing", OLogger.INFO, true));
        states.add(new OPatchState(12, 115, 130, "Update inventory for apply", OLogger.INFO, true));
        states.add(new OPatchState(13, 202, 210, "Run custom SQL file", OLogger.INFO, false));
        states.add(new OPatchState(14, 203, 210, "RAC propagation", OLogger.INFO, false));
        states.add(new OPatchState(15, 40, 45, "Install OCM", OLogger.INFO, false));
        states.add(new OPatchState(16, 40, 45, "Configure OCM", OLogger.INFO, false));
    }

    public OPatchState getCurrentState()
    {
        return currentState;
    }

    public void setCurrentState(String stateName)
    {
        setCurrentState(stateName, true);
    }

    /**
     * Enters the named step, logging it when log is true. An unknown name enters a step of
     * order 0 with the current error code.
     */
    public void setCurrentState(String stateName, boolean log)
    {
        // The linear search is by exact, case-sensitive name.
        OPatchState next = null;
        for (OPatchState s : states)
        {
            if (s.getStateName().equals(stateName))
            {
                next = s;
                break;
            }
        }
        if (next == null)
        {
            // The new step is added to the list so a later entry under the same name reuses it.
            next = new OPatchState(0, currentState.getCurrentErrorCode(), 0, stateName, OLogger.INFO, false);
            states.add(next);
        }
        // The code is reset on every entry, so a code set on an earlier pass through this step
        // does not carry over.
        next.resetErrorCode();
        currentState = next;
        if (log)
            OLogger.printlnOnLog(next.getLogLevel(), "OPatch now in step \"" + stateName + "\"");
    }

    /** Records the failure code of the current step; it is also the exit code of OPatch. */
    public void setErrorCode(int code)
    {
        currentState.setCurrentErrorCode(code);
        // The exit code changes together with the step's code. returnToNonChangeState resets the
        // step but leaves the exit code as it is.
        OPatchEnv.setOpatchExitCode(code);
    }

    /** Back to the start step, when nothing was changed and the exit code is set directly. */
    public void returnToNonChangeState()
    {
        initialState.resetErrorCode();
        currentState = initialState;
    }

    /** Logs the steps run for every patch. */
    public void printMandatoryStates(String oracleHome, PatchObject[] patchObjects)
    {
        StringBuffer buff = new StringBuffer("OPatch will run the following steps:");
        for (OPatchState s : states)
        {
            if (s.isMandatory())
                buff.append("\n  ").append(s.getStateName());
        }
        OLogger.printlnOnLog(OLogger.INFO, buff.toString());
    }

    /** Logs the steps after the current one, each with what it will do for these patches. */
    public void printFollowingStates(String oracleHome, PatchObject[] patchObjects,
            IIPMReadServices readServices)
    {
        StringBuffer buff = new StringBuffer("OPatch will run the following steps next:");
        for (OPatchState s : states)
        {
            if (s.getStateOrder() <= currentState.getStateOrder())
                continue;
            // Only one of the two patching steps is listed: the apply step for apply and napply,
            // the rollback step otherwise.
            boolean apply = OPatchEnv.getSessionName() != null && OPatchEnv.isApplyOrNApplySession();
            if ((apply && s instanceof OHPatchForRollbackState) || (!apply && s instanceof OHPatchForApplyState))
                continue;
            buff.append("\n  ").append(s.getStateName());
            String msg = "";
            try
            {
                msg = s.getStateAssociatedMessage(oracleHome, patchObjects);
            }
            catch (RuntimeException e)
            {
                // A step whose details fail is still listed, only without them.
                OLogger.debug("OPatchStateManager: no details for " + s.getStateName() + ": " + e.getMessage());
            }
            if (msg != null && !msg.equals(""))
                buff.append(": ").append(msg);
        }
        OLogger.printlnOnLog(OLogger.INFO, buff.toString());
    }
}
