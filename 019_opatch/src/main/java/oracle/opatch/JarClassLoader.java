/*
 * Reads every non-directory entry of the jar once, at construction, into a map from entry name to
 * bytes, and serves findClass and getResourceAsStream from that map. The parent is the loader of
 * this class, so loadClass asks it first and defines a class from the jar's bytes only when the
 * parent cannot find the name. A jar that cannot be opened or read fails construction with
 * UncheckedIOException.
 */
package oracle.opatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Loads classes and resources from one jar (a patch's oext.jar of external actions, or an OUI
 * library), read whole into memory.
 */
public class JarClassLoader extends ClassLoader
{
    /**
     * Keyed by the entry path inside the jar, such as "a/b/C.class", and filled only by the
     * constructor.
     */
    private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

    public JarClassLoader(String jarPath)
    {
        this(open(jarPath));
    }

    private static InputStream open(String jarPath)
    {
        try
        {
            return Files.newInputStream(Paths.get(jarPath));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot open jar \"" + jarPath + "\"", e);
        }
    }

    /**
     * The given stream is read to its end and closed here, also when reading fails.
     */
    public JarClassLoader(InputStream jarStream)
    {
        super(JarClassLoader.class.getClassLoader());
        try (JarInputStream jar = new JarInputStream(jarStream))
        {
            JarEntry entry;
            // One 8 KB buffer is reused for all entries. read returns -1 at the end of each entry,
            // which ends the inner loop for that entry.
            byte[] buf = new byte[8192];
            while ((entry = jar.getNextJarEntry()) != null)
            {
                // Directory entries carry no content and are not stored.
                if (entry.isDirectory())
                    continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = jar.read(buf)) > 0)
                    out.write(buf, 0, n);
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot read jar", e);
        }
    }

    /** The resource name of a properties bundle, e.g. "a.b.C" gives "a/b/C.properties". */
    public String formatPropertiesName(String bundleName)
    {
        return bundleName.replace('.', '/') + ".properties";
    }

    public InputStream getResourceAsStream(String name)
    {
        // A leading slash is dropped, so "/a/b.txt" and "a/b.txt" find the same entry. Names not
        // in the jar go to the parent's lookup.
        byte[] data = entries.get(name.startsWith("/") ? name.substring(1) : name);
        if (data != null)
            return new ByteArrayInputStream(data);
        return super.getResourceAsStream(name);
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
        // The class name maps to its entry path, for example "a.b.C" to "a/b/C.class". This method
        // is reached only after the parent has failed to load the name.
        byte[] data = entries.get(name.replace('.', '/') + ".class");
        if (data == null)
            throw new ClassNotFoundException(name);
        return defineClass(name, data, 0, data.length);
    }
}
