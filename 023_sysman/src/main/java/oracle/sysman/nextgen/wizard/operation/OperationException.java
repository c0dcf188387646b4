package oracle.sysman.nextgen.wizard.operation;

import com.oracle.cie.common.util.PublishedMessage;

/**
 * An installer operation could not be prepared or carried out.
 */
public class OperationException extends Exception {
  private final PublishedMessage _publishedMessage;

  public OperationException(PublishedMessage publishedMessage, Throwable cause) {
    // The exception text is the full published message, so getMessage() matches it.
    // publishedMessage must not be null, since it is dereferenced here.
    super(publishedMessage.getFullMessage(), cause);
    _publishedMessage = publishedMessage;
  }

  public PublishedMessage getPublishedMessage() {
    return _publishedMessage;
  }
}
