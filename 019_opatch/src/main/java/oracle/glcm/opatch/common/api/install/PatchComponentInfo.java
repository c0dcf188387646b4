package oracle.glcm.opatch.common.api.install;

/**
 * A component that a patch brings.
 */
public interface PatchComponentInfo extends ComponentInfo {
}
