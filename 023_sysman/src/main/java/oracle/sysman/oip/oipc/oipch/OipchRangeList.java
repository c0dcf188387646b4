package oracle.sysman.oip.oipc.oipch;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A range of values given by the ATLEAST, ATMOST and VALUE attributes of a reference element. A
 * value meets the list when it meets every bound; for an inverse list (an excluded range) it
 * meets the list when it misses one.
 */
public class OipchRangeList
{
  private static final String[] BOUNDS = { "ATLEAST", "ATMOST", "VALUE" };

  // pairs of bound attribute name and value, in the order above
  private List<String[]> m_oBounds = new ArrayList<String[]>();
  private boolean m_bInverse;

  public OipchRangeList(NamedNodeMap oAttribs, boolean bInverse) throws OixdInvalidDocumentException
  {
    // Bounds are kept in BOUNDS order, not attribute order, so toString puts the lower bound
    // before the upper.
    for (String sBound : BOUNDS)
    {
      Node oAttrib = oAttribs.getNamedItem(sBound);
      if (oAttrib != null)
        m_oBounds.add(new String[] { sBound, oAttrib.getNodeValue() });
    }
    // An element with none of the three attributes is rejected, so every list has at least one
    // bound.
    if (m_oBounds.isEmpty())
      throw new OixdInvalidDocumentException("OUI-11101", OiixResourceBundle.getString(
        "oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes", "OUI-11101", new String[] { "EXCLUDE", "ATLEAST" }));
    m_bInverse = bInverse;
  }

  /**
   * The bounds as pairs of attribute name (ATLEAST, ATMOST or VALUE) and value.
   */
  public List<String[]> getBounds()
  {
    return m_oBounds;
  }

  public boolean isInverse()
  {
    return m_bInverse;
  }

  /**
   * "lower - upper", or the single bound or value given.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (String[] asBound : m_oBounds)
      sb.append((sb.length() > 0) ? " - " : "").append(asBound[1]);
    return sb.toString();
  }
}
