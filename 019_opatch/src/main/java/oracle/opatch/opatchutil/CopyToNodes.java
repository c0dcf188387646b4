package oracle.opatch.opatchutil;

/**
 * Copies the files (-fp) or directories (-dp) listed in a file to the remote nodes; the test
 * variants only show what would be copied.
 */
public final class CopyToNodes
{
    private CopyToNodes()
    {
    }

    public static void copyListedFiles(String oracleHomePath) throws RuntimeException
    {
        // Only the -fp list is passed on; the other lists stay null.
        SrvmUtil.propagate(oracleHomePath, required(UtilEnv.getFilesToPropagate(), "-fp"), null, null, null);
    }

    public static void copyListedFilesTest(String oracleHomePath) throws RuntimeException
    {
        // The test variant skips the required check, so an unset list reaches printList as it is.
        SrvmUtil.printList(oracleHomePath, UtilEnv.getFilesToPropagate(), "Files to copy");
    }

    public static void copyListedDirs(String oracleHomePath) throws RuntimeException
    {
        SrvmUtil.propagate(oracleHomePath, null, required(UtilEnv.getDirectoriesToPropagate(), "-dp"), null, null);
    }

    public static void copyListedDirsTest(String oracleHomePath) throws RuntimeException
    {
        SrvmUtil.printList(oracleHomePath, UtilEnv.getDirectoriesToPropagate(), "Directories to copy");
    }

    /**
     * A null or empty value fails with a message naming the option to use, e.g. "-dp".
     */
    static String required(String value, String option)
    {
        if (value == null || value.equals(""))
            throw new RuntimeException("Please use " + option + " to give the list file.");
        return value;
    }
}
