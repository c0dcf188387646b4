package oracle.opatch.conflicttextualinterpreter;

/**
 * A subset patch declares an overlay on its own superset.
 */
public class SubsetOverlaySupersetException extends OPatchValidationException
{
    /**
     * Validation builds msg naming both patches.
     */
    public SubsetOverlaySupersetException(String msg)
    {
        super(msg);
    }
}
