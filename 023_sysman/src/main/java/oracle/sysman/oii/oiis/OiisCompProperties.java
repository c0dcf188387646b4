package oracle.sysman.oii.oiis;

import java.util.Properties;

/**
 * The properties a component's stage entry gives it: helpBookName (the help set of the component's
 * help; none for the older help book form), helpJar and helpDir (where that help is).
 */
public class OiisCompProperties
{
    private final Properties m_props;

    public OiisCompProperties(Properties props)
    {
        // A null set of properties becomes an empty one, so every lookup gives null or its
        // default.
        m_props = props == null ? new Properties() : props;
    }

    public String getHelpBookName()
    {
        return m_props.getProperty("helpBookName");
    }

    /**
     * defaultValue is returned only when the name is absent.
     */
    public String getProperty(String name, String defaultValue)
    {
        return m_props.getProperty(name, defaultValue);
    }
}
