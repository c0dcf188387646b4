package oracle.glcm.opatch.common.api;

/**
 * A checksum of a patch file.
 */
public interface PatchChecksum {
}
