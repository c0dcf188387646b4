package oracle.opatch;

/**
 * One application directory of a sparse-copy patch in the shadow home: the working directory it
 * had and the new version directory made for the patch. Shared by the pre and post actions of the
 * patches of one branch.
 */
public class SparseCopyContext
{
    private String appDir;

    /** relative to the home; "" when the application had no working directory */
    private String oldWorkingDir;

    /**
     * This is appDir plus a separator plus the version. The post action takes the version back as
     * the text after that separator.
     */
    private String newWorkingDir;

    /** set once the version pointers of the directory have been moved to the new version */
    private boolean switched = false;

    public SparseCopyContext(String appDir, String oldWorkingDir, String newWorkingDir)
    {
        this.appDir = appDir;
        this.oldWorkingDir = oldWorkingDir;
        this.newWorkingDir = newWorkingDir;
    }

    public String getAppDir()
    {
        return appDir;
    }

    public String getOldWorkingDir()
    {
        return oldWorkingDir;
    }

    public String getNewWorkingDir()
    {
        return newWorkingDir;
    }

    public boolean isSwitched()
    {
        return switched;
    }

    /**
     * There is no way to clear it. This keeps the post action from moving the pointers of a
     * directory twice.
     */
    public void setSwitched()
    {
        switched = true;
    }
}
