package oracle.sysman.nextgen;

/**
 * Raised when the updates for an installation cannot be found, fetched or set up.
 */
public class NextGenAutoUpdatesException extends Exception {
  public NextGenAutoUpdatesException(String message) {
    super(message);
  }

  /**
   * Exception(Throwable) makes the message cause.toString(), so it holds the cause's class name as
   * well.
   */
  public NextGenAutoUpdatesException(Throwable cause) {
    super(cause);
  }

  public NextGenAutoUpdatesException(String message, Throwable cause) {
    super(message, cause);
  }
}
