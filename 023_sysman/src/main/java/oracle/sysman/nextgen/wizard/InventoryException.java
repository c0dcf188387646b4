package oracle.sysman.nextgen.wizard;

import com.oracle.cie.common.util.PublishedMessage;

/**
 * The home or central inventory chosen for an installation cannot be used.
 */
public class InventoryException extends Exception {
  private final PublishedMessage _publishedMessage;

  public InventoryException(String message) {
    super(message);
    // The problem is plain text here, so getPublishedMessage returns null for it.
    _publishedMessage = null;
  }

  public InventoryException(PublishedMessage publishedMessage) {
    // The full text becomes getMessage, so code that reads only getMessage still sees the problem.
    super(publishedMessage.getFullMessage());
    _publishedMessage = publishedMessage;
  }

  /**
   * The published message of the problem; null when it has none.
   */
  public PublishedMessage getPublishedMessage() {
    return _publishedMessage;
  }
}
