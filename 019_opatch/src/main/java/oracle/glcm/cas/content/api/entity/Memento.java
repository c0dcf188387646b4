package oracle.glcm.cas.content.api.entity;

import oracle.glcm.cas.content.api.CASOperationException;
import oracle.glcm.cas.content.api.param.TagCreationDetails;

/**
 * A recorded state of the files of a branch.
 */
public interface Memento {
    String getName();

    /**
     * True for the memento of the home as first recorded.
     */
    boolean isPristine();

    /**
     * Names this memento with the id given in the details.
     */
    Tag createTag(TagCreationDetails details) throws CASOperationException;
}
