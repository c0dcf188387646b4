package oracle.opatch.conflicttextualinterpreter;

/**
 * Thrown by a planning step when the patches cannot be planned at all.
 */
public class OPatchValidationException extends Exception
{
    /**
     * msg becomes the exception message unchanged.
     */
    public OPatchValidationException(String msg)
    {
        super(msg);
    }
}
