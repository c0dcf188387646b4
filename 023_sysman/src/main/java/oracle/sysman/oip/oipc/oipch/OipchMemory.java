package oracle.sysman.oip.oipc.oipch;

/**
 * A memory size with its unit: KB (0) or MB (1).
 */
public class OipchMemory
{
  public static final int KB = 0;
  public static final int MB = 1;

  private long m_lSize;
  private int m_iUnit;

  /**
   * The unit is not checked: any value other than KB is treated as MB by getSizeInMB.
   */
  public void setSize(long lSize, int iUnit)
  {
    m_lSize = lSize;
    m_iUnit = iUnit;
  }

  public long getSize()
  {
    return m_lSize;
  }

  public int getUnit()
  {
    return m_iUnit;
  }

  /**
   * The size in MB.
   */
  public long getSizeInMB()
  {
    // Integer division rounds down, so 1536 KB gives 1 MB and 1023 KB gives 0.
    return (m_iUnit == KB) ? m_lSize / 1024 : m_lSize;
  }
}
