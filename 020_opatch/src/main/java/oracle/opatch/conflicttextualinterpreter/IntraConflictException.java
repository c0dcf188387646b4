package oracle.opatch.conflicttextualinterpreter;

/**
 * Patches being applied conflict with each other.
 */
public class IntraConflictException extends OPatchValidationException
{
    /**
     * Only a message is kept, unlike the composite exceptions, which also carry patches.
     */
    public IntraConflictException(String msg)
    {
        super(msg);
    }
}
