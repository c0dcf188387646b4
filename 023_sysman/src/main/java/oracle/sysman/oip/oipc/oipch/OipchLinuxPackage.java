package oracle.sysman.oip.oipc.oipch;

/**
 * An rpm package of a Linux host: name, version (EPOCH:VERSION-RELEASE) and architecture.
 */
public class OipchLinuxPackage extends OipchPackage
{
  private OipchLinuxGlibcVersion m_oVersion;
  private String m_sArch;

  /**
   * Takes NAME, VERSION (as rpm lists it) and ARCH.
   */
  public void setProperty(String sName, String sValue) throws OipchIncorrectPackageFormatException
  {
    // Property names are matched ignoring case.
    if (sName.equalsIgnoreCase("NAME"))
      setName(sValue);
    else if (sName.equalsIgnoreCase("ARCH"))
      m_sArch = sValue;
    else if (sName.equalsIgnoreCase("VERSION"))
    {
      try
      {
        m_oVersion = new OipchLinuxGlibcVersion(sValue);
      }
      catch (OipchIncorrectVersionFormatException e)
      {
        // A bad version is rethrown as a package format error with the same message; the previous
        // version is kept.
        throw new OipchIncorrectPackageFormatException(e.getMessage());
      }
    }
    else
      throw new OipchIncorrectPackageFormatException("Unknown package property: " + sName);
  }

  public OipchLinuxGlibcVersion getVersion()
  {
    return m_oVersion;
  }

  public String getArch()
  {
    return m_sArch;
  }
}
