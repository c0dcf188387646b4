package oracle.opatch;

/**
 * A component a patch upgrades from one version to another; included when the home has the
 * component at the from-version.
 */
public class UpdateComponent
{
    private String compName;
    private String fromVersion;
    private String toVersion;
    /**
     * A component starts as included until setIncluded(false) is called.
     */
    private boolean included = true;

    public UpdateComponent(String compName, String fromVersion, String toVersion)
    {
        this.compName = compName;
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
    }

    public String getCompName()
    {
        return compName;
    }

    public String getFromVersion()
    {
        return fromVersion;
    }

    public String getToVersion()
    {
        return toVersion;
    }

    public boolean isIncluded()
    {
        return included;
    }

    public void setIncluded(boolean included)
    {
        this.included = included;
    }
}
