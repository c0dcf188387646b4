package oracle.glcm.opatch.content.api;

import java.util.Collection;

/**
 * A component installed in the home, as the inventory of the content store keeps it.
 */
public interface IIOCOHComponent {
    String getId();

    String getName();

    String getDescription();

    String getVersion();

    Collection<String> getLangs();

    /**
     * Raw collection; the element type is not fixed by this interface.
     */
    Collection getPlatforms();
}
