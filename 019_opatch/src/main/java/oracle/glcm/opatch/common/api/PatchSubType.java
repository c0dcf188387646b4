package oracle.glcm.opatch.common.api;

/**
 * Sub type of a patch: an update keeps component versions, an upgrade replaces components.
 */
public enum PatchSubType {
    UPDATE, UPGRADE;

    /**
     * Returns the sub type named by the value, in any letter case; null or empty gives UPDATE.
     */
    public static PatchSubType fromValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return UPDATE;
        }
        return valueOf(value.trim().toUpperCase());
    }
}
