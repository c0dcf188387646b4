package oracle.opatch;

/**
 * An online (hot) patch operation failed; OPatch then exits with getErrorCode().
 */
public class OnlinePatchException extends RuntimeException
{
    /**
     * Unchecked, so methods that throw it need not declare it.
     */
    public OnlinePatchException(String message)
    {
        super(message);
    }

    public OnlinePatchException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public OnlinePatchException(Throwable cause)
    {
        super(cause);
    }

    /** Exit code of OPatch when an online patch operation fails. */
    static final int ONLINE_PATCH_ERROR = 73;

    public static int getErrorCode()
    {
        return ONLINE_PATCH_ERROR;
    }
}
