package oracle.opatch.opatchsdk;

/**
 * The {@code RUHelperFactory} class is used to get one instance of {@code RUHelper}
 * object.
 */
public abstract class RUHelperFactory
{
    /**
     * Created on the first call to getInstance and then shared by every caller for the life of the
     * class loader.
     */
    private static RUHelper ruHelper = null;

    /**
     * Gets one instance of {@code RUHelper} object.
     *
     * @return the {@code RUHelper} object
     */
    public synchronized static RUHelper getInstance()
    {
        // The method is synchronized, so concurrent first calls cannot create two instances.
        if (ruHelper == null)
        {
            ruHelper = new RUHelperImpl();
        }
        return ruHelper;
    }
}
