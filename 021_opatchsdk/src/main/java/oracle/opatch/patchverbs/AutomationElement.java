package oracle.opatch.patchverbs;

/**
 * One step of a patch's automation file; a pre step runs before the patch's files are applied.
 */
public class AutomationElement implements Cloneable
{
    /**
     * A step made with the no-argument constructor is not a pre step.
     */
    protected boolean preAction = false;

    public AutomationElement()
    {
    }

    public AutomationElement(boolean preAction)
    {
        this.preAction = preAction;
    }

    public boolean isPreAction()
    {
        return preAction;
    }

    /**
     * This is a shallow copy, so subclass reference fields are shared with the clone. The catch
     * cannot fire because the class implements Cloneable.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
