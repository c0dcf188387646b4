package oracle.opatch.conflicttextualinterpreter.cbcc;

/**
 * Nothing to check: the patches share no bug for the file.
 */
public class CbccNoOpException extends CbccException
{
    /**
     * A catch of CbccException also catches this, so catch it first to tell the cases apart.
     */
    public CbccNoOpException(String msg)
    {
        super(msg);
    }
}
