/*
 * Turns the hardware and configuration data held by an OipchSystem into a DOM subtree rooted at a
 * SYSTEM element. A static factory picks a platform-specific subclass from the current platform
 * ID. getXML then asks shared private builders and subclass-supplied abstract builders for one
 * child element each, and appends them in a fixed order. The builders here create their nodes with
 * the caller's Document, so the returned subtree can be appended into that same document.
 */
package oracle.sysman.oip.oipc.oipch;

import java.io.IOException;
import java.util.Iterator;

import oracle.sysman.oii.oiix.OiixPlatform;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class OipchSystemWriter {

  /**
   * Factory method returning the SystemWriter for the current platform,
   * or null if the platform is not supported.
   */
  static OipchSystemWriter getWriter() {
    // Stays null when the platform ID matches none of the cases below, so callers must be ready
    // for a null writer on platforms that are not listed.
    OipchSystemWriter oSystemWriter = null;

    switch (OiixPlatform.getCurrentPlatform()) {
      case 46:
      case 110:
      case 209:
      case 211:
      case 226:
      case 525:
      case 541:
      case 559:
        oSystemWriter = new OipchLinuxSystemWriter();
        break;
      case 23:
      case 173:
      case 267:
      case 453:
        oSystemWriter = new OipchSolarisSystemWriter();
        break;
      case 208:
      case 233:
      case 912:
        oSystemWriter = new OipchWindowsSystemWriter();
        break;
      case 212:
      case 610:
        oSystemWriter = new OipchAIXSystemWriter();
        break;
      case 2:
      case 197:
      case 278:
        oSystemWriter = new OipchHPSystemWriter();
        break;
      case 87:
        oSystemWriter = new OipchDECSystemWriter();
        break;
    }

    return oSystemWriter;
  }

  Element getXML(OipchSystem oSys, Document document) throws IOException {
    Element xmlSystem = document.createElement("SYSTEM");
    // Children are appended in a fixed order: memory, CPU, users and groups, network, cluster,
    // partitions, devices, and last the optional runlevel.
    xmlSystem.appendChild(getMemoryDetails(oSys, document));
    xmlSystem.appendChild(getCPUDetails(oSys, document));
    xmlSystem.appendChild(getUserGrpDetails(oSys, document));
    xmlSystem.appendChild(getNetworkDetails(oSys, document));
    xmlSystem.appendChild(getClusterDetails(oSys, document));
    xmlSystem.appendChild(getPartitionsDetails(oSys, document));
    xmlSystem.appendChild(getDevicesDetails(oSys, document));

    // The runlevel builder yields null when the system has not initialized its runlevels, so
    // RUNLEVEL is added only when that data exists.
    Element runlevelDetails = getRunlevelDetails(oSys, document);

    if(runlevelDetails != null) {
      xmlSystem.appendChild(getRunlevelDetails(oSys, document));
    }
    return xmlSystem;
  }

  /**
   * Each platform subclass supplies this builder, and getXML appends whatever it returns directly
   * under SYSTEM.
   */
  abstract Element getPartitionsDetails(OipchSystem oSys, Document document);

  abstract Element getDevicesDetails (OipchSystem oSys, Document document);

  private Element getRunlevelDetails(OipchSystem oSys, Document document) {
    // Both runlevel values are read only after this flag is checked, so uninitialized values are
    // never written as attributes.
    boolean bInitialized = oSys.areRunlevelsInitialized();

    if(bInitialized) {
      String currentRunlevel = oSys.getCurrentRunlevel();
      String defaultRunlevel = oSys.getDefaultRunlevel();

      Element xmlRunlevel = document.createElement("RUNLEVEL");
      xmlRunlevel.setAttribute("DEFAULT", defaultRunlevel);
      xmlRunlevel.setAttribute("CURRENT", currentRunlevel);
      return xmlRunlevel;
    } else {
      return null;
    }
  }

  private Element getClusterDetails(OipchSystem oSys, Document document) {
    // CLUSTER is always returned, even when empty, so getXML always has a node to append; the
    // attributes and NODE children are added only when cluster details exist.
    Element xmlCluster = document.createElement("CLUSTER");
    OipchClusterDetails oClusterDetails = oSys.getClusterDetails();

    if (oClusterDetails != null) {
      // Booleans are written as the strings "true" or "false".
      xmlCluster.setAttribute("CRS", new Boolean(oClusterDetails.hasCRS()).toString());
      xmlCluster.setAttribute("VENDOR", new Boolean(oClusterDetails.hasVendorClusterware()).toString());
      String[] oNodes = oClusterDetails.getNodes();
      // Adds one NODE child per node name, in array order; a null or empty array leaves CLUSTER
      // with only its two attributes.
      if (oNodes != null && oNodes.length > 0) {
        for(int i=0;i<oNodes.length;i++) {
          xmlCluster.appendChild(getClusterNode(oNodes[i], document));
        }
      }
    }
    return xmlCluster;
  }

  private Element getClusterNode(String sNode, Document document) {
    Element xmlNode = document.createElement("NODE");
    xmlNode.setAttribute("NAME", sNode);
    return xmlNode;
  }

  private Element getNetworkDetails(OipchSystem oSys, Document document) {
    // Like CLUSTER, NETWORK is returned without attributes or children when the system has no
    // network details.
    Element xmlNet = document.createElement("NETWORK");
    OipchNetworkDetails oNetDetails = oSys.getNetworkDetails();

    if (oNetDetails != null) {
      xmlNet.setAttribute("HOSTNAME", oNetDetails.getHostName());
      xmlNet.setAttribute("IP", oNetDetails.getHostAddress());
      Iterator oNICs = oNetDetails.getHostNICs().iterator();
      if(oNICs != null) {
        while(oNICs.hasNext()) {
          xmlNet.appendChild(getNIC(oNICs.next(), document));
        }
      }
    }
    return xmlNet;
  }

  private Element getNIC(Object ob, Document document) {
    Element xmlNIC = null;
    // Items that are not OipchNIC produce no element, and for them the method returns null.
    if(ob instanceof OipchNIC) {
      OipchNIC oNIC = (OipchNIC) ob;
      xmlNIC = document.createElement("NIC");
      xmlNIC.setAttribute("NAME", oNIC.getName());
      xmlNIC.setAttribute("SUBNET", oNIC.getSubnet());
      String mask = oNIC.getMask();
      // SUBNET_MASK is left out entirely when the mask is null or empty, while NAME, SUBNET and
      // TYPE are always set.
      if((mask != null) && (!mask.equals(""))) {
        xmlNIC.setAttribute("SUBNET_MASK", mask);
      }
      xmlNIC.setAttribute("TYPE", oNIC.getType());
    }
    return xmlNIC;
  }

  abstract Element getUserGrpDetails(OipchSystem oSys, Document document);

  private Element getMemoryDetails(OipchSystem oSys, Document document) {
    // Each of the three memory figures is optional, and available, physical and swap are appended
    // in that order only when the system returns a non-null value; for example, a physical size of
    // 2048 with unit 0 becomes PHYSICAL_MEMORY with VALUE="2048" and UNIT="MB".
    Element xmlMem = document.createElement("MEMORY");

    OipchMemory oMem = oSys.getAvailableMemory();
    if (oMem != null) {
      Element xmlAvailMem = document.createElement("AVAILABLE_MEMORY");
      Long oLong = new Long(oMem.getSize());
      xmlAvailMem.setAttribute("VALUE", oLong.toString());
      xmlAvailMem.setAttribute("UNIT", getStrUnit(oMem.getUnit()));
      xmlMem.appendChild(xmlAvailMem);
    }

    oMem = oSys.getPhysicalMemory();
    if (oMem != null) {
      Element xmlPhysMem = document.createElement("PHYSICAL_MEMORY");
      Long oLong = new Long(oMem.getSize());
      xmlPhysMem.setAttribute("VALUE", oLong.toString());
      xmlPhysMem.setAttribute("UNIT", getStrUnit(oMem.getUnit()));
      xmlMem.appendChild(xmlPhysMem);
    }


    oMem = oSys.getSwapSpace();
    if (oMem != null) {
      Element xmlSwapMem = document.createElement("SWAP_SIZE");
      Long oLong = new Long(oMem.getSize());
      xmlSwapMem.setAttribute("VALUE", oLong.toString());
      xmlSwapMem.setAttribute("UNIT", getStrUnit(oMem.getUnit()));
      xmlMem.appendChild(xmlSwapMem);
    }
    return xmlMem;
  }

  private Element getCPUDetails(OipchSystem oSys, Document document) {
    // Adds one VENDOR element per CPU, carrying vendor, speed and speed unit; iterator entries
    // that are not OipchCPU are skipped, and a null iterator leaves CPU empty.
    Element xmlCPUs = document.createElement("CPU");
    Iterator oCPUs = oSys.getCPUs();
    OipchCPU oCPU;
    if (oCPUs != null) {
      while (oCPUs.hasNext()) {
        Object oCpuOb = oCPUs.next();
        if(oCpuOb instanceof OipchCPU) {
          oCPU= (OipchCPU) oCpuOb;
          if(oCPU != null) {
            Element xmlCPU= document.createElement("VENDOR");
            xmlCPU.setAttribute("VALUE", oCPU.getVendor());
            Long oLong = new Long(oCPU.getSpeed());
            xmlCPU.setAttribute("SPEED", oLong.toString());
            xmlCPU.setAttribute("UNIT", oCPU.getSpeedUnit());
            xmlCPUs.appendChild(xmlCPU);
          }
        }
      }
    }
    return xmlCPUs;
  }

  private String getStrUnit(int iUnit) {
    String sUnit = "MB";

    // unit 1 stands for gigabytes, anything else is reported as megabytes
    if (iUnit == 1) {
      sUnit = "GB";
    }
    return sUnit;
  }

}
