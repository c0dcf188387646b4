package oracle.opatch.ipm;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * A lock on the inventory of an Oracle home, holding the inventory session it was taken in. A
 * reader lock only opens the session. A writer lock also holds an exclusive file lock on
 * &lt;central inventory&gt;/locks/writer.lock, so two writers cannot change the inventory at once;
 * the file is removed on release.
 */
public class OHILock
{
    private String oracleHomePath;
    private boolean readOnly;
    private OUIInventorySession session;
    private Path lockFile;
    private FileChannel channel;
    private FileLock fileLock;

    private OHILock(String oracleHomePath, boolean readOnly, OUIInventorySession session)
    {
        this.oracleHomePath = oracleHomePath;
        this.readOnly = readOnly;
        this.session = session;
    }

    /**
     * Locks the inventory of the home, read-only or for writing; fails when the inventory cannot
     * be found or another writer holds it.
     */
    public static OHILock lock(String oracleHomePath, boolean readOnly) throws IOException
    {
        // Opening this session ends any session already open.
        OUIInventorySession session = OUISessionManager.startInventorySession(oracleHomePath);
        OHILock lock = new OHILock(oracleHomePath, readOnly, session);
        if (!readOnly)
        {
            Path dir = Paths.get(session.getInventoryLocation(), "locks");
            // The locks folder is created when missing, so the first writer on an inventory does
            // not fail.
            Files.createDirectories(dir);
            lock.lockFile = dir.resolve("writer.lock");
            lock.channel = FileChannel.open(lock.lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null instead of waiting when another process holds the lock, so a
            // second writer fails at once.
            lock.fileLock = lock.channel.tryLock();
            if (lock.fileLock == null)
            {
                // The channel and session are closed before throwing, so a failed lock leaves
                // nothing open.
                lock.channel.close();
                session.endSession();
                throw new IOException("The central inventory " + session.getInventoryLocation()
                                      + " is locked by another writer.");
            }
        }
        return lock;
    }

    public void release()
    {
        try
        {
            // Only a writer lock has a file lock; a reader lock just ends its session.
            if (fileLock != null)
            {
                fileLock.release();
                channel.close();
                // The file is removed only after the lock is released and the channel closed.
                Files.deleteIfExists(lockFile);
            }
        }
        catch (IOException e)
        {
            // the lock ends with the channel anyway
        }
        // Cleared even when releasing failed, so a second release skips the file; the session ends
        // either way.
        fileLock = null;
        session.endSession();
    }

    public boolean isWriterLock()
    {
        return !readOnly;
    }

    public String getOracleHomePath()
    {
        return oracleHomePath;
    }

    public OUIInventorySession getCurrentOUISession()
    {
        return session;
    }
}
