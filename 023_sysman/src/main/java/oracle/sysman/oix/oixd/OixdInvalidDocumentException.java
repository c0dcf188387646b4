package oracle.sysman.oix.oixd;

/**
 * Raised when an XML document (for example a reference host file) lacks an element or attribute
 * its reader needs; carries a message id and its text.
 */
public class OixdInvalidDocumentException extends Exception
{
  private String m_sID;

  /**
   * The ids in use include OUI-11101 for a missing attribute and OUI-11109 for a bad value.
   */
  public OixdInvalidDocumentException(String sID, String sMessage)
  {
    super(sMessage);
    m_sID = sID;
  }

  public String getID()
  {
    return m_sID;
  }
}
