package oracle.sysman.oii.oiii;

/**
 * The disk of a stage that holds the next files was not found.
 */
public class OiiiDiskNotFoundException extends Exception
{
    /**
     * A checked exception, so readers of stage files must catch or declare it.
     */
    public OiiiDiskNotFoundException(String message)
    {
        super(message);
    }
}
