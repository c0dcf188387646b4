package oracle.sysman.oii.oiii;

/**
 * The inventory of an area: the components installed in its homes.
 */
public abstract class OiiiAreaInventory
{
    /**
     * The entry of that component in the home of that index; null when it is not installed there.
     */
    public abstract Object getCompInvEntry(OiiiCompInstallID compID, int homeIndex);
}
