package oracle.opatch;

/**
 * An action whose target can be backed up before apply, so a failed session can restore it.
 */
public interface Restorable
{
  /**
   * Whether backupForRestore applies to this action for the given patch.
   */
  public boolean restorable(String oracleHomePath, String cookedPatchID);

  public void backupForRestore(String oracleHomePath, String cookedPatchID) throws RuntimeException;

  public String getBackupForRestoreDesc(String oracleHomePath, String cookedPatchID);

  /**
   * Puts back what backupForRestore saved under the same cookedPatchID.
   */
  public void restore(String oracleHomePath, String sessionID, boolean apply, boolean rollback,
                      String cookedPatchID) throws RuntimeException;
}
