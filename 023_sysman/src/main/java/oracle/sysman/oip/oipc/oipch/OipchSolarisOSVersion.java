package oracle.sysman.oip.oipc.oipch;

/**
 * A Solaris release, e.g. "5.10", whose update version (e.g. "11") is compared after it.
 */
public class OipchSolarisOSVersion extends OipchVersion
{
  public OipchSolarisOSVersion(String sVersion)
  {
    // No format check here, unlike OipchSolarisVersion.
    super(sVersion);
  }
}
