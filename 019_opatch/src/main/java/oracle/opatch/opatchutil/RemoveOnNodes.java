package oracle.opatch.opatchutil;

/**
 * Removes the files (-fr) or directories (-dr) listed in a file on the remote nodes; the test
 * variants only show what would be removed.
 */
public final class RemoveOnNodes
{
    private RemoveOnNodes()
    {
    }

    public static void removeListedFiles(String oracleHomePath) throws RuntimeException
    {
        // The -fr list goes in the fourth argument of propagate, which is the file-removal slot;
        // the fifth slot removes directories.
        SrvmUtil.propagate(oracleHomePath, null, null, CopyToNodes.required(UtilEnv.getFilesToRemove(), "-fr"), null);
    }

    public static void removeListedFilesTest(String oracleHomePath) throws RuntimeException
    {
        // Only prints the nodes and the listed paths; nothing is removed.
        SrvmUtil.printList(oracleHomePath, UtilEnv.getFilesToRemove(), "Files to remove");
    }

    public static void removeListedDirs(String oracleHomePath) throws RuntimeException
    {
        SrvmUtil.propagate(oracleHomePath, null, null, null, CopyToNodes.required(UtilEnv.getDirectoriesToRemove(), "-dr"));
    }

    public static void removeListedDirsTest(String oracleHomePath) throws RuntimeException
    {
        SrvmUtil.printList(oracleHomePath, UtilEnv.getDirectoriesToRemove(), "Directories to remove");
    }
}
