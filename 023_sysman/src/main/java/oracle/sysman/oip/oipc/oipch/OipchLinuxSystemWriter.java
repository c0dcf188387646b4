package oracle.sysman.oip.oipc.oipch;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the Linux parts of a system: USERS with the USER NAME GROUP read by the creator;
 * PARTITIONS and DEVICES stay empty, as they are not read.
 */
class OipchLinuxSystemWriter extends OipchSystemWriter
{
  Element getUserGrpDetails(OipchSystem oSys, Document document)
  {
    Element xmlUsers = document.createElement("USERS");
    OipchUser oUser = oSys.getUser();
    // No USER element when the creator set no user; GROUP is left out when the group is unknown.
    if (oUser != null)
    {
      Element xmlUser = document.createElement("USER");
      xmlUser.setAttribute("NAME", oUser.getName());
      if (oUser.getGroup() != null)
        xmlUser.setAttribute("GROUP", oUser.getGroup());
      xmlUsers.appendChild(xmlUser);
    }
    return xmlUsers;
  }

  Element getPartitionsDetails(OipchSystem oSys, Document document)
  {
    // Partitions and devices are not read on Linux, so these stay empty.
    return document.createElement("PARTITIONS");
  }

  Element getDevicesDetails(OipchSystem oSys, Document document)
  {
    return document.createElement("DEVICES");
  }
}
