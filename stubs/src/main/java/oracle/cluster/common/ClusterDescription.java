// Stands in for the cluster management API of the cluster software (another product), which is
// not available here. This class reads the description of the cluster that the stand-in classes
// answer from: a properties file (see stubs/cluster/cluster.properties) named by the system
// property oracle.cluster.description, or else the cluster.properties beside a home the API was
// asked about (the grid home). Paths in it are relative to its folder; LOCALHOST stands for this
// machine's host name.
package oracle.cluster.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ClusterDescription
{
    public static final String PROPERTY = "oracle.cluster.description";
    public static final String FILE_NAME = "cluster.properties";

    private static ClusterDescription current;

    private final File file;
    private final Properties props = new Properties();

    private ClusterDescription(File file) throws IOException
    {
        this.file = file;
        try (InputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
    }

    /**
     * Notes a home the API was asked about: a description beside it becomes the current one
     * unless the system property names another.
     */
    public static synchronized void seenHome(String home)
    {
        if (home == null || System.getProperty(PROPERTY) != null)
        {
            return;
        }
        File desc = new File(new File(home).getAbsoluteFile().getParentFile(), FILE_NAME);
        if (desc.isFile() && (current == null || !current.file.equals(desc)))
        {
            try
            {
                current = new ClusterDescription(desc);
            }
            catch (IOException e)
            {
                // not readable: no cluster from it
            }
        }
    }

    /**
     * The current description, or null when no cluster is described.
     */
    public static synchronized ClusterDescription find()
    {
        String named = System.getProperty(PROPERTY);
        if (named != null && (current == null || !current.file.equals(new File(named).getAbsoluteFile())))
        {
            try
            {
                current = new ClusterDescription(new File(named).getAbsoluteFile());
            }
            catch (IOException e)
            {
                current = null;
            }
        }
        return current;
    }

    /**
     * The current description; fails with the given kind of exception's message when there is none.
     */
    public static ClusterDescription get() throws ClusterException
    {
        ClusterDescription d = find();
        if (d == null)
        {
            throw new ClusterException("PRCZ-1001 : the cluster is not configured or not reachable");
        }
        return d;
    }

    public static String localNode()
    {
        try
        {
            String name = InetAddress.getLocalHost().getHostName();
            int dot = name.indexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }

    public String value(String key)
    {
        String v = props.getProperty(key);
        if (v == null)
        {
            return null;
        }
        v = v.trim();
        return v.replace("LOCALHOST", localNode());
    }

    public String value(String key, String def)
    {
        String v = value(key);
        return v == null || v.isEmpty() ? def : v;
    }

    public boolean flag(String key)
    {
        return Boolean.parseBoolean(value(key, "false"));
    }

    /**
     * The comma separated values of a key, in order; empty when the key is not there.
     */
    public List<String> list(String key)
    {
        List<String> out = new ArrayList<String>();
        String v = value(key);
        if (v != null)
        {
            for (String s : v.split(","))
            {
                if (!s.trim().isEmpty())
                {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /**
     * A path of the description as an absolute path (relative ones from the description's folder).
     */
    public String path(String key)
    {
        String v = value(key);
        if (v == null || v.isEmpty())
        {
            return null;
        }
        File f = new File(v);
        if (!f.isAbsolute())
        {
            f = new File(file.getParentFile(), v);
        }
        return f.toPath().toAbsolutePath().normalize().toString();
    }

    /**
     * Whether the given path is the cluster's grid home.
     */
    public boolean isCrsHome(String home)
    {
        String crs = path("crs.home");
        if (crs == null || home == null)
        {
            return false;
        }
        try
        {
            return new File(home).getCanonicalPath().equals(crs);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
