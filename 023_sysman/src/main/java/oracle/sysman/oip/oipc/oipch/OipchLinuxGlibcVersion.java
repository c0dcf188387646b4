package oracle.sysman.oip.oipc.oipch;

/**
 * A package version as rpm lists it, "EPOCH:VERSION-RELEASE" (glibc's, for one). An epoch of
 * "(none)", or none at all, counts as 0; epochs are compared before the versions.
 */
public class OipchLinuxGlibcVersion extends OipchLinuxVersion
{
  private int m_iEpoch;

  public OipchLinuxGlibcVersion(String sVersion) throws OipchIncorrectVersionFormatException
  {
    // The superclass gets only the part after the first ':', e.g. "1:2.28-225.el8" gives
    // "2.28-225.el8" with epoch 1.
    super((sVersion == null) ? null : sVersion.substring(sVersion.indexOf(':') + 1));
    // With no ':', indexOf is -1 and max gives 0, so the epoch text is empty and counts as 0.
    String sEpoch = sVersion.substring(0, Math.max(sVersion.indexOf(':'), 0)).trim();
    try
    {
      m_iEpoch = (sEpoch.length() == 0 || sEpoch.equals("(none)")) ? 0 : Integer.parseInt(sEpoch);
    }
    catch (NumberFormatException e)
    {
      throw new OipchIncorrectVersionFormatException("Not an rpm version: " + sVersion);
    }
  }

  public int getEpoch()
  {
    return m_iEpoch;
  }

  public int compare(Object oOther)
  {
    // Epochs decide only against another glibc version; against any other version the epoch is
    // ignored.
    if ((oOther instanceof OipchLinuxGlibcVersion) && (((OipchLinuxGlibcVersion) oOther).m_iEpoch != m_iEpoch))
      return (m_iEpoch < ((OipchLinuxGlibcVersion) oOther).m_iEpoch) ? LESS : GREATER;
    return super.compare(oOther);
  }
}
