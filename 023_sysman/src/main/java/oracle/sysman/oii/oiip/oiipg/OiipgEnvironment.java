package oracle.sysman.oii.oiip.oiipg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.sysman.oii.oiil.OiilNativeException;

/**
 * The environment that programs the installer starts get, and the folder they start in.
 */
public class OiipgEnvironment
{
    /**
     * The environment of this process.
     */
    public static Map<String, String> getEnvMap()
    {
        // A sorted copy: changes to it do not reach this process's environment, and entries come
        // out ordered by name.
        return new TreeMap<String, String>(System.getenv());
    }

    /**
     * The environment as NAME=VALUE entries.
     */
    public static String[] getEnvArr(Map<String, String> env)
    {
        List<String> entries = new ArrayList<String>();
        for (Map.Entry<String, String> e : env.entrySet())
        {
            // e.g. PATH with value /bin gives "PATH=/bin"; key and value are joined as they are,
            // with no quoting.
            entries.add(e.getKey() + "=" + e.getValue());
        }
        return entries.toArray(new String[0]);
    }

    public static String[] getEnvArr()
    {
        return getEnvArr(getEnvMap());
    }

    public static String getCurrentWorkingDir() throws OiilNativeException
    {
        String dir = System.getProperty("user.dir");
        // The JVM sets user.dir at startup, so this fails only when the property has been removed.
        if (dir == null)
        {
            throw new OiilNativeException("The current folder is not known.");
        }
        return dir;
    }
}
