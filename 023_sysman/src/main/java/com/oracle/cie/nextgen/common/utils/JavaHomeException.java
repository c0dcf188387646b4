package com.oracle.cie.nextgen.common.utils;

/**
 * A folder given as Java home holds no Java.
 */
public class JavaHomeException extends Exception {
  /**
   * JavaHomeHelper puts the folder into the message.
   */
  public JavaHomeException(String message) {
    super(message);
  }
}
