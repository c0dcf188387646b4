package oracle.sysman.oip.oipc.oipch;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Environment variables of the host by name; an unset variable has a null value.
 */
public class OipchEnvironmentDetails
{
  /**
   * Insertion order is kept, so variables come back in the order they were first set; setting a
   * name again replaces its value but not its place.
   */
  private Map<String, String> m_oProperties = new LinkedHashMap<String, String>();

  public void setProperty(String sName, String sValue)
  {
    m_oProperties.put(sName, sValue);
  }

  /**
   * Null both for a name never set and for one set with a null value; names match
   * case-sensitively.
   */
  public String getProperty(String sName)
  {
    return m_oProperties.get(sName);
  }
}
