package oracle.opatch;

/**
 * A patch component the home does not have.
 */
public class PatchComponentMissing extends PatchComponent
{
    public PatchComponentMissing(String name, String version, boolean required)
    {
        // Carries only name, version and whether the component is required.
        super(name, version, required);
    }

    public String toString()
    {
        return "Component \"" + getName() + "\", version \"" + getVersion() + "\" is not installed.";
    }
}
