package oracle.glcm.opatch.common.api;

/**
 * The actions of a patch.
 */
public interface PatchActions {
}
