package oracle.opatch;

/**
 * An action whose touched files take part in conflict detection between patches.
 */
public interface ConflictDetectable
{
  /**
   * Files the action touches under the given home; conflicts are found by comparing these across
   * patches.
   */
  public String[] filesTouched(String oracleHomePath) throws RuntimeException;

  public String checkConflict(String oracleHomePath, OneOffEntry[] oneoffs) throws RuntimeException;

  public boolean conflictDetectable(String oracleHomePath);
}
