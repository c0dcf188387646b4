package oracle.glcm.opatch.common.api;

/**
 * Sub type of a patch: an update keeps component versions, an upgrade replaces components.
 */
public enum PatchSubType {
    UPDATE, UPGRADE;

    /**
     * Returns the sub type named by the value, in any letter case; null, empty or "unknown" (a
     * patch that names none) gives UPDATE.
     */
    public static PatchSubType fromValue(String value) {
        if (value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("unknown")) {
            return UPDATE;
        }
        // Any other name makes valueOf throw IllegalArgumentException. For example, " upgrade "
        // gives UPGRADE.
        return valueOf(value.trim().toUpperCase());
    }
}
