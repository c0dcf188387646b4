package oracle.opatch;

/**
 * A patch, file or entry that was looked for is not there.
 */
public class NotFoundException extends Exception
{
    /**
     * A checked exception, so callers must catch or declare it when an item is missing.
     */
    public NotFoundException(String message)
    {
        super(message);
    }

    public NotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NotFoundException(Throwable cause)
    {
        super(cause);
    }
}
