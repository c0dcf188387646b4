package oracle.sysman.oip.oipc.oipch;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the DEC Unix parts of a system as empty USERS, PARTITIONS and DEVICES elements, as this
 * build reads no DEC Unix specific data.
 */
class OipchDECSystemWriter extends OipchSystemWriter
{
  /**
   * Always empty, so the user set by the creator is not written for this platform.
   */
  Element getUserGrpDetails(OipchSystem oSys, Document document)
  {
    return document.createElement("USERS");
  }

  /**
   * An empty element is returned rather than null, so the caller always gets a PARTITIONS element.
   */
  Element getPartitionsDetails(OipchSystem oSys, Document document)
  {
    return document.createElement("PARTITIONS");
  }

  Element getDevicesDetails(OipchSystem oSys, Document document)
  {
    return document.createElement("DEVICES");
  }
}
