package com.oracle.cie.gdr.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Stream;

/**
 * Locates files under a root folder, and resolves paths given relative to a file.
 */
public class FileLocatorService
{
    private final Path _root;

    public FileLocatorService(Path root)
    {
        _root = root;
    }

    /**
     * The absolute, normalized path; a relative one is taken from the folder holding file.
     */
    public static String getAbsolutePath(File file, String path)
    {
        File f = new File(path);
        if (!f.isAbsolute())
        {
            // A relative path is taken from the folder holding file, not from the working folder.
            // File /a/b/c.xml with path ../d.xml gives /a/d.xml.
            File base = file.getAbsoluteFile().getParentFile();
            f = new File(base, path);
        }
        return f.toPath().toAbsolutePath().normalize().toString();
    }

    /**
     * The file name in the folder dir under the root.
     */
    public Path getPath(String dir, String name)
    {
        // When dir or name is absolute, it replaces what comes before it.
        return _root.resolve(dir).resolve(name);
    }

    /**
     * The files under the folder dir of the root, at any depth; none when it does not exist.
     */
    public Collection<Path> getPathsUnderPath(String dir)
    {
        Collection<Path> paths = new ArrayList<Path>();
        Path start = _root.resolve(dir);
        if (Files.isDirectory(start))
        {
            try (Stream<Path> s = Files.walk(start))
            {
                // Folders are left out; only regular files are listed.
                s.filter(Files::isRegularFile).forEach(paths::add);
            }
            catch (IOException e)
            {
                // A listing failure is rethrown unchecked, so callers see no IOException.
                throw new java.io.UncheckedIOException("Unable to list " + start, e);
            }
        }
        return paths;
    }
}
