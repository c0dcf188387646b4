/*
 * Views a patch for the content check: its id, its file mapping, and the checksum and bugs of each
 * file.
 */
package oracle.opatch.conflicttextualinterpreter.cbcc;

import java.util.List;
import java.util.Set;

import oracle.opatch.conflicttextualinterpreter.IPatch;

/**
 * A patch seen through its file mapping.
 */
public interface CbccPatch
{
    public boolean isCbccEnabled();
    public IPatch getPatch();
    public String getPatchId();
    public FileMapping getFilesMap();
    public boolean hasFile(String filename);
    public String getChecksum(String filename);
    public List<String> getBugs(String filename);
    public boolean hasSameFileSet(String bug, Set<String> fileSet) throws CbccException;
}
