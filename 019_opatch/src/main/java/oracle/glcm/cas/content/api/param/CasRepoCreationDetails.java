package oracle.glcm.cas.content.api.param;

/**
 * How a repository is created: whether equal files are stored once and whether files owned by
 * root are recorded.
 */
public interface CasRepoCreationDetails {
    /**
     * Builds CasRepoCreationDetails.
     */
    interface Builder {
        /**
         * True stores files with equal content only once.
         */
        Builder dedupeEnabled(boolean enabled);

        /**
         * True also records files owned by root.
         */
        Builder recordRootOwnedFiles(boolean record);

        CasRepoCreationDetails build();
    }
}
