package oracle.sysman.oip.oipc.oipch;

/**
 * A numeric kernel parameter. Against a number it is EQUAL, LESS or GREATER; against a range it
 * is EQUAL when it lies in the range, else LESS.
 */
public class OipchNumKernelProperty extends OipchKernelProperty
{
  /**
   * A null value makes compare throw NullPointerException.
   */
  private Long m_oValue;

  public OipchNumKernelProperty(String sName, Long oValue)
  {
    super(sName);
    m_oValue = oValue;
  }

  public Object getValue()
  {
    return m_oValue;
  }

  public int compare(OipchKernelProperty oOther)
  {
    if (oOther instanceof OipchRangeKernelProperty)
      return ((OipchRangeKernelProperty) oOther).contains(m_oValue.longValue()) ? EQUAL : LESS;
    if (!(oOther instanceof OipchNumKernelProperty))
      return NOT_COMPARABLE;
    int iRes = m_oValue.compareTo((Long) oOther.getValue());
    return (iRes == 0) ? EQUAL : ((iRes < 0) ? LESS : GREATER);
  }
}
