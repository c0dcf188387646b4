package oracle.opatch.opatchext;

/**
 * A component of an Oracle Home handed to the conflict check of the SDK: name, version and
 * whether it is installed.
 */
public class OHComponent
{
    private final String name;
    private final String version;
    private final boolean installed;

    /**
     * All fields are final; each value is fixed when the component is created.
     */
    public OHComponent(String name, String version, boolean installed)
    {
        this.name = name;
        this.version = version;
        this.installed = installed;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isInstalled()
    {
        return installed;
    }
}
