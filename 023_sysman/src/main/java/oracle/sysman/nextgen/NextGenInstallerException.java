package oracle.sysman.nextgen;

/**
 * Raised when a next-gen installer program cannot read its inputs or carry out its work.
 */
public class NextGenInstallerException extends Exception {
  public NextGenInstallerException(String message) {
    super(message);
  }

  /**
   * Keeps the cause so its stack trace is printed with this one.
   */
  public NextGenInstallerException(String message, Throwable cause) {
    super(message, cause);
  }
}
