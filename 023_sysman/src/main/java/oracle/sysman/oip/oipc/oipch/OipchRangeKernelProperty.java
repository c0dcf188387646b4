package oracle.sysman.oip.oipc.oipch;

/**
 * A kernel parameter that is a range (e.g. the local port range), or a range of values expected by
 * reference data; either bound may be missing. A range is EQUAL to a range that holds it, else
 * LESS.
 */
public class OipchRangeKernelProperty extends OipchKernelProperty
{
  private Long m_oLower;
  private Long m_oUpper;

  public OipchRangeKernelProperty(String sName, Long oLower, Long oUpper)
  {
    super(sName);
    m_oLower = oLower;
    m_oUpper = oUpper;
  }

  /**
   * "lower - upper", or the one bound given.
   */
  public Object getValue()
  {
    if (m_oLower == null)
      return String.valueOf(m_oUpper);
    return (m_oUpper == null) ? m_oLower.toString() : m_oLower + " - " + m_oUpper;
  }

  public boolean contains(long lValue)
  {
    // Both bounds are inclusive, and a missing bound leaves that side open, so two null bounds
    // contain every value.
    return ((m_oLower == null) || (lValue >= m_oLower.longValue()))
      && ((m_oUpper == null) || (lValue <= m_oUpper.longValue()));
  }

  public int compare(OipchKernelProperty oOther)
  {
    if (!(oOther instanceof OipchRangeKernelProperty))
      return NOT_COMPARABLE;
    OipchRangeKernelProperty oRange = (OipchRangeKernelProperty) oOther;
    // A missing bound here is held only by a range that is also open on that side: [null,10] is
    // EQUAL to [null,20] but LESS than [0,20].
    boolean bLowerIn = (m_oLower == null) ? (oRange.m_oLower == null) : oRange.contains(m_oLower.longValue());
    boolean bUpperIn = (m_oUpper == null) ? (oRange.m_oUpper == null) : oRange.contains(m_oUpper.longValue());
    return (bLowerIn && bUpperIn) ? EQUAL : LESS;
  }
}
