/*
 * Turns one certified-system node of reference data into an OipchLinuxOS. The VENDOR and VERSION
 * values are required and are joined with '-' into an OipchLinuxOSVersion, while SERVICE_PACK is
 * optional. The OS is named Linux and gets the reader's platform ID.
 */
package oracle.sysman.oip.oipc.oipch;

import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.Node;

/**
 * Reads a certified Linux system of reference data: the VALUE of its VENDOR, VERSION and
 * optional SERVICE_PACK elements, giving the version "vendor-version".
 */
class OipchLinuxOSReader extends OipchOSReader
{
  OipchLinuxOSReader(Node oNode, int iPlatID)
  {
    super(oNode, iPlatID);
  }

  protected OipchOS createOS() throws OixdInvalidDocumentException
  {
    String sVendor = getRequiredValue("VENDOR");
    // The vendor prefix is what lets OipchLinuxOSVersion.compare return NOT_COMPARABLE across
    // vendors; for example, VENDOR oracle and VERSION 8.6 give "oracle-8.6".
    OipchLinuxOSVersion oVersion = new OipchLinuxOSVersion(sVendor + "-" + getRequiredValue("VERSION"));
    // getChildValue gives null when SERVICE_PACK is absent, and that null goes straight to
    // setServicePack.
    oVersion.setServicePack(OipchGenericRefData.getChildValue(m_oNode, "SERVICE_PACK"));

    OipchLinuxOS oOS = new OipchLinuxOS();
    oOS.setPlatformID(m_iPlatID);
    oOS.setOSName("Linux");
    oOS.setOSVendor(new OipchVendor(sVendor));
    oOS.setOSVersion(oVersion);
    return oOS;
  }

  private String getRequiredValue(String sChild) throws OixdInvalidDocumentException
  {
    String sValue = OipchGenericRefData.getChildValue(m_oNode, sChild);
    // A missing element and an element without a VALUE attribute both give null here, so both
    // raise OUI-11101 naming the child and VALUE.
    if (sValue == null)
      throw new OixdInvalidDocumentException("OUI-11101", OiixResourceBundle.getString(
        "oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes", "OUI-11101", new String[] { sChild, "VALUE" }));
    return sValue;
  }
}
