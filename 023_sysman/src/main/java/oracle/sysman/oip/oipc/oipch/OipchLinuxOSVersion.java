package oracle.sysman.oip.oipc.oipch;

/**
 * A Linux release as "vendor-version", e.g. "oracle-8.6" or "SuSE-15" (with its service pack).
 * Releases of different vendors do not compare.
 */
public class OipchLinuxOSVersion extends OipchVersion
{
  public OipchLinuxOSVersion(String sVersion)
  {
    super(sVersion);
  }

  public String getVendor()
  {
    int i = getVersion().indexOf('-');
    // Everything before the first '-'; with no '-' the vendor is empty.
    return (i < 0) ? "" : getVersion().substring(0, i);
  }

  /**
   * The release number after the vendor.
   */
  public String getReleaseNumber()
  {
    // With no '-' indexOf is -1, so the whole string is returned.
    return getVersion().substring(getVersion().indexOf('-') + 1);
  }

  public int compare(Object oOther)
  {
    if (!(oOther instanceof OipchLinuxOSVersion)
        || !getVendor().equalsIgnoreCase(((OipchLinuxOSVersion) oOther).getVendor()))
      return NOT_COMPARABLE;
    OipchLinuxOSVersion oVer = (OipchLinuxOSVersion) oOther;
    int iRes = compareParts(getReleaseNumber(), oVer.getReleaseNumber(), "\\.");
    // The service pack breaks ties only when the release numbers are equal.
    if (iRes == EQUAL)
      iRes = compareParts(getServicePack(), oVer.getServicePack(), "\\.");
    return iRes;
  }
}
