package oracle.sysman.oip.oipc.oipcz;

/**
 * The outcome of the first matching STEP of reference data: a plain value (return type 0) or a
 * multiple of the host's physical memory (return type 1).
 */
public class OipczStep
{
  /**
   * These match the return types of a STEP. With MULTIPLE, the return value is the multiple,
   * already checked to be a number.
   */
  public static final int VALUE = 0;
  public static final int MULTIPLE = 1;

  private int m_iRetType;
  private String m_sReturnValue;

  public OipczStep(int iRetType, String sReturnValue)
  {
    m_iRetType = iRetType;
    m_sReturnValue = sReturnValue;
  }

  public int getRetType()
  {
    return m_iRetType;
  }

  public String getReturnValue()
  {
    return m_sReturnValue;
  }
}
