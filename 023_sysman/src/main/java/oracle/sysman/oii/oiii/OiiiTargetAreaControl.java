package oracle.sysman.oii.oiii;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * An inventory area that is written to: it is locked for writing through the file
 * &lt;area&gt;/locks/writer.lock, held by one process at a time.
 */
public abstract class OiiiTargetAreaControl
{
    private FileChannel lockChannel;
    private FileLock writerLock;

    public abstract String getAreaRoot();

    /**
     * Takes the writer lock; when another process holds it, waits for it if wait is set, else
     * fails.
     */
    public synchronized void grabWriterLock(boolean wait) throws IOException
    {
        // If this object already holds the lock, a second grab does nothing, and one
        // releaseWriterLock frees it.
        if (writerLock != null)
        {
            return;
        }
        Path file = Paths.get(getAreaRoot(), "locks", "writer.lock");
        Files.createDirectories(file.getParent());
        lockChannel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // lock() blocks until the other process lets go, while tryLock() returns null at once. The
        // lock belongs to the process, not the thread.
        writerLock = wait ? lockChannel.lock() : lockChannel.tryLock();
        if (writerLock == null)
        {
            // The channel is closed so that a failed grab leaves no open file behind.
            lockChannel.close();
            lockChannel = null;
            throw new IOException("The inventory at " + getAreaRoot() + " is locked by another program.");
        }
    }

    public synchronized void releaseWriterLock()
    {
        try
        {
            if (writerLock != null)
            {
                writerLock.release();
                lockChannel.close();
            }
        }
        catch (IOException e)
        {
            // the lock goes with the channel
        }
        // Cleared even when release threw, so the next grab starts over.
        writerLock = null;
        lockChannel = null;
    }

    /**
     * Readers take no lock on this area, so there is none to release.
     */
    public void releaseReaderLock()
    {
    }

    /**
     * Releases every lock held on the area.
     */
    public void release()
    {
        releaseWriterLock();
    }
}
