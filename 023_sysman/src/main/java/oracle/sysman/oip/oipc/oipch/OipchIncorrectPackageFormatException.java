package oracle.sysman.oip.oipc.oipch;

/**
 * Raised when a package property is unknown or its value is not in the expected format.
 */
public class OipchIncorrectPackageFormatException extends Exception
{
  /**
   * Also raised for a bad package version, carrying the version error's message.
   */
  public OipchIncorrectPackageFormatException(String sMessage)
  {
    super(sMessage);
  }
}
