package oracle.opatch.opatchsdk;

import oracle.opatch.ipm.InstalledComponent;

/**
 * A component installed in the Oracle Home, as the SDK shows it.
 */
public class OPatchInstalledComponent
{
    private final InstalledComponent ic;

    protected OPatchInstalledComponent(InstalledComponent ic)
    {
        // Must not be null: getName and getVersion call it unchecked.
        this.ic = ic;
    }

    public String getName()
    {
        return ic.getName();
    }

    public String getVersion()
    {
        return ic.getVersion();
    }

    /**
     * "InstalledComponent: name version"; callers replace the first word by their own label.
     */
    @Override
    public String toString()
    {
        return "InstalledComponent: " + getName() + " " + getVersion();
    }
}
