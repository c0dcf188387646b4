/*
 * Deletes registered paths when the JVM exits. The first add creates a static ordered set and
 * registers a single shutdown hook; later adds only record the absolute path. At exit the paths
 * are deleted in reverse order of registration, each as a whole tree, and a path that fails is
 * skipped so the rest are still tried.
 */
package oracle.opatch.opatchutil;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Deletes registered files and directories (with their contents) when the JVM exits, latest
 * registered first.
 */
public final class NioDeleteOnExitHook
{
    /**
     * Stays null until the first add; add is synchronized, so the hook is registered exactly once.
     */
    private static Set<Path> paths = null;

    private NioDeleteOnExitHook()
    {
    }

    public static synchronized void add(Path path)
    {
        if (paths == null)
        {
            paths = new LinkedHashSet<Path>();
            Runtime.getRuntime().addShutdownHook(new Thread()
            {
                public void run()
                {
                    runHooks();
                }
            });
        }
        // Adding a path already in the set changes nothing, and the path keeps its first position
        // in the order.
        paths.add(path.toAbsolutePath());
    }

    private static synchronized void runHooks()
    {
        Path[] all = paths.toArray(new Path[paths.size()]);
        // Reverse order means a path added later goes first; for A then A/b, A/b is deleted before
        // A.
        for (int i = all.length - 1; i >= 0; i--)
        {
            try
            {
                delete(all[i]);
            }
            catch (IOException e)
            {
                // nothing more can be done at exit
            }
        }
    }

    private static void delete(Path path) throws IOException
    {
        // A path already gone is skipped instead of failing the walk.
        if (!Files.exists(path))
            return;
        Files.walkFileTree(path, new SimpleFileVisitor<Path>()
        {
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            // Called after all entries of the directory are visited, so its files are already
            // deleted and it can be removed.
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException
            {
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
