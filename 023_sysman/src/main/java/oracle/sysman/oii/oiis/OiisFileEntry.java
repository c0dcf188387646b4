package oracle.sysman.oii.oiis;

/**
 * A file (or folder) a file group puts into the home.
 */
public class OiisFileEntry extends OiisPathEntry
{
    /**
     * True when the entry is a folder rather than a file.
     */
    private final boolean m_bDirectory;

    public OiisFileEntry(String destination, boolean directory)
    {
        super(destination);
        m_bDirectory = directory;
    }

    public boolean isDirectoryEntry()
    {
        return m_bDirectory;
    }
}
