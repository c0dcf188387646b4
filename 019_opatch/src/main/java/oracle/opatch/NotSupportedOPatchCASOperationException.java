package oracle.opatch;

/**
 * The operation is not supported when patching over a content-addressed store (CAS).
 */
public class NotSupportedOPatchCASOperationException extends RuntimeException
{
    /**
     * Unchecked, so it can pass through methods that declare no exceptions and reach the caller.
     */
    public NotSupportedOPatchCASOperationException(String message)
    {
        super(message);
    }

    public NotSupportedOPatchCASOperationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NotSupportedOPatchCASOperationException(Throwable cause)
    {
        super(cause);
    }
}
