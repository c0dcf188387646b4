package oracle.sysman.nextgen;

import java.util.List;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;

/**
 * Patching of a NextGen home through its own installer: checks a patch against the home and
 * records it there.
 */
public interface NextGenPatching
{
    /**
     * How each component of the patch relates to the home, for apply or for rollback.
     */
    PatchCheckResults getPatchCheckResults(Patch patch, boolean rollback) throws Exception;

    /**
     * Applies (or rolls back) the patch in the home, given the files it touches and its check
     * results.
     */
    void processPatch(Patch patch, boolean rollback, List files, PatchCheckResults results) throws Exception;
}
