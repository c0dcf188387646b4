package oracle.opatch.opatchfafmw;

import oracle.opatch.opatchfafmw.rb.RB;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Logging of the middleware artifact operations, written through OLogger; keyed messages come
 * from the {@link RB} bundle.
 */
final class Logger {

    /** True when OPatch runs in debug mode; guards costly debug messages. */
    static boolean debug = OLogger.isDebug();

    /**
     * There are no instances; only the static members are used.
     */
    private Logger() {
    }

    /** Logs an informational message. */
    static void logi(String message) {
        OLogger.log(OLogger.INFO, message);
    }

    /** Logs an error message. */
    static void loge(String message) {
        OLogger.log(OLogger.SEVERE, message);
    }

    /** Logs the stack trace of a failure. */
    static void loge(Throwable t) {
        OLogger.printStackTrace(t);
    }

    /** Logs a debug message. */
    static void debug(String message) {
        OLogger.debug(message);
    }

    /** Text of the entry, with {n} filled from args. */
    static String getString(RB.Entry entry, Object... args) {
        // The enum constant's name is the bundle key, so renaming an entry changes the key looked
        // up.
        return OLogger.getString(RB.BUNDLE, entry.name(), args);
    }

    /** Logs the text of the entry as an error. */
    static void error(RB.Entry entry, Object... args) {
        // Errors are logged at SEVERE level.
        loge(getString(entry, args));
    }

    /** Logs the text of the entry as a warning. */
    static void warn(RB.Entry entry, Object... args) {
        // Warnings are logged at WARNING level.
        OLogger.log(OLogger.WARNING, getString(entry, args));
    }
}
