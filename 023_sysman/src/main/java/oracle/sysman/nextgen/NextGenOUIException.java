package oracle.sysman.nextgen;

/**
 * Raised when OUIInstaller cannot build its configuration.
 */
public class NextGenOUIException extends Exception {
  public NextGenOUIException(String message) {
    super(message);
  }

  /**
   * Keeps the cause so its stack trace is printed with this one.
   */
  public NextGenOUIException(String message, Throwable cause) {
    super(message, cause);
  }
}
