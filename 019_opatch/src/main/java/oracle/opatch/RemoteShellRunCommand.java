package oracle.opatch;

/**
 * An action that must run a command on the remote nodes of a cluster.
 */
public interface RemoteShellRunCommand
{
  /**
   * @param apply true for the apply command, false for the rollback command
   */
  public String getRemoteCommand(String oracleHomePath, boolean apply);
}
