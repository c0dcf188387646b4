package oracle.opatch.conflicttextualinterpreter.cbcc;

import java.util.List;

/**
 * Content based conflict check: a file two patches both deliver is no conflict when both copies
 * have the same checksum and every bug both patches fix touches the same files in each.
 */
public interface Cbcc
{
    public boolean checkCbccPatch(CbccPatch patch);
    public boolean checkCbccPatches(List<CbccPatch> patches);
    public boolean checkCbccPatch(String filename, CbccPatch patch);
    public boolean checkCbccPatches(String filename, List<CbccPatch> patches);
    public boolean checkSameContent(String filename, CbccPatch p1, CbccPatch p2);
    public boolean checkSameFileSet(String filename, CbccPatch p1, CbccPatch p2) throws CbccException;
    public boolean hasCbccResolved(String filename);
    public CbccResult getResult();
    /**
     * Records commonFile between the two patches, or throws CbccException when it cannot be
     * resolved.
     */
    public void resolve(String commonFile, CbccPatch cbccP1, CbccPatch cbccP2) throws CbccException;
}
