package oracle.opatch;

/**
 * An action that keeps a backup of its target at apply time, so the patch can be rolled back.
 */
public interface Rollbackable
{
  public boolean rollbackable(String oracleHomePath, String cookedPatchID);

  public String getRollbackableDesc(String oracleHomePath, String owningComp);

  /**
   * Taken at apply time. rollback() restores from it for the same cookedPatchID.
   */
  public void backupForRollback(String oracleHomePath, String cookedPatchID) throws RuntimeException;

  public String getBackupForRollbackDesc(String oracleHomePath);

  public String getRollbackScriptEntry(String oracleHomePath, String cookedPatchID);

  /**
   * Expects the backup made by backupForRollback for this cookedPatchID.
   */
  public void rollback(String oracleHomePath, String cookedPatchID) throws RuntimeException;

  public String getRollbackDescription(String oracleHomePath);
}
