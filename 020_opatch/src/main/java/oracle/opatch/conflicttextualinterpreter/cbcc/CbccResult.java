package oracle.opatch.conflicttextualinterpreter.cbcc;

import java.util.Set;

import oracle.opatch.PatchObject;

/**
 * Files resolved by CBCC and the patches sharing each.
 */
public interface CbccResult
{
    /**
     * The patches recorded as sharing filename.
     */
    public Set<PatchObject> getCbccResolvedPatch(String filename) throws CbccException;
    public boolean hasResolvedSameFile(String filename) throws CbccException;
    /**
     * Records pObj as sharing filename.
     */
    public void add(PatchObject pObj, String filename);

    /**
     * Backup directory of another patch sharing the file, and that patch, or null.
     */
    public Object[] getResolvedBackupForRollbackPaths(String filename, String selfPatchId);
}
