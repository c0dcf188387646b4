package oracle.sysman.oii.oiif.oiifm;

import oracle.sysman.oii.oiif.oiifw.OiifwActionsPhaseWCDE;

/**
 * Cancels the actions phase when the user cancels from a progress window.
 */
public class OiifmProgressCancelHandler
{
    private OiifwActionsPhaseWCDE actionsPhase;

    public OiifmProgressCancelHandler(OiifwActionsPhaseWCDE actionsPhase)
    {
        this.actionsPhase = actionsPhase;
    }

    public void cancel()
    {
        // This only marks the phase cancelled, so it stops before its next home rather than at
        // once.
        actionsPhase.cancel();
    }
}
