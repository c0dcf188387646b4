package oracle.glcm.cas.content.api.param;

/**
 * What a new tag is called.
 */
public interface TagCreationDetails {
    /**
     * Builds TagCreationDetails.
     */
    interface Builder {
        /**
         * The id that the new tag gets.
         */
        Builder tagId(String tagId);

        TagCreationDetails build();
    }
}
