package oracle.sysman.oii.oiii;

/**
 * The inventory of a stage (the components a source location offers), kept by the next-gen
 * installer helpers for the session that installs from it.
 */
public class OiiiStageInventory
{
}
