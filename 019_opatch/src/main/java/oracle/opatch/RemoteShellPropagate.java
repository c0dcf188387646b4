package oracle.opatch;

/**
 * An action whose target file is copied to the remote nodes of a cluster.
 */
public interface RemoteShellPropagate
{
  /**
   * Implementations may throw when no path can be given.
   */
  public String getFilePathToPropagate(String oracleHomePath) throws RuntimeException;
}
