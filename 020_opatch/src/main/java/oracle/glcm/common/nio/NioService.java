package oracle.glcm.common.nio;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.spi.FileSystemProvider;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Resolves paths for callers. File systems opened with newFileSystem on a directory (a CAS
 * repository over an Oracle Home) take over every path under that directory while the service
 * is of type Cas; all other paths are on the default file system.
 */
public class NioService
{
    /**
     * Fixed per instance; NioServiceFactory makes a new service to change it.
     */
    private final FileSystemType type;

    /** Open file systems by the absolute directory they were opened on. */
    private final Map<Path, FileSystem> fileSystems = new LinkedHashMap<Path, FileSystem>();

    NioService(FileSystemType type)
    {
        this.type = type;
    }

    public FileSystemType getType()
    {
        return type;
    }

    public void newFileSystem(Path fileSystemPath) throws IOException
    {
        newFileSystem(fileSystemPath, Collections.<String, Object>emptyMap());
    }

    /**
     * Opens a file system on the directory through the first installed provider that accepts it
     * (FileSystemProvider.newFileSystem(Path, Map)).
     */
    public synchronized void newFileSystem(Path fileSystemPath, Map<String, Object> env) throws IOException
    {
        // Absolute and normalized so getFileSystem and findFileSystem compare the same form.
        // Opening the same directory again replaces its entry.
        Path key = fileSystemPath.toAbsolutePath().normalize();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Providers are tried in service loader order through the context class loader; the first
        // that accepts the directory wins.
        for (FileSystemProvider provider : ServiceLoader.load(FileSystemProvider.class, cl))
        {
            // Only UnsupportedOperationException and IllegalArgumentException move on to the next
            // provider; an IOException from a provider ends the call.
            try
            {
                fileSystems.put(key, provider.newFileSystem(key, env));
                return;
            }
            catch (UnsupportedOperationException | IllegalArgumentException e)
            {
                // not this provider
            }
        }
        // Reached when no provider accepts the directory, or none is found.
        throw new IOException("No file system provider accepts " + key);
    }

    public URI getURI(String pathString) throws URISyntaxException
    {
        return getPath(pathString).toUri();
    }

    public Path getPath(File file)
    {
        return getPath(file.getPath());
    }

    public Path getPath(String first, String... more)
    {
        Path p = Paths.get(first, more);
        // Only Cas services consult the opened file systems; Default returns the plain default
        // path.
        FileSystem fs = type == FileSystemType.Cas ? findFileSystem(p) : null;
        // Relative paths are made absolute first, so the repository path carries the full absolute
        // name.
        return fs == null ? p : fs.getPath(p.toAbsolutePath().normalize().toString());
    }

    public Path getPath(URI uri)
    {
        // Always the default file system, whatever the type.
        return Paths.get(uri);
    }

    /** The file system opened on exactly this directory, or null when there is none. */
    public synchronized FileSystem getFileSystem(Path path)
    {
        // Exact directory only; a path below an opened directory gives null here.
        FileSystem fs = fileSystems.get(path.toAbsolutePath().normalize());
        // A closed file system is dropped from the map so it is not returned again.
        if (fs != null && !fs.isOpen())
        {
            fileSystems.remove(path.toAbsolutePath().normalize());
            return null;
        }
        return fs;
    }

    /** The same location on the default file system. */
    public Path getInternalPath(Path path)
    {
        // Goes by the path string, so it names the same location for repository paths built by
        // getPath from absolute names.
        return Paths.get(path.toString());
    }

    public URL getURL(Path path) throws MalformedURLException
    {
        // Built from the default path, so the URL is a file URL.
        return getInternalPath(path).toUri().toURL();
    }

    private synchronized FileSystem findFileSystem(Path p)
    {
        Path abs = p.toAbsolutePath().normalize();
        // Insertion order: with nested directories open, the one opened first that contains the
        // path wins. Closed file systems are skipped but left in the map.
        for (Map.Entry<Path, FileSystem> e : fileSystems.entrySet())
        {
            // Path.startsWith compares whole name elements: with /u01/oh open, /u01/oh/lib/a
            // matches but /u01/ohx/a does not.
            if (abs.startsWith(e.getKey()) && e.getValue().isOpen())
                return e.getValue();
        }
        return null;
    }
}
