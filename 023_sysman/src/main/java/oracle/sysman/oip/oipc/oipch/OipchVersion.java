package oracle.sysman.oip.oipc.oipch;

import java.math.BigInteger;

/**
 * A version such as "12" or "2.6.18", with an optional service pack and update version. Versions
 * compare part by part (parts are separated by dots), numerically where both parts are numbers,
 * else as text ignoring case; a missing part counts as 0. Service packs, then update versions,
 * are compared the same way when the versions are equal.
 */
public class OipchVersion implements OipchIComparable, OipchIDisplayable
{
  private String m_sVersion;
  private String m_sServicePack;
  private String m_sUpdateVersion;

  public OipchVersion(String sVersion)
  {
    m_sVersion = sVersion;
  }

  public String getVersion()
  {
    return m_sVersion;
  }

  public String getServicePack()
  {
    return m_sServicePack;
  }

  public void setServicePack(String sServicePack)
  {
    m_sServicePack = sServicePack;
  }

  public String getUpdateVersion()
  {
    return m_sUpdateVersion;
  }

  public void setUpdateVersion(String sUpdateVersion)
  {
    m_sUpdateVersion = sUpdateVersion;
  }

  /**
   * The version, then " SP" and the service pack and " Update " and the update version if set.
   */
  public String getDisplayName()
  {
    String sName = m_sVersion;
    if (!isEmpty(m_sServicePack))
      sName += " SP" + m_sServicePack;
    if (!isEmpty(m_sUpdateVersion))
      sName += " Update " + m_sUpdateVersion;
    return sName;
  }

  /**
   * True for a version of the same class with the same text (ignoring case), service pack and
   * update version.
   */
  public boolean equalsExact(OipchVersion oVer)
  {
    // Unlike compare, "1.0" and "1" differ here, and a subclass never equals its parent class.
    return (oVer != null) && (oVer.getClass() == getClass()) && sameText(m_sVersion, oVer.m_sVersion)
      && sameText(m_sServicePack, oVer.m_sServicePack) && sameText(m_sUpdateVersion, oVer.m_sUpdateVersion);
  }

  /**
   * EQUAL, LESS or GREATER against another version; NOT_COMPARABLE for anything else (or null).
   */
  public int compare(Object oOther)
  {
    if (!(oOther instanceof OipchVersion))
      return NOT_COMPARABLE;
    OipchVersion oVer = (OipchVersion) oOther;
    // Service pack and update count only when the main versions are equal: 2.6 SP1 is LESS than
    // 2.7.
    int iRes = compareParts(m_sVersion, oVer.m_sVersion, "\\.");
    if (iRes == EQUAL)
      iRes = compareParts(m_sServicePack, oVer.m_sServicePack, "\\.");
    if (iRes == EQUAL)
      iRes = compareParts(m_sUpdateVersion, oVer.m_sUpdateVersion, "\\.");
    return iRes;
  }

  /**
   * Compares two texts split at the separator pattern, part by part; a null or empty text or part
   * counts as "0".
   */
  protected static int compareParts(String s1, String s2, String sSep)
  {
    // Trimmed before splitting; an empty text gives no parts, so it equals "0" and "0.0".
    String[] as1 = isEmpty(s1) ? new String[0] : s1.trim().split(sSep);
    String[] as2 = isEmpty(s2) ? new String[0] : s2.trim().split(sSep);
    for (int i = 0; i < Math.max(as1.length, as2.length); i++)
    {
      // Empty parts count as 0, so "1..2" equals "1.0.2".
      String sPart1 = (i < as1.length && as1[i].length() > 0) ? as1[i] : "0";
      String sPart2 = (i < as2.length && as2[i].length() > 0) ? as2[i] : "0";
      int iRes;
      // BigInteger keeps parts longer than a long comparing by value, and "010" equals "10".
      if (sPart1.matches("\\d+") && sPart2.matches("\\d+"))
        iRes = new BigInteger(sPart1).compareTo(new BigInteger(sPart2));
      else
        iRes = sPart1.compareToIgnoreCase(sPart2);
      if (iRes != 0)
        return (iRes < 0) ? LESS : GREATER;
    }
    return EQUAL;
  }

  protected static boolean isEmpty(String s)
  {
    return (s == null) || (s.trim().length() == 0);
  }

  private static boolean sameText(String s1, String s2)
  {
    return isEmpty(s1) ? isEmpty(s2) : s1.trim().equalsIgnoreCase(s2 == null ? "" : s2.trim());
  }
}
