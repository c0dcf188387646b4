package oracle.sysman.oip.oipc.oipch;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a HP-UX OS: the generic elements only, as this build reads no HP-UX specific data.
 */
class OipchHPOSWriter extends OipchOSWriter
{
  /**
   * Adds nothing, so a HP-UX OS element holds only the generic elements.
   */
  protected void appendOSSpecInfo(OipchOS oOS, Element xmlOSystem, Document doc)
  {
  }
}
