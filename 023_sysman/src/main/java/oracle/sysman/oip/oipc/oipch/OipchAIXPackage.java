package oracle.sysman.oip.oipc.oipch;

/**
 * A package of a AIX system; this build does not read them, so it takes no property.
 */
public class OipchAIXPackage extends OipchPackage
{
  /**
   * Every property throws whatever its name, so no AIX package can be built from data.
   */
  public void setProperty(String sName, String sValue) throws OipchIncorrectPackageFormatException
  {
    throw new OipchIncorrectPackageFormatException("AIX packages are not read here: " + sName);
  }
}
