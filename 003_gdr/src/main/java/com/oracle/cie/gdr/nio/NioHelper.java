package com.oracle.cie.gdr.nio;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Turns files and path text into paths of the default file system.
 */
public class NioHelper
{
    /**
     * Stateless, so one instance serves everyone.
     */
    private static final NioHelper INSTANCE = new NioHelper();

    private NioHelper()
    {
    }

    public static NioHelper getInstance()
    {
        return INSTANCE;
    }

    public Path getPath(File file)
    {
        return file.toPath();
    }

    public Path getPath(String path)
    {
        // Text that is not a valid path throws InvalidPathException.
        return Paths.get(path);
    }
}
