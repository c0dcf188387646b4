package oracle.sysman.oii.oiii;

/**
 * A file a one-off patched: either a member of an owner file (an archive or jar, by its full
 * path), or a file of a folder below the home.
 */
public class OiiiFileMapFileEntry
{
    private String filePath;
    private String ownerFilePath;
    private String parentDirPath;

    /**
     * Values are stored as given; which of the two paths is null is not checked here.
     */
    public OiiiFileMapFileEntry(String filePath, String ownerFilePath, String parentDirPath)
    {
        this.filePath = filePath;
        this.ownerFilePath = ownerFilePath;
        this.parentDirPath = parentDirPath;
    }

    public String getFilePath()
    {
        return filePath;
    }

    /**
     * The archive or jar holding the file; null for a plain file.
     */
    public String getOwnerFilePath()
    {
        return ownerFilePath;
    }

    /**
     * The folder of a plain file, below the home; null for a member of an owner file.
     */
    public String getParentDirPath()
    {
        return parentDirPath;
    }
}
