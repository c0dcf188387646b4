package oracle.sysman.oii.oiip.osd.win32;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import oracle.sysman.oii.oiil.OiilNativeException;

/**
 * Windows file checks of the installer.
 */
public class OiipwWin32NativeCalls
{
    /**
     * A file is in use when it cannot be opened for writing and locked, as Windows refuses both
     * for a file another process holds open.
     */
    public static boolean isFileInUse(String fileName) throws OiilNativeException
    {
        // "rw" creates the file when it is missing, so a missing file reports not in use.
        try (RandomAccessFile raf = new RandomAccessFile(fileName, "rw"))
        {
            FileLock lock = raf.getChannel().tryLock();
            if (lock == null)
            {
                // Null means another program holds a lock on the file.
                return true;
            }
            lock.release();
            return false;
        }
        catch (IOException e)
        {
            // Any failure to open or lock counts as in use, including a missing folder or no write
            // permission.
            return true;
        }
        catch (SecurityException e)
        {
            throw new OiilNativeException("Cannot check whether " + fileName + " is in use", e);
        }
    }
}
