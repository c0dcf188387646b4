package oracle.opatch.nio;

/**
 * Handed to the repository file system: the name under which it keeps the memento of the patch
 * being applied.
 */
public class PatchMementoWrapper
{
    /**
     * Null until it is set.
     */
    private String patchMementoName;

    public void setPatchMementoName(String patchMementoName)
    {
        this.patchMementoName = patchMementoName;
    }

    public String getPatchMementoName()
    {
        return patchMementoName;
    }
}
