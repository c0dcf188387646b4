package oracle.opatchauto.core.binary;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the OPatchAuto core binary operations: info goes to the log only, console goes to
 * the console and the log.
 */
public class OACLogger {

    /**
     * The log directory of the session, when one was given; empty or null means the default
     * directory under the Oracle Home.
     */
    public static String logDir = null;

    /**
     * This is the logger name BinaryPatchingSession gives its file handler, so these records reach
     * the core log.
     */
    private static final Logger logger = Logger.getLogger("oracle.opatchauto.core");

    public static void info(String message) {
        logger.info(message);
    }

    public static void console(String message) {
        System.out.println(message);
        logger.info(message);
    }

    public static void printStackTrace(Throwable t) {
        // Logged at INFO with the stack trace, so the trace goes to the log and not to the
        // console.
        logger.log(Level.INFO, t.toString(), t);
    }
}
