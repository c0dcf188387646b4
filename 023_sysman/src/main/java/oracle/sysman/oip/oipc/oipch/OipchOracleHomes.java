package oracle.sysman.oip.oipc.oipch;

import java.io.IOException;

import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiInstallInventory;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;

/**
 * The homes installed on the host, as its central inventory records them.
 */
public class OipchOracleHomes
{
  /**
   * The central inventory the inventory pointer file names; null when there is none.
   */
  public OiiiInstallInventory getInstallInventory()
  {
    String sLoc = new OiipgPropertyLoader().getLocationFileLoc();
    try
    {
      // A location file that cannot be read gives null, the same as having no location file.
      return (sLoc == null) ? null : OiiiInstallAreaControl.getInstance(sLoc).getInstallInventory();
    }
    catch (IOException e)
    {
      return null;
    }
  }
}
