package oracle.sysman.oii.oiic;

/**
 * The exit code the installer process ends with.
 */
public class OiicExitCode
{
    /**
     * 0 until set. The synchronized accessors make a code set on one thread visible to the thread
     * that exits.
     */
    private static int exitCode = 0;

    public static synchronized void setExitCode(int code)
    {
        exitCode = code;
    }

    public static synchronized int getExitCode()
    {
        return exitCode;
    }
}
