/*
 * Holds the util-session option values in static fields read by the session classes. Every field
 * starts as an empty string, and the setters store any value, null included, so readers check both
 * null and "" before use.
 */
package oracle.opatch.opatchutil;

/**
 * Options of the util session: -xml_input, -cmd, -ps, -fp, -dp, -fr, -dr.
 */
public final class UtilEnv
{
    /**
     * All fields start as "" rather than null, so a reader that skips the null check still sees
     * "not given".
     */
    private static String xml = "";
    private static String command = "";
    /**
     * The -ps session name selects a subdirectory of the patch storage and the backup location of
     * a session.
     */
    private static String timeStampedPatchID = "";
    /**
     * The four list fields each hold a path to a file naming one path per line.
     */
    private static String filesToPropagate = "";
    private static String directoriesToPropagate = "";
    private static String filesToRemove = "";
    private static String directoriesToRemove = "";

    private UtilEnv()
    {
    }

    public static String getXML() { return xml; }
    public static void setXML(String in) { xml = in; }
    public static String getCommand() { return command; }
    public static void setCommand(String in) { command = in; }
    public static String getTimeStampedPatchID() { return timeStampedPatchID; }
    public static void setTimeStampedPatchID(String in) { timeStampedPatchID = in; }
    public static String getFilesToPropagate() { return filesToPropagate; }
    public static void setFilesToPropagate(String in) { filesToPropagate = in; }
    public static String getDirectoriesToPropagate() { return directoriesToPropagate; }
    public static void setDirectoriesToPropagate(String in) { directoriesToPropagate = in; }
    public static String getFilesToRemove() { return filesToRemove; }
    public static void setFilesToRemove(String in) { filesToRemove = in; }
    public static String getDirectoriesToRemove() { return directoriesToRemove; }
    public static void setDirectoriesToRemove(String in) { directoriesToRemove = in; }
}
