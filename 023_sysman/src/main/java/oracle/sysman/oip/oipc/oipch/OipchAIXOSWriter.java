package oracle.sysman.oip.oipc.oipch;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a AIX OS: the generic elements only, as this build reads no AIX specific data.
 */
class OipchAIXOSWriter extends OipchOSWriter
{
  /**
   * Empty, so the OS element gets no AIX-specific children.
   */
  protected void appendOSSpecInfo(OipchOS oOS, Element xmlOSystem, Document doc)
  {
  }
}
