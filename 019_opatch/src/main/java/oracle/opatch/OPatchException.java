package oracle.opatch;

/**
 * A failure of an OPatch operation reported to its caller.
 */
public class OPatchException extends RuntimeException
{
    /**
     * Unchecked, so it passes through methods that declare no exceptions.
     */
    public OPatchException(String message)
    {
        super(message);
    }

    public OPatchException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public OPatchException(Throwable cause)
    {
        super(cause);
    }
}
