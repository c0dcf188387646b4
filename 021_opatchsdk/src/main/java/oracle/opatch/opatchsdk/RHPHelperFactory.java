package oracle.opatch.opatchsdk;

/**
 * Factory class to get the RHPhelper Object
 */
abstract public class RHPHelperFactory
{
    private static RHPHelper rhpHelper = null;

    /**
     * Synchronized so that concurrent first calls create only one shared RHPHelperImpl.
     */
    public static synchronized RHPHelper getInstance()
    {
        if(rhpHelper == null)
        {
            rhpHelper = new RHPHelperImpl();
        }
        return rhpHelper;
    }

}
