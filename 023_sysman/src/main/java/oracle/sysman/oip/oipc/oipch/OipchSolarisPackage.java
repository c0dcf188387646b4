package oracle.sysman.oip.oipc.oipch;

/**
 * A package of a Solaris system; this build does not read them, so it takes no property.
 */
public class OipchSolarisPackage extends OipchPackage
{
  public void setProperty(String sName, String sValue) throws OipchIncorrectPackageFormatException
  {
    // Every property fails, so no Solaris package can be built from data.
    throw new OipchIncorrectPackageFormatException("Solaris packages are not read here: " + sName);
  }
}
