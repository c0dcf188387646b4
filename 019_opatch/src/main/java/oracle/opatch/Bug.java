package oracle.opatch;

/**
 * A bug a patch fixes: its number and description.
 */
public class Bug
{
    private String bugID;
    private String desc;

    public Bug(String bugID, String desc)
    {
        this.bugID = bugID;
        this.desc = desc;
    }

    public String getBugID()
    {
        return bugID;
    }

    public String getDesc()
    {
        return desc;
    }

    /**
     * Gives only the bug number, so printing a Bug or a list of them shows ids without
     * descriptions.
     */
    public String toString()
    {
        return bugID;
    }
}
