package oracle.sysman.oip.oipc.oipch;

/**
 * Whether the host runs clusterware (CRS or another vendor's) and the names of the cluster nodes.
 */
public class OipchClusterDetails
{
  private boolean m_bCRS;
  private boolean m_bVendorClusterware;
  /**
   * Null until setNodes is called. The array given is stored itself, not a copy of it.
   */
  private String[] m_asNodes;

  public boolean hasCRS()
  {
    return m_bCRS;
  }

  public void setCRS(boolean bCRS)
  {
    m_bCRS = bCRS;
  }

  public boolean hasVendorClusterware()
  {
    return m_bVendorClusterware;
  }

  public void setVendorClusterware(boolean bVendorClusterware)
  {
    m_bVendorClusterware = bVendorClusterware;
  }

  public String[] getNodes()
  {
    // Returns the stored array, so a change to it changes this object.
    return m_asNodes;
  }

  public void setNodes(String[] asNodes)
  {
    m_asNodes = asNodes;
  }
}
