package oracle.opatch.ipm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.opatch.OPatchEnv;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;

/**
 * A session on the central inventory of an Oracle home. The inventory is found through the
 * pointer file (oraInst.loc): the one OPatch recognised (-invPtrLoc, or the platform default),
 * else the oraInst.loc of the home itself. A new session reads the inventory files afresh.
 */
public class OUIInventorySession
{
    private String inventoryLocation;
    private OiiiInstallAreaControl installAreaControl;

    OUIInventorySession(String oracleHomePath) throws IOException
    {
        // Order of lookup: the -invPtrLoc given to OPatch, then the platform default when
        // readable, then oraInst.loc in the home.
        String ptr = OPatchEnv.getInvPtrLoc();
        if (ptr == null || ptr.length() == 0)
        {
            ptr = OiipgPropertyLoader.getUnixPtrFileLoc();
            if (ptr == null || !Files.isReadable(Paths.get(ptr)))
            {
                ptr = oracleHomePath + File.separator + "oraInst.loc";
            }
        }
        // The chosen pointer is checked again, which covers a given -invPtrLoc and the home's own
        // file.
        if (!Files.isReadable(Paths.get(ptr)))
        {
            throw new IOException("The inventory pointer file " + ptr + " does not exist or is not readable.");
        }
        inventoryLocation = new OiipgPropertyLoader().getLocationFileLoc(ptr);
        if (inventoryLocation == null)
        {
            throw new IOException("The inventory pointer file " + ptr + " names no inventory location (inventory_loc).");
        }
        // Reset before getInstance so this session reads the inventory files afresh.
        OiiiInstallAreaControl.reset();
        installAreaControl = OiiiInstallAreaControl.getInstance(inventoryLocation);
    }

    public OiiiInstallAreaControl getInstallAreaControl()
    {
        return installAreaControl;
    }

    public String getInventoryLocation()
    {
        return inventoryLocation;
    }

    /**
     * Ends the session; it gives no inventory afterwards.
     */
    public void endSession()
    {
        // After this, getInstallAreaControl returns null.
        installAreaControl = null;
        OUISessionManager.sessionEnded(this);
    }
}
