/*
 * A table of messages is filled once when the class loads. printErrorMessage looks up the code
 * there and prints one "ZOP-" line, falling back to a generic text for any code not in the table.
 */
package oracle.opatch;

import java.util.HashMap;
import java.util.Map;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Numbered "ZOP-nn" messages printed for prerequisite and argument failures, so that callers
 * driving OPatch can tell the failures apart.
 */
public class ZOPErrorMessage
{
    /**
     * Keys are the bare numbers without the "ZOP-" prefix, and the numbering has gaps (44 and 48
     * are absent).
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();

    static {
        MESSAGES.put(30, "The patch(es) are not installed in the Oracle Home.");
        MESSAGES.put(40, "The patch(es) have conflicts with other patches installed in the Oracle Home or among themselves.");
        MESSAGES.put(41, "The Oracle Home is locked by another patching session.");
        MESSAGES.put(42, "The patch(es) cannot be rolled back from the Oracle Home.");
        MESSAGES.put(43, "The patch location is not a valid patch shiphome.");
        MESSAGES.put(45, "The patch(es) need components that are not installed in the Oracle Home.");
        MESSAGES.put(46, "The patch(es) are not applicable to the Oracle Home.");
        MESSAGES.put(47, "The patch(es) are supersets of patches installed in the Oracle Home.");
        MESSAGES.put(49, "OPatch could not check the patch against the given OPatch version.");
        MESSAGES.put(50, "The patch location is not valid.");
        MESSAGES.put(51, "The patch location does not hold a patch that can be applied.");
    }

    /**
     * The class only holds static members, so no instances are made.
     */
    private ZOPErrorMessage() {}

    public static void printErrorMessage(int code)
    {
        String msg = MESSAGES.get(code);
        // Code 41 prints "ZOP-41: The Oracle Home is locked by another patching session.", and
        // code 44, which is not in the table, prints "ZOP-44: OPatch failed."
        OLogger.println("ZOP-" + code + ": " + (msg != null ? msg : "OPatch failed."));
    }
}
