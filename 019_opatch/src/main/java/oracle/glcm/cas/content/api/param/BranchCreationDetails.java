package oracle.glcm.cas.content.api.param;

/**
 * A new branch: its id, the directory it is laid out in and the tag it starts from.
 */
public interface BranchCreationDetails {
    /**
     * Builds BranchCreationDetails; each setter returns the builder.
     */
    interface Builder {
        /**
         * The tag the new branch starts from.
         */
        Builder tagId(String tagId);

        Builder branchId(String branchId);

        /**
         * The directory the new branch is laid out in.
         */
        Builder branchDir(String branchDir);

        BranchCreationDetails build();
    }
}
