package oracle.sysman.oip.oipc.oipch;

/**
 * A Solaris kernel version: numbers separated by dots, e.g. "5.11".
 */
public class OipchSolarisVersion extends OipchVersion
{
  public OipchSolarisVersion(String sVersion) throws OipchIncorrectVersionFormatException
  {
    super(sVersion);
    // "5.11" and " 10 " pass; "5.", "5.11a" and null throw.
    if ((sVersion == null) || !sVersion.trim().matches("\\d+(\\.\\d+)*"))
      throw new OipchIncorrectVersionFormatException("Not a Solaris version: " + sVersion);
  }
}
