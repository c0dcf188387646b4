package oracle.opatch.conflicttextualinterpreter.cbcc;

/**
 * Two patches' common file cannot be resolved by content (CBCC).
 */
public class CbccException extends Exception
{
    /**
     * CbccNoOpException extends this for the case with nothing to check.
     */
    public CbccException(String msg)
    {
        super(msg);
    }
}
