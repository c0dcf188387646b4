package oracle.glcm.cas.content.api.entity;

/**
 * A named memento of a branch.
 */
public interface Tag {
    /**
     * The id that Branch.listTags(String) and getDeltaMementoes take.
     */
    String getId();
}
