package oracle.opatch;

/**
 * A patch component the home has, but at another version than the patch is for.
 */
public class PatchComponentVersionMismatch extends PatchComponent
{
    private final String foundVersion;

    public PatchComponentVersionMismatch(String name, String version, String foundVersion,
                                         boolean required)
    {
        super(name, version, required);
        // getVersion() keeps the version the patch wants; foundVersion is the installed one, and
        // the message shows both.
        this.foundVersion = foundVersion;
    }

    public String toString()
    {
        return "Component \"" + getName() + "\" is installed at version \"" + foundVersion
            + "\", the patch is for version \"" + getVersion() + "\".";
    }
}
