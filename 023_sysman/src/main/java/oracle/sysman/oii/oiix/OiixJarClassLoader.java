/*
 * Loads classes and resources from a single jar and can unpack that jar into a folder. The jar's
 * location, given to the constructor, is kept so that extractJar can reopen the jar by path.
 */
package oracle.sysman.oii.oiix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Loads classes and resources from one jar, and unpacks it.
 */
public class OiixJarClassLoader extends URLClassLoader
{
    private final String m_jarLoc;

    public OiixJarClassLoader(String jarLoc) throws MalformedURLException
    {
        // The parent is the loader of this class, so under URLClassLoader delegation a class it
        // can see is found there before this jar is searched.
        super(new URL[] { new File(jarLoc).toURI().toURL() }, OiixJarClassLoader.class.getClassLoader());
        m_jarLoc = jarLoc;
    }

    public String getJarLocation()
    {
        return m_jarLoc;
    }

    /**
     * Unpacks every entry of the jar into the folder.
     */
    public void extractJar(String dir) throws IOException
    {
        // The folder is made absolute and normalized so that the startsWith test below compares
        // paths of the same form.
        Path base = new File(dir).toPath().toAbsolutePath().normalize();
        try (JarFile jar = new JarFile(m_jarLoc))
        {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
            {
                JarEntry entry = entries.nextElement();
                Path target = base.resolve(entry.getName()).normalize();
                // An entry such as "../x" normalizes to a path outside base and stops the
                // unpacking; files written before it stay on disk.
                if (!target.startsWith(base))
                {
                    throw new IOException("The entry " + entry.getName() + " lies outside " + dir);
                }
                if (entry.isDirectory())
                {
                    Files.createDirectories(target);
                    continue;
                }
                // A jar need not list a file's folders as entries before the file, so its folders
                // are created here.
                Files.createDirectories(target.getParent());
                try (InputStream in = jar.getInputStream(entry))
                {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
