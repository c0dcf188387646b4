package oracle.sysman.oip.oipc.oipch;

/**
 * A user of the host and its primary group (null where groups are not read).
 */
public class OipchUser
{
  private String m_sName;
  private String m_sGroup;

  public OipchUser(String sName, String sGroup)
  {
    m_sName = sName;
    // The group may be null, as the Windows and Solaris creators pass null.
    m_sGroup = sGroup;
  }

  public String getName()
  {
    return m_sName;
  }

  public String getGroup()
  {
    return m_sGroup;
  }
}
