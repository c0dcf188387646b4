package oracle.sysman.oip.oipc.oipch;

import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oix.oixd.OixdDOMReader;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reference data read from an XML file, whose elements are found by paths of element names
 * ("SYSTEM/MEMORY/SWAP_SIZE"), matched ignoring case, the first match at each step.
 */
public class OipchGenericRefData
{
  private Document m_oDoc;

  public OipchGenericRefData()
  {
  }

  /**
   * Reads the reference file.
   */
  public void loadDocument(String sFile) throws OixdInvalidDocumentException
  {
    try
    {
      // The field is assigned only on success, so after a failed load an earlier document stays in
      // use.
      m_oDoc = OixdDOMReader.getDocument(sFile);
    }
    catch (Exception e)
    {
      // Any failure, parse or I/O, becomes OUI-11100 with the file name and the cause's message.
      throw new OixdInvalidDocumentException("OUI-11100", OiixResourceBundle.getString(
        "oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes", "OUI-11100", new String[] { sFile, e.getMessage() }));
    }
  }

  public Document getDocument()
  {
    return m_oDoc;
  }

  /**
   * The element at the path below the root element; null when there is none.
   */
  public Node getNode(String sPath)
  {
    // The path starts below the root, so it does not name the root element itself; before a load
    // this is null.
    return (m_oDoc == null) ? null : getNode(sPath, m_oDoc.getDocumentElement());
  }

  /**
   * The element at the path below the given node; null when there is none.
   */
  public Node getNode(String sPath, Node oNode)
  {
    Node oCurrent = oNode;
    // split drops trailing empty names, so "A/B/" finds the same as "A/B"; an empty name, as in
    // "/A" or "A//B", matches no element and gives null.
    for (String sName : sPath.split("/"))
    {
      Node oFound = null;
      NodeList oChildren = (oCurrent == null) ? null : oCurrent.getChildNodes();
      for (int i = 0; (oChildren != null) && (oFound == null) && (i < oChildren.getLength()); i++)
      {
        Node oChild = oChildren.item(i);
        if ((oChild.getNodeType() == Node.ELEMENT_NODE) && oChild.getNodeName().equalsIgnoreCase(sName))
          oFound = oChild;
      }
      // Once a step finds nothing, the rest of the path keeps null.
      oCurrent = oFound;
    }
    return oCurrent;
  }

  /**
   * The VALUE attribute of the named child element of the node; null when either is missing.
   */
  static String getChildValue(Node oNode, String sChild)
  {
    // A fresh instance is used only for its path search, which needs no loaded document.
    Node oChild = new OipchGenericRefData().getNode(sChild, oNode);
    NamedNodeMap oAttribs = (oChild == null) ? null : oChild.getAttributes();
    // The attribute name must be exactly VALUE, unlike element names, which ignore case.
    Node oValue = (oAttribs == null) ? null : oAttribs.getNamedItem("VALUE");
    return (oValue == null) ? null : oValue.getNodeValue();
  }
}
