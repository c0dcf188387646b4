package oracle.sysman.oip.oipc.oipch;

/**
 * A kernel parameter taken as text: EQUAL to another parameter with the same text (ignoring case
 * and surrounding blanks), else NOT_COMPARABLE.
 */
public class OipchStrKernelProperty extends OipchKernelProperty
{
  private String m_sValue;

  public OipchStrKernelProperty(String sName, String sValue)
  {
    super(sName);
    m_sValue = sValue;
  }

  public Object getValue()
  {
    return m_sValue;
  }

  public int compare(OipchKernelProperty oOther)
  {
    if ((oOther == null) || (m_sValue == null) || (oOther.getValue() == null))
      return NOT_COMPARABLE;
    // Other kinds compare by their text, so the number 42 is EQUAL to the text " 42 ". A mismatch
    // is NOT_COMPARABLE, never LESS or GREATER.
    return m_sValue.trim().equalsIgnoreCase(oOther.getValue().toString().trim()) ? EQUAL : NOT_COMPARABLE;
  }
}
