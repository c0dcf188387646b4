package oracle.opatch.opatchsdk;

/**
 * The {@code RURHelperFactory} class is used to get one instance of {@code RURHelper}
 * object.
 */
public abstract class RURHelperFactory
{
    /**
     * Created on the first call to getInstance and then shared by every caller for the life of the
     * class loader.
     */
    private static RURHelper rurHelper = null;

    /**
     * Gets one instance of {@code RURHelper} object.
     *
     * @return the {@code RURHelper} object
     */
    public synchronized static RURHelper getInstance()
    {
        // The method is synchronized, so concurrent first calls cannot create two instances.
        if (rurHelper == null)
        {
            rurHelper = new RURHelperImpl();
        }
        return rurHelper;
    }
}
