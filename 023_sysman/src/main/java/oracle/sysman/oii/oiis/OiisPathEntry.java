package oracle.sysman.oii.oiis;

/**
 * An entry of a file group: a path in the home, written with variables such as %ORACLE_HOME%.
 */
public class OiisPathEntry
{
    /**
     * The destination is kept as given, with its variables unresolved.
     */
    private final String m_destination;

    public OiisPathEntry(String destination)
    {
        m_destination = destination;
    }

    public String getDestination()
    {
        return m_destination;
    }
}
