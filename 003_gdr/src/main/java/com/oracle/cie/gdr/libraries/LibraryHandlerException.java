package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * Thrown when a library handler cannot locate or build a library.
 */
public class LibraryHandlerException extends GdrException {

  /**
   * This is also thrown when no product home is found or an entry to explode does not exist.
   */
  public LibraryHandlerException(String message) {
    super(message);
  }

  public LibraryHandlerException(Throwable cause) {
    super(cause);
  }

  public LibraryHandlerException(String message, Throwable cause) {
    super(message, cause);
  }
}
