package oracle.sysman.oii.oiil;

/**
 * An installer action failed: the name of the failure (which exception handlers are chosen by),
 * its text and its severity (-1 for one that cannot be ignored).
 */
public class OiilActionException extends Exception
{
    private final String m_name;
    private final int m_severity;

    /**
     * The name is kept apart from the message, so handlers can be chosen by it whatever the text
     * says.
     */
    public OiilActionException(String name, String message, int severity)
    {
        super(message);
        m_name = name;
        m_severity = severity;
    }

    public String getExceptionName()
    {
        return m_name;
    }

    public String getExceptionString()
    {
        return getMessage();
    }

    public int getExceptionSeverity()
    {
        return m_severity;
    }
}
