package oracle.sysman.oip.oipc.oipch;

/**
 * A Linux kernel or package version, "base-release" as in "5.14.0-284.11.1.el9_2": the base is
 * numbers separated by dots; the release, if any, follows the first '-'. Bases compare
 * numerically; releases are compared (split at . - _ + ~) only when both versions have one.
 */
public class OipchLinuxVersion extends OipchVersion
{
  private String m_sBase;
  private String m_sRelease;

  public OipchLinuxVersion(String sVersion) throws OipchIncorrectVersionFormatException
  {
    super(sVersion);
    // A null version is treated as empty, which then fails the base check.
    String s = (sVersion == null) ? "" : sVersion.trim();
    int i = s.indexOf('-');
    // E.g. "5.14.0-284.11.1.el9_2" gives base "5.14.0" and release "284.11.1.el9_2".
    m_sBase = (i < 0) ? s : s.substring(0, i);
    m_sRelease = (i < 0) ? "" : s.substring(i + 1);
    if (!m_sBase.matches("\\d+(\\.\\d+)*"))
      throw new OipchIncorrectVersionFormatException("Not a Linux version: " + sVersion);
  }

  public int compare(Object oOther)
  {
    // Against a non-Linux version the plain OipchVersion comparison is used.
    if (!(oOther instanceof OipchLinuxVersion))
      return super.compare(oOther);
    OipchLinuxVersion oVer = (OipchLinuxVersion) oOther;
    int iRes = compareParts(m_sBase, oVer.m_sBase, "\\.");
    // If only one side has a release, equal bases make the versions EQUAL, e.g. "5.14.0" and
    // "5.14.0-284".
    if ((iRes == EQUAL) && (m_sRelease.length() > 0) && (oVer.m_sRelease.length() > 0))
      iRes = compareParts(m_sRelease, oVer.m_sRelease, "[.\\-_+~]");
    return iRes;
  }
}
