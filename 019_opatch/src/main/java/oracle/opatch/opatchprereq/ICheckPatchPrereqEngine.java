package oracle.opatch.opatchprereq;

import java.util.ArrayList;

import oracle.opatch.OneOffEntry;

/**
 * Checks the incoming patches against the patches installed in an Oracle Home.
 */
public interface ICheckPatchPrereqEngine
{
    /**
     * How an incoming patch relates to an installed one.
     */
    public enum Result { SAME, BETTER, WORSE, DIFF }

    /**
     * exitPatches is a raw ArrayList, so its element type is not checked at compile time.
     */
    public PrereqResult checkDuplicatePatch(String oh, ArrayList exitPatches, OneOffEntry[] pIs);

    public PrereqResult checkIdenticalPatch(String oh, ArrayList exitPatches, OneOffEntry[] pIs);
}
