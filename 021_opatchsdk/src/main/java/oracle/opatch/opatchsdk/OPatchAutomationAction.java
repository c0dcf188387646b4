package oracle.opatch.opatchsdk;

/**
 * Base of the automation actions (artifacts) of a patch that the SDK runs.
 */
public abstract class OPatchAutomationAction implements Cloneable
{
    /**
     * Tells whether the action runs before the patch is applied.
     */
    public abstract boolean isPreAction();

    @Override
    public Object clone()
    {
        // Cannot fail, as the class is Cloneable; the copy is shallow, so subclasses must copy
        // their mutable fields themselves.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
