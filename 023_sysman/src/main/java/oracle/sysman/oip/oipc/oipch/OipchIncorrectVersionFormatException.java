package oracle.sysman.oip.oipc.oipch;

/**
 * Raised when a version string is not in the format of its version class.
 */
public class OipchIncorrectVersionFormatException extends Exception
{
  /**
   * The message names the rejected version string, as in "Not a Linux version: " followed by it.
   */
  public OipchIncorrectVersionFormatException(String sMessage)
  {
    super(sMessage);
  }
}
