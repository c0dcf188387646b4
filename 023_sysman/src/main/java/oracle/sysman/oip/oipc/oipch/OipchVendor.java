package oracle.sysman.oip.oipc.oipch;

/**
 * The vendor of an operating system, e.g. "oracle" or "SuSE".
 */
public class OipchVendor
{
  private String m_sVendor;

  public OipchVendor(String sVendor)
  {
    // Kept as given, case included.
    m_sVendor = sVendor;
  }

  public String getVendor()
  {
    return m_sVendor;
  }
}
