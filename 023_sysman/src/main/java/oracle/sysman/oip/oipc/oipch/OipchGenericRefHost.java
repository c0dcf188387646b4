/*
 * Reads host reference data from an XML document held by the parent class, answering queries about
 * STEP, STEPS and EXCLUDE children, range attributes and fixed paths for swap size and kernel
 * properties. Its main path is getOSNode, which walks OPERATING_SYSTEM elements under
 * CERTIFIED_SYSTEMS and, through checkVersion and getRefVersion, builds a version object from each
 * node's VALUE attributes and compares it exactly with the caller's version. The kind of version
 * object built depends on the platform id from getCurrentPlatform.
 */
package oracle.sysman.oip.oipc.oipch;

import java.util.logging.Logger;

import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OipchGenericRefHost extends OipchGenericRefData
{
  private static final Logger _logger = Logger.getLogger(OipchGenericRefHost.class.getName());

  public OipchGenericRefHost()
  {
    super();
  }

  public boolean hasStepNodes(Node oNode)
  {
    return (getNode("STEP", oNode)!=null);
  }  

  public boolean hasStepsNodes(Node oNode)
  {
    return (getNode("STEPS", oNode)!=null);
  } // hasStepsNodes

  /**
   * True when either ATLEAST or ATMOST is present, so a one-sided bound counts as a range; a null
   * node or one without attributes gives false.
   */
  public boolean isRangeProperty(Node oNode)
  {
    boolean bIsRange = false;
    if (oNode!=null)
    {
      NamedNodeMap oAttribs = oNode.getAttributes();
      if (oAttribs!=null)
      {
        Node oAttrib1 = oAttribs.getNamedItem("ATLEAST");
        Node oAttrib2 = oAttribs.getNamedItem("ATMOST");
        if ((oAttrib1!=null) || (oAttrib2!=null) )
          bIsRange = true;
      }
    }
    return bIsRange;
  } 

  public Node getSwapSizeNode()
  {
    String sSwapSizeNode = "SYSTEM/MEMORY/SWAP_SIZE";
    return getNode(sSwapSizeNode);
  }

  public Node getKernelStepsNode()
  {
    String sSwapSizeNode = "CERTIFIED_SYSTEMS/OPERATING_SYSTEM/KERNEL/PROPERTY";
    return getNode(sSwapSizeNode);
  }

  /**
   * A null caller version always gives false; otherwise the reference version built from this node
   * must match exactly.
   */
  private boolean checkVersion(Node oOSNode, OipchVersion oVer) throws OixdInvalidDocumentException
  {
    OipchVersion oRefVer = getRefVersion(oOSNode);
    return ((oVer != null) && oVer.equalsExact(oRefVer));
  } // checkVersion

  // Returns the platform id stored in the PLATID attribute of the ref data
  // host node, or the current platform if the attribute is missing
  public int getCurrentPlatform() throws OixdInvalidDocumentException
  {
    Node oHostNode = getDocument().getDocumentElement();
    NamedNodeMap oNodeAttribs = oHostNode.getAttributes();
    
    if (oNodeAttribs!=null)
    {
      Node oAttrib = oNodeAttribs.getNamedItem("PLATID");
      if (oAttrib != null)
      {
        String sPlatID = oAttrib.getNodeValue();
        // A non-numeric PLATID makes parseInt throw NumberFormatException, which is not caught
        // here.
        return Integer.parseInt(sPlatID); 
      }
      else
        return OiixPlatform.getCurrentPlatform();
    }
    // Reached only when the root has no attribute map; 0 matches no case in getRefVersion, so the
    // default branch is taken.
    return 0;
  }

  private OipchVersion getRefVersion(Node oOSNode) throws OixdInvalidDocumentException
  {
    OipchVersion oRefVer;
    int iPlatID = getCurrentPlatform();

    Node oVersionNode = getNode("VERSION", oOSNode);
    String sVersion = getValueAttribute(oVersionNode);
    
    // For Solaris, the Update_Version is stored in a separate tag
    switch (iPlatID)
    {
      // solaris
      case 23:
      case 173:
      case 267:
      case 453:
      {
        Node oUpdateVersionNode = getNode("UPDATE_VERSION", oOSNode);
        String sUpdateVersion = getValueAttribute(oUpdateVersionNode);

        // create a solaris version
        oRefVer = new OipchSolarisOSVersion(sVersion);
        // set the update version
        oRefVer.setUpdateVersion(sUpdateVersion);
        break;
      }
      // linux
      case 46:
      case 110:
      case 209:
      case 211:
      case 226:
      case 227:
      case 525:
      case 541:
      case 559:
      {
        // The vendor-version text, for example VENDOR "abc" and VERSION "7" giving "abc-7", has
        // the same form OipchLinuxOSCreator builds for the host, so equalsExact compares like with
        // like.
        Node oVendorNode = getNode("VENDOR", oOSNode);
        String sVendor = getValueAttribute(oVendorNode);
        
        Node oServicePackNode = getNode("SERVICE_PACK", oOSNode);
        String sServicePack = getValueAttribute(oServicePackNode);
        
        // create a linux version
        oRefVer = new OipchLinuxOSVersion(sVendor+"-"+sVersion);
        
        // set the service pack
        oRefVer.setServicePack(sServicePack);
        break;
      }
      default:
        // Other platforms compare on the VERSION value alone; UPDATE_VERSION, VENDOR and
        // SERVICE_PACK are not read.
        oRefVer = new OipchVersion(sVersion);
    }
    
    _logger.finest("getRefVersion: "+oRefVer.getDisplayName());
    
    return oRefVer;
  } // getRefVersion

  public Node getOSNode(OipchVersion oVer) throws OixdInvalidDocumentException
  {
    Node oRetNode = null;
    if (oVer == null)
      return null;
    _logger.finest("getOSNode oVer="+oVer.getDisplayName());
    Node oCertifiedSystemsNode = getNode("CERTIFIED_SYSTEMS");
    if (oCertifiedSystemsNode!=null)
    {
      NodeList oOSNodes = oCertifiedSystemsNode.getChildNodes();
      if (oOSNodes!=null)
      {
        int nOSNodes = oOSNodes.getLength();
        for (int i=0; i<nOSNodes; i++)
        {
          Node oOSNode = oOSNodes.item(i);
          // Child lists also hold text and comment nodes, so only elements named OPERATING_SYSTEM,
          // in any letter case, are tested.
          if (oOSNode.getNodeType() == Node.ELEMENT_NODE)
          {
            if (oOSNode.getNodeName().equalsIgnoreCase("OPERATING_SYSTEM"))
            {
              if (checkVersion(oOSNode, oVer))
              {
                oRetNode = oOSNode;
                // The first match in document order wins; later nodes with the same version are
                // never examined.
                break;
              }
            }
          }
        } // for
      } // oOSNodes not null
    } // oCertifiedSystemsNode not null

    return oRetNode;
  } // getOSNode

  public boolean hasExcludeNode(Node oNode)
  {
    return (getNode("EXCLUDE", oNode)!=null);
  } // hasExcludeNode

  public Node getSwapSizeNodes()
  {
    // One level below getSwapSizeNode's path, at its STEPS child.
    String sSwapSizeNode = "SYSTEM/MEMORY/SWAP_SIZE/STEPS";
    return getNode(sSwapSizeNode);
  } // getSwapSizeNodes

  /**
   * A missing node, attribute map or VALUE attribute all yield null, which getRefVersion passes on
   * to the version objects.
   */
  private String getValueAttribute(Node oNode)
  {
    if (oNode!=null)
    {
      NamedNodeMap oNodeAttribs = oNode.getAttributes();
      if (oNodeAttribs!=null)
      {
        Node oAttrib = oNodeAttribs.getNamedItem("VALUE");
        if (oAttrib!=null)
        {
          return oAttrib.getNodeValue();
        }
      }
    }
    return null;
  } // getValueAttribute
} // oipchgenericrefhost
