package oracle.opatch.ipm;

/**
 * Entry to the inventory services of OPatch: read, read-write and auxiliary.
 */
public enum IPM
{
    /**
     * The single enum constant gives one entry point; the services are fetched anew on each getter
     * call.
     */
    INSTANCE;

    public IIPMReadServices getReadServices()
    {
        return IPMReadServices.getInstance();
    }

    public IIPMRWServices getRWServices()
    {
        return IPMRWServices.getInstance();
    }

    public IIPMAuxServices getAuxServices()
    {
        return IPMAuxServices.getInstance();
    }

    /**
     * Drops the services and their cached inventories; a held lock stays until released.
     */
    public static void destroyObject()
    {
        // Read-write services are dropped first, then read, then auxiliary.
        IPMRWServices.destroyObject();
        IPMReadServices.destroyObject();
        IPMAuxServices.destroyObject();
    }
}
