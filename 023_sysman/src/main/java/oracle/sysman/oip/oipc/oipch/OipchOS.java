/*
 * Holds the data of one operating system in plain fields that the setters store without checks;
 * each starts unset (0 or null) until its setter runs.
 */
package oracle.sysman.oip.oipc.oipch;

/**
 * An operating system, of this host or of reference data: platform id, name, version,
 * architecture and vendor.
 */
public class OipchOS
{
  private int m_iPlatformID;
  private String m_sOSName;
  /**
   * OipchRefHost.getOSForVersion finds an OS by the identity of this object (==), so storing a
   * different but equal version here breaks that lookup for versions returned earlier.
   */
  private OipchVersion m_oOSVersion;
  private String m_sOSArch;
  private OipchVendor m_oOSVendor;

  public int getPlatformID()
  {
    return m_iPlatformID;
  }

  public void setPlatformID(int iPlatformID)
  {
    m_iPlatformID = iPlatformID;
  }

  public String getOSName()
  {
    return m_sOSName;
  }

  public void setOSName(String sOSName)
  {
    m_sOSName = sOSName;
  }

  public OipchVersion getOSVersion()
  {
    return m_oOSVersion;
  }

  public void setOSVersion(OipchVersion oOSVersion)
  {
    m_oOSVersion = oOSVersion;
  }

  public String getOSArch()
  {
    return m_sOSArch;
  }

  public void setOSArch(String sOSArch)
  {
    m_sOSArch = sOSArch;
  }

  public OipchVendor getOSVendor()
  {
    return m_oOSVendor;
  }

  public void setOSVendor(OipchVendor oOSVendor)
  {
    m_oOSVendor = oOSVendor;
  }
}
