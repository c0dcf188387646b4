package oracle.sysman.nextgen.clone;

/**
 * Raised when a clone archive cannot be created or applied.
 */
public class CloneException extends Exception {
  public CloneException(String message) {
    super(message);
  }

  /**
   * The message is the cause's message alone, without its class name; a null cause throws
   * NullPointerException here.
   */
  public CloneException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
