package oracle.opatch.ops;

/**
 * Entry to the OPatch support services: OPS.INSTANCE.getSupportServices().
 */
public enum OPS
{
    /**
     * Enum singleton: one SupportServices, made when the enum class is initialised.
     */
    INSTANCE;

    private final SupportServices supportServices = new SupportServices();

    public SupportServices getSupportServices()
    {
        return supportServices;
    }
}
