package oracle.sysman.oip.oipc.oipcp;

import oracle.sysman.oii.oiif.oiifr.OiifrProgressActionListener;

/**
 * Reports a run of prerequisite checks, as one phase, to a progress listener: the phase starts
 * with the first check, each check sets the status to its name and adds its share of the
 * percentage, and the phase is done after the last check. Reports nothing without a listener.
 */
public class OipcpPrereqProgress implements OipcpIPrereqListener
{
    private int phase;
    private OiifrProgressActionListener uiListener;
    private int count;
    private int executed;
    private int percent;

    private OipcpPrereqProgress(int phase, OiifrProgressActionListener uiListener)
    {
        this.phase = phase;
        this.uiListener = uiListener;
    }

    /**
     * The reporter of the given phase to the listener (may be null).
     */
    public static OipcpPrereqProgress getPrereqProgress(int phase, OiifrProgressActionListener uiListener)
    {
        return new OipcpPrereqProgress(phase, uiListener);
    }

    public void prereqsStarted(String entryPoint, int count)
    {
        this.count = count;
        // Reset so that one reporter can follow several runs.
        executed = 0;
        percent = 0;
        if (uiListener != null)
        {
            uiListener.onStartPhase(phase);
        }
    }

    public void checkExecuted(OipcpPrerequisiteCheck check)
    {
        executed++;
        // The integer percentage of checks done. With 3 checks it goes 33, 66, 100, so the added
        // steps 33, 33 and 34 sum to exactly 100.
        int newPercent = (count == 0) ? 100 : executed * 100 / count;
        if (uiListener != null)
        {
            uiListener.setStatus(check.getTitle());
            // Adds only the growth since the last check, so the steps of a full run add up to 100.
            uiListener.addPercentage(newPercent - percent);
        }
        percent = newPercent;
    }

    public void prereqsCompleted(OipcpIPrereqResultsSummary summary)
    {
        if (uiListener != null)
        {
            uiListener.onDonePhase(phase);
        }
    }
}
