package oracle.sysman.oip.oipc.oipch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import oracle.sysman.oii.oiip.oiipg.OiipgMemory;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;

/**
 * Creates the system of this Linux host: memory and swap (/proc/meminfo), CPUs (/proc/cpuinfo),
 * environment, the current user and its group, network and cluster details.
 */
class OipchLinuxSystemCreator extends OipchSystemCreator
{
  OipchLinuxSystemCreator(int iPlatID)
  {
    super(iPlatID);
  }

  protected OipchSystem createSystem()
  {
    OipchSystem oSystem = new OipchSystem();
    updateMemoryInfo(oSystem);
    OipchMemory oSwap = new OipchMemory();
    // The swap total is taken to be in KB.
    oSwap.setSize(OiipgMemory.getTotalSwapSpace(), OipchMemory.KB);
    oSystem.setSwapSpace(oSwap);
    updateCPUInfo(oSystem);
    updateEnvVarsInfo(oSystem);
    updateUserAndGroup(oSystem, System.getProperty("user.name"));
    updateNetworkDetails(oSystem);
    updateClusterInfo(oSystem);
    return oSystem;
  }

  /**
   * The user with its primary group (from id -gn; null when that fails).
   */
  public OipchUser updateUserAndGroup(OipchSystem oSystem, String sUser)
  {
    String sGroup = null;
    try
    {
      // On IOException the group stays null, and the writer then leaves out GROUP.
      sGroup = OiixEnvironmentOps.ssgetCurrentActiveUserGroupux(sUser);
    }
    catch (IOException e)
    {
      // group unknown
    }
    OipchUser oUser = new OipchUser(sUser, sGroup);
    oSystem.setUser(oUser);
    return oUser;
  }

  /**
   * One CPU per "processor" entry of /proc/cpuinfo, with its vendor_id (else its model name, else
   * its CPU implementer) and its "cpu MHz" (0 where not given).
   */
  private void updateCPUInfo(OipchSystem oSystem)
  {
    List<String> oLines;
    try
    {
      oLines = Files.readAllLines(Paths.get("/proc/cpuinfo"));
    }
    catch (IOException e)
    {
      return;
    }
    // The added blank line ends the last entry, so the final processor is counted even when the
    // file does not end in a blank line.
    oLines.add("");
    String sVendor = null;
    String sModel = null;
    long lSpeed = 0;
    boolean bProcessor = false;
    // "model name" always replaces an earlier value; "CPU implementer" is taken only when no model
    // was seen yet in the entry.
    for (String sLine : oLines)
    {
      // A line without ':' is all key with an empty value; a blank one ends the entry.
      int i = sLine.indexOf(':');
      String sKey = (i < 0) ? sLine.trim() : sLine.substring(0, i).trim();
      String sValue = (i < 0) ? "" : sLine.substring(i + 1).trim();
      if (sKey.length() == 0)
      {
        // An entry without a "processor" line adds no CPU.
        if (bProcessor)
          oSystem.addCPU(new OipchCPU((sVendor != null) ? sVendor : sModel, lSpeed, "MHz"));
        sVendor = sModel = null;
        lSpeed = 0;
        bProcessor = false;
      }
      else if (sKey.equals("processor"))
        bProcessor = true;
      else if (sKey.equals("vendor_id"))
        sVendor = sValue;
      else if (sKey.equals("model name") || (sKey.equals("CPU implementer") && (sModel == null)))
        sModel = sValue;
      else if (sKey.equals("cpu MHz"))
        lSpeed = Math.round(Double.parseDouble(sValue));
    }
  }
}
