package oracle.opatch;

/**
 * The home cannot resolve a symbol a patch component needs.
 */
public class SymbolFailureException extends RuntimeException
{
    /**
     * This is unchecked, so the methods that throw it need not declare it.
     */
    public SymbolFailureException(String message)
    {
        super(message);
    }

    public SymbolFailureException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SymbolFailureException(Throwable cause)
    {
        super(cause);
    }
}
