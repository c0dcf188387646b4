package oracle.sysman.oii.oiil;

/**
 * The failure stops the installation, with a message for the user.
 */
public class OiilExceptionFailure extends OiilExceptionHandler
{
    private final String m_failMsg;

    /**
     * failMsg is the message the user is shown when the installation stops.
     */
    public OiilExceptionFailure(String name, String failMsg)
    {
        super(name);
        m_failMsg = failMsg;
    }

    public String getFailMsg()
    {
        return m_failMsg;
    }
}
