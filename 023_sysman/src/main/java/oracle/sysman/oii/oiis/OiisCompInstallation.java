package oracle.sysman.oii.oiis;

/**
 * A component being installed by a session, with its variables.
 */
public class OiisCompInstallation
{
    private OiisCompContext context;

    public OiisCompInstallation(OiisCompContext context)
    {
        this.context = context;
    }

    public OiisCompContext getContext()
    {
        return context;
    }
}
