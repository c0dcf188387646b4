package oracle.sysman.oip.oipc.oipcz;

import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipch.OipchHost;
import oracle.sysman.oip.oipc.oipch.OipchMemory;
import oracle.sysman.oip.oipc.oipch.OipchSystem;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Picks the expected value of reference data that depends on the host, from STEP elements such
 * as &lt;STEP NAME="PHYSICAL_MEMORY" ATLEAST="8" ATMOST="16" UNIT="GB" VALUE="..."/&gt;: NAME is
 * a memory size of the host (PHYSICAL_MEMORY, AVAILABLE_MEMORY or SWAP_SIZE), ATLEAST and ATMOST
 * bound it (in UNIT: MB, the default, or GB), and VALUE gives the expected value, or MULTIPLE a
 * multiple of the physical memory. The first STEP whose bounds hold wins.
 */
public class OipczStepChecker
{
  private static final String RES = "oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes";

  private OipczStepChecker()
  {
  }

  /**
   * The step chosen among the STEP children of the node; null when no step holds.
   */
  public static OipczStep doStepCheck(Node oParent, OipchHost oHost) throws OixdInvalidDocumentException
  {
    NodeList oSteps = oParent.getChildNodes();
    for (int i = 0; i < oSteps.getLength(); i++)
    {
      Node oStep = oSteps.item(i);
      // Whitespace text, comments and elements other than STEP (in any case) are skipped; the
      // reader keeps whitespace text.
      if ((oStep.getNodeType() != Node.ELEMENT_NODE) || !oStep.getNodeName().equalsIgnoreCase("STEP"))
        continue;
      NamedNodeMap oAttribs = oStep.getAttributes();
      // The host size in MB. A size the host does not report counts as 0 MB.
      long lActual = getHostSizeInMB(getAttribute(oAttribs, "NAME", true), oHost.getSystem());
      String sUnit = getAttribute(oAttribs, "UNIT", false);
      // Any UNIT other than GB, including a missing one, counts as MB.
      double dUnit = "GB".equalsIgnoreCase(sUnit) ? 1024 : 1;
      String sAtLeast = getAttribute(oAttribs, "ATLEAST", false);
      String sAtMost = getAttribute(oAttribs, "ATMOST", false);
      // Inclusive bounds scaled to MB: ATLEAST="8" UNIT="GB" needs 8192 MB or more. A missing
      // bound always holds, so a step with neither bound matches every host. ATMOST is parsed only
      // when ATLEAST holds.
      if (((sAtLeast == null) || (lActual >= toNumber(sAtLeast, "ATLEAST") * dUnit))
          && ((sAtMost == null) || (lActual <= toNumber(sAtMost, "ATMOST") * dUnit)))
      {
        String sMultiple = getAttribute(oAttribs, "MULTIPLE", false);
        if (sMultiple != null)
        {
          // Parsed only to reject a non-number; the text is returned as written.
          toNumber(sMultiple, "MULTIPLE");
          return new OipczStep(OipczStep.MULTIPLE, sMultiple);
        }
        // VALUE is required only when the step has no MULTIPLE.
        return new OipczStep(OipczStep.VALUE, getAttribute(oAttribs, "VALUE", true));
      }
    }
    return null;
  }

  private static long getHostSizeInMB(String sName, OipchSystem oSystem) throws OixdInvalidDocumentException
  {
    OipchMemory oMem = null;
    if (sName.equalsIgnoreCase("PHYSICAL_MEMORY"))
      oMem = oSystem.getPhysicalMemory();
    else if (sName.equalsIgnoreCase("AVAILABLE_MEMORY"))
      oMem = oSystem.getAvailableMemory();
    else if (sName.equalsIgnoreCase("SWAP_SIZE"))
      oMem = oSystem.getSwapSpace();
    else
      throw invalid("NAME", sName);
    return (oMem == null) ? 0 : oMem.getSizeInMB();
  }

  private static String getAttribute(NamedNodeMap oAttribs, String sName, boolean bRequired)
    throws OixdInvalidDocumentException
  {
    Node oAttrib = (oAttribs == null) ? null : oAttribs.getNamedItem(sName);
    if ((oAttrib == null) && bRequired)
      throw new OixdInvalidDocumentException("OUI-11101",
        OiixResourceBundle.getString(RES, "OUI-11101", new String[] { "STEP", sName }));
    return (oAttrib == null) ? null : oAttrib.getNodeValue();
  }

  private static double toNumber(String sValue, String sAttrib) throws OixdInvalidDocumentException
  {
    try
    {
      return Double.parseDouble(sValue);
    }
    catch (NumberFormatException e)
    {
      throw invalid(sAttrib, sValue);
    }
  }

  private static OixdInvalidDocumentException invalid(String sAttrib, String sValue)
  {
    return new OixdInvalidDocumentException("OUI-11109",
      OiixResourceBundle.getString(RES, "OUI-11109", new String[] { "STEP", sAttrib, sValue }));
  }
}
