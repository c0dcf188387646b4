package oracle.opatch.ops;

import oracle.opatch.OPatchException;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;

/**
 * Answers which features this OPatch and the current Oracle Home support, from what EnvInfo
 * finds on the class path and in the home.
 */
public class SupportServices
{
    private final EnvInfo envInfo = new EnvInfo();

    /**
     * Off by default; only setFileBusyPatching turns it on.
     */
    private boolean fileBusyPatching = false;

    SupportServices()
    {
    }

    public boolean isSupport(Feature feature)
    {
        switch (feature)
        {
        case CAS:
            return envInfo.isCASJarExists();
        case OUI_BASED:
        // SYMBOL is answered by the same installer check as OUI_BASED.
        case SYMBOL:
            return envInfo.isOUIExists();
        case IOC:
            return envInfo.isIOCSupported();
        case FA_TWO_PHASE:
            return envInfo.getModelCode() == PatchingModel.SNOWBALL;
        // A constant with no case here is reported as unsupported.
        default:
            return false;
        }
    }

    /**
     * A patch built for in-house testing: its unique patch ID is a negative number, which
     * released patches never carry.
     */
    public boolean isInHouseTestingPatchWithUPI(PatchObject patchObject)
    {
        String upi = patchObject.getPatchUniqID();
        if (upi == null)
            return false;
        try
        {
            // Blanks are trimmed first. "-42" gives true; "0" and "42" give false; non-numeric
            // text gives false.
            return Long.parseLong(upi.trim()) < 0;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /** Patching of files in use (busy files); only with the home's installer present. */
    public void setFileBusyPatching(boolean fileBusyPatching) throws OPatchException
    {
        // Turning it off is always allowed. Turning it on needs the installer, and a refusal
        // leaves the flag as it was.
        if (fileBusyPatching && !isSupport(Feature.OUI_BASED))
            throw new OPatchException("Busy file patching needs an Oracle Home with an installer.");
        this.fileBusyPatching = fileBusyPatching;
    }

    public boolean isFileBusyPatching()
    {
        return fileBusyPatching;
    }
}
