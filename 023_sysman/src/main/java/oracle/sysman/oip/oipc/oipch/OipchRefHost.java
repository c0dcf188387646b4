package oracle.sysman.oip.oipc.oipch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The certified operating systems of a reference host file: one OS per
 * CERTIFIED_SYSTEMS/OPERATING_SYSTEM element, read by the OS reader of the file's platform.
 */
public class OipchRefHost
{
  private List<OipchOS> m_oOSList = new ArrayList<OipchOS>();

  public OipchRefHost(OipchGenericRefHost oGenRefHost) throws OixdInvalidDocumentException
  {
    int iPlatID = oGenRefHost.getCurrentPlatform();
    Node oCertified = oGenRefHost.getNode("CERTIFIED_SYSTEMS");
    // Without a CERTIFIED_SYSTEMS element the list stays empty and no error is raised.
    NodeList oNodes = (oCertified == null) ? null : oCertified.getChildNodes();
    for (int i = 0; (oNodes != null) && (i < oNodes.getLength()); i++)
    {
      Node oNode = oNodes.item(i);
      // Only element children whose name is OPERATING_SYSTEM in any case are read; text and
      // comment nodes are skipped.
      if ((oNode.getNodeType() == Node.ELEMENT_NODE) && oNode.getNodeName().equalsIgnoreCase("OPERATING_SYSTEM"))
      {
        OipchOSReader oReader = OipchOSReader.getReader(oNode, iPlatID);
        // A platform with no reader rejects the whole file, not just this element.
        if (oReader == null)
          throw new OixdInvalidDocumentException("OUI-11108", OiixResourceBundle.getString(
            "oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes", "OUI-11108", new Object[] { "" + iPlatID }));
        m_oOSList.add(oReader.getOS());
      }
    }
  }

  /**
   * The versions of the certified systems, in file order.
   */
  public Iterator getOSVersions()
  {
    List<OipchVersion> oVersions = new ArrayList<OipchVersion>();
    for (OipchOS oOS : m_oOSList)
      oVersions.add(oOS.getOSVersion());
    return oVersions.iterator();
  }

  /**
   * The certified system of one of the versions getOSVersions returned; null for another version.
   */
  public OipchOS getOSForVersion(OipchVersion oVersion)
  {
    for (OipchOS oOS : m_oOSList)
      if (oOS.getOSVersion() == oVersion)
        return oOS;
    return null;
  }
}
