package com.oracle.glcm.patch.auto.db.product;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the stack trace of a failure in the database patching code to the log, not the console.
 */
public class GILogger {

  private static final Logger _log = Logger.getLogger(GILogger.class.getName());

  public static void printStackTrace(Throwable t) {
    // The trace is built into one string so that it goes out as a single log record.
    StringWriter trace = new StringWriter();
    t.printStackTrace(new PrintWriter(trace));
    // Logged at INFO, so the trace appears only where the logger lets INFO through.
    _log.log(Level.INFO, trace.toString());
  }
}
