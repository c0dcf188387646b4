package oracle.opatch;

/**
 * A WebLogic patch a patch needs (or that is found in a WebLogic home), and whether it is
 * required or was found missing.
 */
public class WLSPatch
{
    private String patchID;
    private boolean required;
    /**
     * A patch starts as not missing. Whether it is required is fixed in the constructor.
     */
    private boolean missing = false;

    public WLSPatch(String patchID, boolean required)
    {
        this.patchID = patchID;
        this.required = required;
    }

    public String getPatchID()
    {
        return patchID;
    }

    public boolean isRequired()
    {
        return required;
    }

    public boolean isMissing()
    {
        return missing;
    }

    public void setMissing(boolean missing)
    {
        this.missing = missing;
    }
}
