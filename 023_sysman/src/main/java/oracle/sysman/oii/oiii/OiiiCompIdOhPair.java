package oracle.sysman.oii.oiii;

/**
 * A component of a given Oracle home, by the home's index in the central inventory.
 */
public class OiiiCompIdOhPair
{
    private OiiiCompInstallID compInstallID;
    private int ohIndex;

    public OiiiCompIdOhPair(OiiiCompInstallID compInstallID, int ohIndex)
    {
        this.compInstallID = compInstallID;
        this.ohIndex = ohIndex;
    }

    public OiiiCompInstallID getCompInstallID()
    {
        return compInstallID;
    }

    /**
     * Returns the same value as getCompInstallID.
     */
    public OiiiCompInstallID getCompID()
    {
        return getCompInstallID();
    }

    public int getOHIndex()
    {
        return ohIndex;
    }
}
