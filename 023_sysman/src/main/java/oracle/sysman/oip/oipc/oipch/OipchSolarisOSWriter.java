package oracle.sysman.oip.oipc.oipch;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a Solaris OS: the generic elements only, as this build reads no Solaris specific data.
 */
class OipchSolarisOSWriter extends OipchOSWriter
{
  /**
   * Empty: the OS element keeps only its generic children.
   */
  protected void appendOSSpecInfo(OipchOS oOS, Element xmlOSystem, Document doc)
  {
  }
}
