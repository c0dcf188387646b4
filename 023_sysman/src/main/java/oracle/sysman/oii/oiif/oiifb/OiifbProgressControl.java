package oracle.sysman.oii.oiif.oiifb;

/**
 * Lets the user cancel a running phase: once cancelled it cannot go on, and the cancel condition
 * says whether the whole session (true) or only the current part (false) is cancelled.
 */
public class OiifbProgressControl
{
    /**
     * volatile, so a cancel from another thread is seen by the thread polling canContinue.
     */
    private volatile Boolean m_cancelCondition;

    public void cancel(boolean wholeSession)
    {
        // A later cancel overwrites the condition; nothing resets it to null.
        m_cancelCondition = Boolean.valueOf(wholeSession);
    }

    public boolean canContinue()
    {
        return m_cancelCondition == null;
    }

    public Object getCancelCondition()
    {
        return m_cancelCondition;
    }
}
