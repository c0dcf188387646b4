package oracle.glcm.opatch.common.api;

/**
 * The bundle a system patch belongs to.
 */
public interface SystemPatchBundle {
}
