package oracle.sysman.oii.oiif.oiifb;

/**
 * Raised when an installer operation is cancelled before it completes.
 */
public class OiifbCancelException extends Exception
{
    private final boolean m_bCancelSession;

    public OiifbCancelException(String message)
    {
        // A cancel given only a message cancels the whole session.
        this(message, true);
    }

    /**
     * @param cancelSession whether the whole session is cancelled, not only the current part
     */
    public OiifbCancelException(String message, boolean cancelSession)
    {
        super(message);
        m_bCancelSession = cancelSession;
    }

    public boolean isCancelSession()
    {
        return m_bCancelSession;
    }
}
