package oracle.sysman.oii.oiil;

/**
 * The user is told of the failure and chooses: retry and/or go on (ignore), as allowed, or stop.
 */
public class OiilExceptionDlg extends OiilExceptionHandler
{
    private final String m_errMsg;
    private final boolean m_bRetry;
    private final boolean m_bContinue;

    /**
     * retry and cont say whether retrying and going on may be offered to the user; errMsg is kept
     * as given for the dialog.
     */
    public OiilExceptionDlg(String name, String errMsg, boolean retry, boolean cont)
    {
        super(name);
        m_errMsg = errMsg;
        m_bRetry = retry;
        m_bContinue = cont;
    }

    public String getErrMsg()
    {
        return m_errMsg;
    }

    public boolean getRetry()
    {
        return m_bRetry;
    }

    public boolean getContinue()
    {
        return m_bContinue;
    }
}
