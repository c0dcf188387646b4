package oracle.sysman.oip.oipc.oipch;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the HP-UX parts of a system as empty USERS, PARTITIONS and DEVICES elements, as this
 * build reads no HP-UX specific data.
 */
class OipchHPSystemWriter extends OipchSystemWriter
{
  /**
   * Always empty, so the user set by the creator is not written for HP-UX.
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
