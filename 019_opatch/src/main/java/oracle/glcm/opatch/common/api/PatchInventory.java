package oracle.glcm.opatch.common.api;

/**
 * The inventory part of a patch.
 */
public interface PatchInventory {
    /**
     * A component a patch applies to.
     */
    interface Component {
        String getName();

        String getVersion();

        /**
         * Kept apart from the version, which an update leaves unchanged.
         */
        String getPatchLevel();

        boolean isRequired();
    }
}
