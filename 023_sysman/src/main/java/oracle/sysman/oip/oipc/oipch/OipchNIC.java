package oracle.sysman.oip.oipc.oipch;

/**
 * A network interface of the host: name, subnet, mask and type (PUBLIC or PRIVATE).
 */
public class OipchNIC
{
  private String m_sName;
  private String m_sSubnet;
  private String m_sMask;
  private String m_sType;

  public String getName()
  {
    return m_sName;
  }

  public void setName(String sName)
  {
    m_sName = sName;
  }

  public String getSubnet()
  {
    return m_sSubnet;
  }

  public void setSubnet(String sSubnet)
  {
    m_sSubnet = sSubnet;
  }

  public String getMask()
  {
    return m_sMask;
  }

  public void setMask(String sMask)
  {
    m_sMask = sMask;
  }

  public String getType()
  {
    return m_sType;
  }

  /**
   * Stored as given: nothing here checks that the type is PUBLIC or PRIVATE.
   */
  public void setType(String sType)
  {
    m_sType = sType;
  }
}
