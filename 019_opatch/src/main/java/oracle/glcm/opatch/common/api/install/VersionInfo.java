package oracle.glcm.opatch.common.api.install;

/**
 * Version of a home operations provider.
 */
public interface VersionInfo {
    /**
     * True when the provider patches NextGen homes.
     */
    boolean isNextGen();
}
