package oracle.sysman.oip.oipc.oipch;

import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.NamedNodeMap;

/**
 * A range of values that is excluded, from the attributes of an EXCLUDE element.
 */
public class OipchInverseRangeList
{
  private OipchRangeList m_oRangeList;

  public OipchInverseRangeList(NamedNodeMap oAttribs) throws OixdInvalidDocumentException
  {
    // Errors in the attributes surface from here as OixdInvalidDocumentException.
    m_oRangeList = new OipchRangeList(oAttribs, true);
  }

  /**
   * The inverse range list: a value meets it when it lies outside the excluded range.
   */
  public OipchRangeList getRangeList()
  {
    return m_oRangeList;
  }

  public String toString()
  {
    return "(excluding " + m_oRangeList + ")";
  }
}
