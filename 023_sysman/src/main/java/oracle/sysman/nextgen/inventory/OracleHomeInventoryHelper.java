package oracle.sysman.nextgen.inventory;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Locks the inventory of an Oracle home for writing, through &lt;home&gt;/inventory/locks/writer.lock,
 * held by one process at a time. The lock lasts until the process ends.
 */
public class OracleHomeInventoryHelper {
  /**
   * Keyed by the normalized absolute path, so "home" and "home/." share one entry. Entries are
   * never removed, which keeps each lock held.
   */
  private static final Map<Path, FileLock> _locks = new HashMap<Path, FileLock>();

  public static synchronized void grabWriterLock(String oracleHome) throws IOException {
    Path file = Paths.get(oracleHome, "inventory", "locks", "writer.lock").toAbsolutePath().normalize();
    // This process already holds the lock. Calling tryLock again on the same file would throw
    // OverlappingFileLockException.
    if (_locks.containsKey(file)) {
      return;
    }
    Files.createDirectories(file.getParent());
    FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    FileLock lock = channel.tryLock();
    // null means another process holds the lock. The channel is closed before throwing.
    if (lock == null) {
      channel.close();
      throw new IOException("The inventory of the Oracle home " + oracleHome + " is locked by another program.");
    }
    _locks.put(file, lock);
  }
}
