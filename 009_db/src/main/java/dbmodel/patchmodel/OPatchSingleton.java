package dbmodel.patchmodel;

/**
 * A one-off patch that OPatch applies: its unique patch ID and whether its SQL runs in upgrade mode.
 */
public class OPatchSingleton extends GenericSingletonPatch {
    private String UPI;
    /**
     * Defaults to false when never set.
     */
    private boolean sqlPatchUpgradeMode;

    public String getUPI() {
        return UPI;
    }

    public void setUPI(String UPI) {
        this.UPI = UPI;
    }

    public boolean getSqlPatchUpgradeMode() {
        return sqlPatchUpgradeMode;
    }

    public void setSqlPatchUpgradeMode(boolean sqlPatchUpgradeMode) {
        this.sqlPatchUpgradeMode = sqlPatchUpgradeMode;
    }
}
