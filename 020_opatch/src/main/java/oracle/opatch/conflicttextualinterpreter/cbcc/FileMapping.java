package oracle.opatch.conflicttextualinterpreter.cbcc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * File mapping metadata of a patch (etc/config/file-mapping.xml): each file the patch delivers,
 * relative to the Oracle home, with its checksum and the bugs whose fix is in it.
 */
public interface FileMapping
{
    public List<FileInfo> getFiles();

    /**
     * The file's path under the current Oracle home.
     */
    public String getAbsPathFile(FileInfo file);

    public boolean hasFile(String filename);
    public String getChecksum(String filename);
    public List<String> getBugs(String filename);

    /**
     * Files that carry the fix of bug.
     */
    public Set<String> getUnresolvedSymbolFiles(String bug);

    /**
     * Whether bug's files here are exactly fileSet; throws when bug is not in this mapping.
     */
    public boolean hasSameFileSet(String bug, Set<String> fileSet) throws CbccException;

    public static class FileInfo
    {
        private String path;
        private String checkSum;
        /**
         * Never null: a null bug list in the constructor leaves it empty.
         */
        private List<String> bugs = new ArrayList<String>();

        public FileInfo(String path, String checkSum, List<String> bugs)
        {
            this.path = path;
            this.checkSum = checkSum;
            // The caller's list is copied, so its later changes do not reach here.
            if (bugs != null)
                this.bugs.addAll(bugs);
        }

        public String getPath()
        {
            return path;
        }

        public String getCheckSum()
        {
            return checkSum;
        }

        public List<String> getBugs()
        {
            return bugs;
        }
    }
}
