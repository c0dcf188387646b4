package oracle.sysman.oip.oipc.oipch;

/**
 * A package of a DEC Unix system; this build does not read them, so it takes no property.
 */
public class OipchDECPackage extends OipchPackage
{
  /**
   * Every call throws, whatever the name, so no DEC Unix package can be built from properties.
   */
  public void setProperty(String sName, String sValue) throws OipchIncorrectPackageFormatException
  {
    // The message names the property only; the value is not included.
    throw new OipchIncorrectPackageFormatException("DEC Unix packages are not read here: " + sName);
  }
}
