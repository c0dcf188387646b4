package oracle.sysman.oip.oipc.oipch;

/**
 * A processor of the host: its vendor (or model) and clock speed.
 */
public class OipchCPU
{
  private String m_sVendor;
  private long m_lSpeed;
  private String m_sSpeedUnit;

  /**
   * The speed is a number in the unit given; the two are stored separately and never converted.
   */
  public OipchCPU(String sVendor, long lSpeed, String sSpeedUnit)
  {
    m_sVendor = sVendor;
    m_lSpeed = lSpeed;
    m_sSpeedUnit = sSpeedUnit;
  }

  public String getVendor()
  {
    return m_sVendor;
  }

  public long getSpeed()
  {
    return m_lSpeed;
  }

  public String getSpeedUnit()
  {
    return m_sSpeedUnit;
  }
}
