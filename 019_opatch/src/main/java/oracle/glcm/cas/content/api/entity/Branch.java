package oracle.glcm.cas.content.api.entity;

import java.util.List;

import oracle.glcm.cas.content.api.CASOperationException;

/**
 * A line of mementos of a home laid out in a directory; "master" is the home itself.
 */
public interface Branch {
    String getId();

    /**
     * The directory the branch is laid out in.
     */
    String getLocation();

    /**
     * All mementos of the branch; getDeltaMementoes gives only those after a tag.
     */
    List<Memento> listMementoes() throws CASOperationException;

    List<Tag> listTags() throws CASOperationException;

    List<Tag> listTags(String tagId) throws CASOperationException;

    /**
     * The mementos recorded after the tagged one.
     */
    List<Memento> getDeltaMementoes(String tagId) throws CASOperationException;

    /**
     * Checks the files of the branch against its latest memento.
     */
    void validate() throws CASOperationException;
}
