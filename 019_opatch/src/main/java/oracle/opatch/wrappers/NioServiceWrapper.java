package oracle.opatch.wrappers;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.Map;

/**
 * Path and file-system access, on the default file system or on a repository file system.
 */
public interface NioServiceWrapper
{
    boolean isRepoFileSystemSupported();

    /**
     * configureRepoFileSystem and resetDefaultFileSystem switch the file system that later getPath
     * calls resolve on.
     */
    void configureRepoFileSystem();

    void resetDefaultFileSystem();

    void newFileSystem(Path fileSystemPath) throws IOException;

    void newFileSystem(Path fileSystemPath, Map<String, Object> env) throws IOException;

    /**
     * Throws URISyntaxException when pathString does not form a valid URI.
     */
    URI getURI(String pathString) throws URISyntaxException;

    Path getPath(File file);

    Path getPath(String first, String... more);

    Path getPath(URI uri);

    /** The file system opened on this path, or null. */
    FileSystem getFileSystem(Path path);

    Path getInternalPath(Path path);

    URL getURL(Path path) throws MalformedURLException;
}
