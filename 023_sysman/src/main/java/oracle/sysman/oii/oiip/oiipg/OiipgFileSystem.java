package oracle.sysman.oii.oiip.oiipg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Free space queries on the volume holding a path.
 */
public class OiipgFileSystem
{
    /**
     * True when the volume of the path (or of its nearest existing parent) has at least the given
     * number of usable bytes.
     */
    public static boolean isSpaceAvailable(long bytesNeeded, String path)
    {
        // The path need not exist yet; free space is read where it would be made.
        String volume = new OiipgFileSystem().getVolumeName(path);
        if (volume == null)
        {
            // No part of the path exists, which is reported as not enough space.
            return false;
        }
        // A failed read gives -1, which is below any need of 0 or more, so it counts as not
        // enough.
        return new OiipgFileSystem().getVolumeFreeSpace(volume) >= bytesNeeded;
    }

    /**
     * The nearest existing folder of the path, which names its volume; null when none exists.
     */
    public String getVolumeName(String path)
    {
        Path p = Paths.get(path).toAbsolutePath();
        while (p != null && !Files.exists(p))
        {
            p = p.getParent();
        }
        return (p == null) ? null : p.toString();
    }

    /**
     * Usable bytes on the volume; -1 when it cannot be read.
     */
    public long getVolumeFreeSpace(String volume)
    {
        try
        {
            // Usable space is what this user may write, which can be less than the free space.
            return Files.getFileStore(Paths.get(volume)).getUsableSpace();
        }
        catch (IOException | RuntimeException e)
        {
            return -1;
        }
    }
}
