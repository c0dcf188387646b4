package oracle.glcm.opatch.common.api;

/**
 * An automation step of a patch.
 */
public interface PatchAutomation {
}
