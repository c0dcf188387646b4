/*
 * Collects a host's system data in fields that the creators fill through the setters and addCPU
 * after building it with new. The memory, user, network and cluster values are plain references
 * with no checks. The runlevel methods return fixed values.
 */
package oracle.sysman.oip.oipc.oipch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The system of a host: memory, swap, CPUs, environment, user, network and cluster details.
 * Runlevels are not read on any platform here, so they are never initialized.
 */
public class OipchSystem
{
  /**
   * The three memory fields, the user, the network details and the cluster details stay null until
   * their setters run, so readers must allow for null.
   */
  private OipchMemory m_oAvailableMemory;
  private OipchMemory m_oPhysicalMemory;
  private OipchMemory m_oSwapSpace;
  /**
   * Starts empty; getCPUs iterates this live list, so calling addCPU during an iteration makes
   * that iterator throw ConcurrentModificationException on its next step.
   */
  private List<OipchCPU> m_oCPUs = new ArrayList<OipchCPU>();
  /**
   * Made here and never replaced, as there is no setter: callers fill the object that
   * getEnvironmentDetails returns.
   */
  private OipchEnvironmentDetails m_oEnvDetails = new OipchEnvironmentDetails();
  private OipchUser m_oUser;
  private OipchNetworkDetails m_oNetworkDetails;
  private OipchClusterDetails m_oClusterDetails;

  public OipchMemory getAvailableMemory()
  {
    return m_oAvailableMemory;
  }

  public void setAvailableMemory(OipchMemory oMemory)
  {
    m_oAvailableMemory = oMemory;
  }

  public OipchMemory getPhysicalMemory()
  {
    return m_oPhysicalMemory;
  }

  public void setPhysicalMemory(OipchMemory oMemory)
  {
    m_oPhysicalMemory = oMemory;
  }

  public OipchMemory getSwapSpace()
  {
    return m_oSwapSpace;
  }

  public void setSwapSpace(OipchMemory oMemory)
  {
    m_oSwapSpace = oMemory;
  }

  public Iterator getCPUs()
  {
    return m_oCPUs.iterator();
  }

  public void addCPU(OipchCPU oCPU)
  {
    m_oCPUs.add(oCPU);
  }

  public OipchEnvironmentDetails getEnvironmentDetails()
  {
    return m_oEnvDetails;
  }

  public OipchUser getUser()
  {
    return m_oUser;
  }

  public void setUser(OipchUser oUser)
  {
    m_oUser = oUser;
  }

  public OipchNetworkDetails getNetworkDetails()
  {
    return m_oNetworkDetails;
  }

  public void setNetworkDetails(OipchNetworkDetails oNetworkDetails)
  {
    m_oNetworkDetails = oNetworkDetails;
  }

  public OipchClusterDetails getClusterDetails()
  {
    return m_oClusterDetails;
  }

  public void setClusterDetails(OipchClusterDetails oClusterDetails)
  {
    m_oClusterDetails = oClusterDetails;
  }

  /**
   * Always false, with no field behind it; getCurrentRunlevel and getDefaultRunlevel likewise
   * always return null.
   */
  public boolean areRunlevelsInitialized()
  {
    return false;
  }

  public String getCurrentRunlevel()
  {
    return null;
  }

  public String getDefaultRunlevel()
  {
    return null;
  }
}
