package oracle.sysman.oip.oipc.oipch;

/**
 * A host: its operating system and its system (memory, CPUs, network, cluster ...).
 */
public class OipchHost
{
  private OipchOS m_oOS;
  private OipchSystem m_oSystem;

  public OipchHost(OipchOS oOS, OipchSystem oSystem)
  {
    m_oOS = oOS;
    m_oSystem = oSystem;
  }

  /**
   * This host, read by the creators of the platform it runs on; null on a platform without them.
   */
  public static OipchHost getLocalHost()
  {
    OipchOSCreator oOSCreator = OipchOSCreator.getCreator();
    OipchSystemCreator oSystemCreator = OipchSystemCreator.getCreator();
    // Both creators are needed; if either is missing for this platform, neither the OS nor the
    // system is read.
    if ((oOSCreator == null) || (oSystemCreator == null))
      return null;
    return new OipchHost(oOSCreator.getOS(), oSystemCreator.getSystem());
  }

  public OipchOS getOS()
  {
    return m_oOS;
  }

  public OipchSystem getSystem()
  {
    return m_oSystem;
  }
}
