package oracle.glcm.cas.content.api.param;

import java.nio.file.Path;
import java.util.Map;

/**
 * A new patch branch: a branch with the home files to copy (its inventory) and those to link.
 */
public interface PatchBranchCreationDetails extends BranchCreationDetails {
    /**
     * Builds PatchBranchCreationDetails.
     */
    interface Builder extends BranchCreationDetails.Builder {
        /**
         * Both maps are keyed by home path; the hardLinks files are linked and the inventory files
         * are copied.
         */
        Builder hardLinks(Map<Path, String> hardLinks);

        Builder inventory(Map<Path, String> inventory);

        PatchBranchCreationDetails build();
    }
}
