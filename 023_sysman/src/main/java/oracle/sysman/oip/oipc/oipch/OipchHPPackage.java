package oracle.sysman.oip.oipc.oipch;

/**
 * A package of a HP-UX system; this build does not read them, so it takes no property.
 */
public class OipchHPPackage extends OipchPackage
{
  /**
   * Every call throws, whatever the name, so no HP-UX package can be built from properties.
   */
  public void setProperty(String sName, String sValue) throws OipchIncorrectPackageFormatException
  {
    throw new OipchIncorrectPackageFormatException("HP-UX packages are not read here: " + sName);
  }
}
