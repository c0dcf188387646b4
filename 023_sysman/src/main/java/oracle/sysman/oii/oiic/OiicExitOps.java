package oracle.sysman.oii.oiic;

/**
 * Ends the installer process with its exit code.
 */
public class OiicExitOps
{
    private static final OiicExitOps s_exitOps = new OiicExitOps();

    public static OiicExitOps getExitOps()
    {
        return s_exitOps;
    }

    public void exit()
    {
        // Ends the JVM with the last code set, 0 when none was set; nothing after this call runs.
        System.exit(OiicExitCode.getExitCode());
    }
}
