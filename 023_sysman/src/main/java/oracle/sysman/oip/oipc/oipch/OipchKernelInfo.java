package oracle.sysman.oip.oipc.oipch;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The kernel parameters of a system, by name.
 */
public class OipchKernelInfo
{
  private Map<String, OipchKernelProperty> m_oProperties = new LinkedHashMap<String, OipchKernelProperty>();

  public void addProperty(OipchKernelProperty oProperty)
  {
    // Keyed by name: a second parameter with the same name replaces the first but keeps its
    // original place.
    m_oProperties.put(oProperty.getName(), oProperty);
  }

  /**
   * The parameter of that name, null when the kernel has none.
   */
  public OipchKernelProperty getProperty(String sName)
  {
    return m_oProperties.get(sName);
  }

  public Collection<OipchKernelProperty> getProperties()
  {
    // A live view in insertion order; the Linux writer emits KERNEL properties in this order.
    return m_oProperties.values();
  }
}
