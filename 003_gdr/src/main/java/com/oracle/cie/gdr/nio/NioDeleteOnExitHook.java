package com.oracle.cie.gdr.nio;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Deletes the paths added to it (folders with their content) when the program ends.
 */
public class NioDeleteOnExitHook
{
    /**
     * Insertion order gives deletion order; adding a path twice keeps it once.
     */
    private static final Set<Path> PATHS = new LinkedHashSet<Path>();

    static
    {
        // Registered once, when the class is first used.
        Runtime.getRuntime().addShutdownHook(new Thread(NioDeleteOnExitHook::deleteAll));
    }

    private NioDeleteOnExitHook()
    {
    }

    public static synchronized void add(Path path)
    {
        PATHS.add(path);
    }

    private static synchronized void deleteAll()
    {
        // Each failure is caught, so the remaining paths are still tried.
        for (Path path : PATHS)
        {
            try
            {
                NioDelete.delete(path);
            }
            catch (java.io.UncheckedIOException e)
            {
                // left behind: nothing more can be done at exit
            }
        }
    }
}
