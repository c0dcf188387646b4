// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: the manifest of the jar a class was loaded from.
package oracle.fmwplatform.util.manifest;

import java.io.IOException;
import java.net.URL;
import java.util.jar.Manifest;

public class JarManifest
{
    private final Manifest _manifest;

    public JarManifest(Class<?> clazz) throws IOException
    {
        String resource = clazz.getName().replace('.', '/') + ".class";
        URL url = clazz.getClassLoader().getResource(resource);
        String s = url == null ? null : url.toString();
        if (s == null || !s.startsWith("jar:"))
        {
            throw new IOException(clazz.getName() + " was not loaded from a jar");
        }
        try (java.io.InputStream in = new URL(s.substring(0, s.indexOf("!/") + 2) + "META-INF/MANIFEST.MF").openStream())
        {
            _manifest = new Manifest(in);
        }
    }

    public String getImplementationVersion()
    {
        return _manifest.getMainAttributes().getValue("Implementation-Version");
    }
}
