package oracle.opatch.diagtool;

/**
 * Run settings of the opatchdiag tool: the exit code it ends with and the files given for copy.
 */
public class OPatchDiagEnv
{
    /**
     * Static, so one value holds for the whole run; it stays 0 until set.
     */
    private static int exitCode = 0;

    /** Comma-separated files to copy back into the Oracle Home. */
    private static String copyList = "";

    /**
     * There are no instances; only the static members are used.
     */
    private OPatchDiagEnv()
    {
    }

    public static void setExitCode(int code)
    {
        exitCode = code;
    }

    public static int getExitCode()
    {
        return exitCode;
    }

    public static void setCopyList(String list)
    {
        copyList = list;
    }

    public static String getCopyList()
    {
        return copyList;
    }
}
