package oracle.sysman.oip.oipc.oipch;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the AIX parts of a system as empty USERS, PARTITIONS and DEVICES elements, as this
 * build reads no AIX specific data.
 */
class OipchAIXSystemWriter extends OipchSystemWriter
{
  /**
   * Each element is created with no children or attributes, so the system element keeps its usual
   * shape.
   */
  Element getUserGrpDetails(OipchSystem oSys, Document document)
  {
    return document.createElement("USERS");
  }

  Element getPartitionsDetails(OipchSystem oSys, Document document)
  {
    return document.createElement("PARTITIONS");
  }

  Element getDevicesDetails(OipchSystem oSys, Document document)
  {
    return document.createElement("DEVICES");
  }
}
