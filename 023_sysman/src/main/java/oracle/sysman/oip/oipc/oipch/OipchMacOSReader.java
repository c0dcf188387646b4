package oracle.sysman.oip.oipc.oipch;

import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.Node;

/**
 * Reference data of Mac OS systems, which this build does not read: createOS says so.
 */
class OipchMacOSReader extends OipchOSReader
{
  OipchMacOSReader(Node oNode, int iPlatID)
  {
    super(oNode, iPlatID);
  }

  /**
   * Always throws OUI-11108 with the platform ID, so Mac OS reference entries cannot be read.
   */
  protected OipchOS createOS() throws OixdInvalidDocumentException
  {
    throw new OixdInvalidDocumentException("OUI-11108", OiixResourceBundle.getString(
      "oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes", "OUI-11108", new Object[] { "" + m_iPlatID }));
  }
}
