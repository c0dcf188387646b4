package oracle.opatch;

/**
 * File services on the nodes of a cluster. Implemented by oracle.opatch.RacSrvmImpl in
 * opatch-external.jar, loaded through OPatchExternalFactory.getRacSrvm.
 */
public interface RacSrvm
{
    boolean isFileExistsOnNode(String nodeName, String filePath);

    /**
     * Both methods act on the node named by nodeName.
     */
    void transferFileFromNode(String nodeName, String srcFile, String destFile);
}
