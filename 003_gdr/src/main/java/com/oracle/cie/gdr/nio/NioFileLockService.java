package com.oracle.cie.gdr.nio;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Exclusive locks on files (made if missing), held through an open channel that the holder reads
 * and writes. A lock is held once per program: asking again for a held lock succeeds.
 */
public class NioFileLockService
{
    /**
     * Keys are absolute normalized paths, so different spellings of one file share one lock.
     */
    private static final Map<Path, FileLock> LOCKS = new HashMap<Path, FileLock>();

    private NioFileLockService()
    {
    }

    /**
     * Locks the file, waiting for other programs to release it; false when it cannot be locked.
     */
    public static synchronized boolean getFileLock(Path file) throws IOException
    {
        Path key = file.toAbsolutePath().normalize();
        // Already held: nothing is counted, so one release frees it for every caller.
        if (LOCKS.containsKey(key))
        {
            return true;
        }
        if (key.getParent() != null)
        {
            Files.createDirectories(key.getParent());
        }
        // CREATE makes the file when it is missing; READ and WRITE let holders use the channel.
        FileChannel channel = FileChannel.open(key, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        FileLock lock = channel.lock();
        if (lock == null)
        {
            channel.close();
            return false;
        }
        // Kept so this program never locks the same file through a second channel, which
        // FileChannel refuses.
        LOCKS.put(key, lock);
        return true;
    }

    /**
     * The channel of a locked file, at its start; null when the file is not locked.
     */
    public static synchronized FileChannel getFileChannel(Path file) throws IOException
    {
        FileLock lock = LOCKS.get(file.toAbsolutePath().normalize());
        if (lock == null)
        {
            return null;
        }
        // The channel is shared, so each caller gets it moved back to the start.
        return lock.channel().position(0L);
    }

    public static synchronized boolean isLocked(Path file)
    {
        return LOCKS.containsKey(file.toAbsolutePath().normalize());
    }

    /**
     * Releases the lock and closes the channel; nothing happens when the file is not locked.
     */
    public static synchronized void releaseFileLock(Path file) throws IOException
    {
        FileLock lock = LOCKS.remove(file.toAbsolutePath().normalize());
        if (lock != null)
        {
            // Released before the channel is closed.
            lock.release();
            lock.channel().close();
        }
    }
}
