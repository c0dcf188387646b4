package oracle.glcm.opatch.content.api;

/**
 * A component a patch applies to, as the inventory of the content store keeps it.
 */
public interface IIOCPatchComponent {
    /**
     * IOCPatchComponent keeps both values exactly as passed to its builder.
     */
    String getName();

    String getVersion();
}
