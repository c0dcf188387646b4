package oracle.sysman.oip.oipc.oipch;

/**
 * A named kernel parameter, of this host or expected by reference data. compare(expected) tells
 * how this value stands against the expected one (see OipchIComparable).
 */
public abstract class OipchKernelProperty implements OipchIComparable
{
  private String m_sName;

  protected OipchKernelProperty(String sName)
  {
    m_sName = sName;
  }

  public String getName()
  {
    return m_sName;
  }

  public abstract Object getValue();

  /**
   * The argument is the expected value; the result is one of the OipchIComparable constants.
   */
  public abstract int compare(OipchKernelProperty oOther);
}
