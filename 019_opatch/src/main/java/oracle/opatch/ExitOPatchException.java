package oracle.opatch;

/**
 * Ends the OPatch session; isSysmodFailed tells whether modifying the system failed.
 */
public class ExitOPatchException extends RuntimeException
{
    public ExitOPatchException(String message)
    {
        super(message);
    }

    public ExitOPatchException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ExitOPatchException(Throwable cause)
    {
        super(cause);
    }

    private boolean sysmodFailed = false;

    public boolean isSysmodFailed()
    {
        return sysmodFailed;
    }
}
