package oracle.glcm.cas.content.api.entity;

import oracle.glcm.cas.content.api.CASOperationException;

/**
 * A branch seen as a directory of files.
 */
public interface View {
    /**
     * Both sync and restore take the id of a tag of the branch.
     */
    void sync(String tagId) throws CASOperationException;

    void restore(String tagId) throws CASOperationException;

    void destroy(boolean force) throws CASOperationException;
}
