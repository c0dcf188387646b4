package oracle.glcm.opatch.common.api.alias.action;

/**
 * Holds the actions of a maintenance alias of a patch.
 */
public interface MaintenanceAliasActionHolder {
}
