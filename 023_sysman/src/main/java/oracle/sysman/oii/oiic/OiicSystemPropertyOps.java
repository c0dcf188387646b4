package oracle.sysman.oii.oiic;

/**
 * Locations of the running installer kept in system properties: the scratch folder for files a
 * run generates (oracle.installer.scratchPath, else the temporary folder) and the prerequisite
 * configuration folder (oracle.installer.prereqConfigLoc).
 */
public class OiicSystemPropertyOps
{
    public static final String SCRATCH_PATH = "oracle.installer.scratchPath";
    public static final String PREREQ_CONFIG_LOC = "oracle.installer.prereqConfigLoc";

    public static String getScratchPath()
    {
        // java.io.tmpdir is used only when scratchPath is unset; an empty value is kept as it is.
        return System.getProperty(SCRATCH_PATH, System.getProperty("java.io.tmpdir"));
    }

    public static String getPrereqLoc()
    {
        // null when unset; there is no fallback.
        return System.getProperty(PREREQ_CONFIG_LOC);
    }
}
