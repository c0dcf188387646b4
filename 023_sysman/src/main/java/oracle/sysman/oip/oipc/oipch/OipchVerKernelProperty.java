package oracle.sysman.oip.oipc.oipch;

/**
 * A kernel parameter holding a version (the kernel version); compares as its version does.
 */
public class OipchVerKernelProperty extends OipchKernelProperty
{
  private OipchVersion m_oValue;

  public OipchVerKernelProperty(String sName, OipchVersion oValue)
  {
    super(sName);
    m_oValue = oValue;
  }

  public Object getValue()
  {
    // Gives the version text only, without the service pack or update version.
    return m_oValue.getVersion();
  }

  public OipchVersion getVersion()
  {
    return m_oValue;
  }

  public int compare(OipchKernelProperty oOther)
  {
    if (!(oOther instanceof OipchVerKernelProperty))
      return NOT_COMPARABLE;
    // Service pack and update version count too, through OipchVersion.compare.
    return m_oValue.compare(((OipchVerKernelProperty) oOther).m_oValue);
  }
}
