package oracle.sysman.oip.oipc.oipch;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a DEC Unix OS: the generic elements only, as this build reads no DEC Unix specific data.
 */
class OipchDECOSWriter extends OipchOSWriter
{
  /**
   * Adds nothing, so a DEC Unix OS element holds only what the generic writer puts in it.
   */
  protected void appendOSSpecInfo(OipchOS oOS, Element xmlOSystem, Document doc)
  {
  }
}
