package oracle.sysman.oii.oiis;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import oracle.sysman.oii.oiii.OiiiLibraryID;
import oracle.sysman.oii.oiii.OiiiVersion;
import oracle.sysman.oii.oiil.OiilAction;

/**
 * Loads a library of installer actions. The library describes itself in its resource
 * actions.properties: library.name and library.version, and for each action its class
 * (&lt;action&gt;=&lt;class implementing OiilAction&gt;) and, optionally, the platforms it is for
 * (&lt;action&gt;.platforms=id,id; none means every platform).
 */
public class OiisActionLibLoader extends OiisLibraryLoader
{
    private final Properties m_actions = new Properties();

    public OiisActionLibLoader(String location) throws IOException
    {
        super(location);
        try (InputStream in = getClassLoader().getResourceAsStream("actions.properties"))
        {
            // A library without actions.properties loads with no actions and a null library name.
            if (in != null)
            {
                m_actions.load(in);
            }
        }
    }

    public OiiiLibraryID getLibraryID()
    {
        // A missing library.version counts as version "0".
        return new OiiiLibraryID(m_actions.getProperty("library.name"),
                                 new OiiiVersion(m_actions.getProperty("library.version", "0")), null);
    }

    public boolean isActionAvailable(String action, int platform)
    {
        String plats = m_actions.getProperty(action + ".platforms");
        // e.g. platforms "1, 2" lists 1 and 2. The number must match an entry exactly, and an
        // action without its own class entry is never available.
        return m_actions.containsKey(action)
               && (plats == null || Arrays.asList(plats.split("\\s*,\\s*")).contains(String.valueOf(platform)));
    }

    /**
     * A new instance of the action.
     * @exception IOException the library has no such action for the platform, or it cannot be made
     */
    public OiilAction getAction(String action, int platform) throws IOException
    {
        if (!isActionAvailable(action, platform))
        {
            throw new IOException("The library has no action " + action + " for the platform " + platform);
        }
        try
        {
            // A new instance is made on each call. The class needs a no-argument constructor this
            // code may access; one that is missing or cannot be reached ends as an IOException.
            return (OiilAction) getClassLoader().loadClass(m_actions.getProperty(action)).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new IOException("The action " + action + " cannot be made: " + e, e);
        }
    }
}
