/*
 * Lists one level of the home's prerequisite result location, deletes each regular file found
 * there, and prints how many files were removed.
 */
package oracle.opatch.opatchutil;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Clears the files OPatch caches for the Oracle home between runs (prerequisite results, file
 * versions, hashes).
 */
public final class CacheProcessor
{
    private CacheProcessor()
    {
    }

    public static void clearcachedfiles(String oracleHomePath)
    {
        String cacheLoc = OPatchEnv.getPrereqResultFileLoc(oracleHomePath);
        Path dir = WrapperFactory.getNioServiceWrapper().getPath(cacheLoc);
        // A missing location, or one that is not a directory, prints a message and deletes nothing
        // without raising an error.
        if (!Files.isDirectory(dir))
        {
            OLogger.println("There are no cached files under \"" + cacheLoc + "\".");
            return;
        }
        int count = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir))
        {
            for (Path file : files)
            {
                // Only regular files are deleted, and subdirectories with their contents are left
                // alone because the directory stream lists just one level.
                if (Files.isRegularFile(file))
                {
                    Files.delete(file);
                    count++;
                }
            }
        }
        catch (IOException e)
        {
            // An I/O error stops the loop partway, so files already deleted stay deleted, and the
            // stream is closed by try-with-resources.
            throw new RuntimeException("OPatch failed to clear the cached files under \"" + cacheLoc + "\": " + e.getMessage(), e);
        }
        OLogger.println("Cleared " + count + " cached file(s) under \"" + cacheLoc + "\".");
    }
}
