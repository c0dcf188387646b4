package oracle.opatch;

/**
 * Work a patch does in the shadow home before or after its files are patched in phase one.
 */
public interface ICustomizedActions
{
    public ICustomizedActionResults run();
}
