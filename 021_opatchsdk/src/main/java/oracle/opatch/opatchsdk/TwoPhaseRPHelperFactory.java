package oracle.opatch.opatchsdk;

/**
 * The {@code TwoPhaseRPHelperFactory} class is used to get one instance of
 * {@code TwoPhaseRPHelper} object.
 */
public abstract class TwoPhaseRPHelperFactory
{
    /**
     * Created on the first call to getInstance and then shared by every caller for the life of the
     * class loader.
     */
    private static TwoPhaseRPHelper rrprollingHelper = null;

    /**
     * Gets one instance of {@code TwoPhaseRPHelper} object.
     *
     * @return the {@code TwoPhaseRPHelper} object
     */
    public synchronized static TwoPhaseRPHelper getInstance()
    {
        // The method is synchronized, so concurrent first calls cannot create two instances.
        if (rrprollingHelper == null)
        {
            rrprollingHelper = new TwoPhaseRPHelperImpl();
        }
        return rrprollingHelper;
    }
}
