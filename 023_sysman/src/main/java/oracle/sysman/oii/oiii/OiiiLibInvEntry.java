package oracle.sysman.oii.oiii;

/**
 * An installer library recorded in an inventory, and where it is stored.
 */
public class OiiiLibInvEntry
{
    private OiiiLibraryID libraryID;
    private String location;

    public OiiiLibInvEntry(OiiiLibraryID libraryID, String location)
    {
        // The id is held, not copied, so a later optimizePlatList on it changes this entry's id
        // too.
        this.libraryID = libraryID;
        this.location = location;
    }

    public OiiiLibraryID getLibraryID()
    {
        return libraryID;
    }

    /**
     * The library file, absolute or relative to the inventory folder of its home.
     */
    public String getLocation()
    {
        return location;
    }
}
