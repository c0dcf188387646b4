package oracle.opatch;

import java.nio.file.Path;

/**
 * Asks for OPatch to be started again from staged copies of the Oracle home, OPatch home and
 * Java home (out-of-place patching).
 */
public class OPatchRestartException extends RuntimeException
{
    /**
     * The staged homes that the restarted OPatch uses in place of the originals.
     */
    private final Path tempOracleHome;
    private final Path tempOpatchHome;
    private final Path tempJavaHome;

    public OPatchRestartException(Path tempOracleHome, Path tempOpatchHome, Path tempJavaHome)
    {
        // Unchecked, so it passes up through callers. The message names only the staged OPatch
        // home.
        super("OPatch needs to restart from " + tempOpatchHome);
        this.tempOracleHome = tempOracleHome;
        this.tempOpatchHome = tempOpatchHome;
        this.tempJavaHome = tempJavaHome;
    }

    public Path getTempOracleHome()
    {
        return tempOracleHome;
    }

    public Path getTempOpatchHome()
    {
        return tempOpatchHome;
    }

    public Path getTempJavaHome()
    {
        return tempJavaHome;
    }
}
