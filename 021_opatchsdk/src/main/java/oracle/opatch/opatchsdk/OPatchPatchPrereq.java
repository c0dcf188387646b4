package oracle.opatch.opatchsdk;

/**
 * The prerequisite checks OPatch runs. The value of a check is its position here, which is what
 * the prerequisite result files store; the name prints as the check is known to users, e.g.
 * CHECK_ACTIVE_FILES_AND_EXECUTABLES prints as "CheckActiveFilesAndExecutables".
 */
public enum OPatchPatchPrereq
{
    /**
     * A check's stored value is its position, so adding or moving a constant changes the value of
     * every later one in existing result files. New checks go at the end.
     */
    CHECK_ACTIVE_FILES_AND_EXECUTABLES,
    CHECK_AUTO_ROLLBACK_PREREQS,
    CHECK_CENTRAL_INVENTORY_FOR_ORACLE_HOME,
    CHECK_CENTRAL_INVENTORY_FOR_READ_WRITE_SESSION,
    CHECK_CENTRAL_INVENTORY_LOCATION,
    CHECK_CENTRAL_INVENTORY_POINTER_FILE,
    CHECK_CONFLICT_AMONG_PATCHES,
    CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME,
    CHECK_DB_INSTANCE_UP,
    CHECK_FOR_IDENTICAL_PATCHES_IN_ORACLE_HOME,
    CHECK_FOR_INPUT_VALUES,
    CHECK_FUSION_APPS_COMPATIBLE,
    CHECK_IF_ALL_NO_OPERATION_PATCHES,
    CHECK_IF_ORACLE_HOME_ALREADY_LOCKED_FOR_PATCHING,
    CHECK_IF_OUI_FUSION_APPLICATIONS_COMPATIBLE,
    CHECK_IF_REQUIRED_DELETE_ACTION_EXIST,
    CHECK_IF_SOME_NO_OPERATION_PATCHES,
    CHECK_INSTALLED_ONE_OFFS,
    CHECK_MINIMUM_OPATCH_VERSION,
    CHECK_NO_OPERATION_PATCHES,
    CHECK_ORACLE_HOME_SANITY,
    CHECK_OUI_LOCATION,
    CHECK_OUI_VERSION_COMPATIBLE,
    CHECK_PATCHING_MODEL,
    CHECK_PATCHSET_UPDATE_COMPATIBLE,
    CHECK_PATCHSET_UPDATE_COMPONENTS,
    CHECK_PATCH_APPLICABLE,
    CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM,
    CHECK_PATCH_APPLY_DEPENDENTS,
    CHECK_PATCH_ROLLBACK_DEPENDENTS,
    CHECK_PATCH_SHIPHOME,
    CHECK_REQUIRED_LIBRARIES,
    CHECK_ROLLBACKABLE,
    CHECK_ROLLBACK_SID,
    CHECK_SYSTEM_COMMANDS_AVAILABLE,
    CHECK_SYSTEM_SPACE,
    CHECK_USER_ADMIN_PRIVILEGE,
    CHECK_WINDOWS_ACTIVE_SERVICES_FROM_ORACLE_HOME;

    public int getValue()
    {
        return ordinal();
    }

    /**
     * Returns the check with the given value, or null if there is none.
     */
    public static OPatchPatchPrereq getInstance(int value)
    {
        OPatchPatchPrereq[] all = values();
        // Values outside 0 to length - 1, including negatives, give null rather than an exception.
        return (value >= 0 && value < all.length) ? all[value] : null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Each word keeps its first letter and lowercases the rest, so CHECK_DB_INSTANCE_UP prints
        // as "CheckDbInstanceUp" and the OUI checks as "...Oui...".
        for (String word : name().split("_")) {
            sb.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return sb.toString();
    }
}
