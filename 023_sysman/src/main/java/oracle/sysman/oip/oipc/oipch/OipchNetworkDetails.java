/*
 * Holds the host name, host address and network interfaces as plain fields that the setters store
 * without any check.
 */
package oracle.sysman.oip.oipc.oipch;

import java.util.ArrayList;
import java.util.List;

/**
 * The host name, its address and the network interfaces (OipchNIC) of the host.
 */
public class OipchNetworkDetails
{
  private String m_sHostName;
  private String m_sHostAddress;
  /**
   * Starts as an empty list, so getHostNICs returns no null until setHostNICs stores one; the list
   * is handed out and stored as is, not copied, so callers share it.
   */
  private List m_oNICs = new ArrayList();

  public String getHostName()
  {
    return m_sHostName;
  }

  public void setHostName(String sHostName)
  {
    m_sHostName = sHostName;
  }

  public String getHostAddress()
  {
    return m_sHostAddress;
  }

  public void setHostAddress(String sHostAddress)
  {
    m_sHostAddress = sHostAddress;
  }

  public List getHostNICs()
  {
    return m_oNICs;
  }

  public void setHostNICs(List oNICs)
  {
    m_oNICs = oNICs;
  }
}
