package oracle.glcm.opatch.common.api.install;

/**
 * A component as a home inventory knows it.
 */
public interface ComponentInfo {
    String getName();

    String getVersion();

    /**
     * May be null; the factory's toString then leaves it out.
     */
    String getPatchLevel();

    /**
     * How many patches of the home refer to this component.
     */
    int getRefCount();
}
