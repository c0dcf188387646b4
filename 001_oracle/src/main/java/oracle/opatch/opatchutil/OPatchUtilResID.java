package oracle.opatch.opatchutil;

/**
 * Constants for OPatchUtil runtime message ids.
 */
public class OPatchUtilResID
{
    /**
    * Merge Patches Warning.
    */
    public static final String S_MERGE_PATCHES = "OUI-67301";

    /**
    * Not Applicable patches Warning.
    */
    public static final String S_NOT_NEEDED_PATCHES = "OUI-67302";

    /**
    * Auto rollback patches.
    */
    public static final String S_AUTO_ROLLBACK_PATCHES = "OUI-67303";

    /**
    * Prompt message that displays the list of patches that will be applied to the Oracle Home.
    */
    public static final String S_PATCHES_WILL_BE_APPLIED = "OUI-67304";

    /**
    * There are no patches that can be applied.
    */
    public static final String S_NO_PATCHES_TO_APPLY = "OUI-67305";

    /**
    * Patches could not be determined.
    */
    public static final String S_NO_PATCHES_TO_RUN = "OUI-67306";

    /**
     * Patches are not in the oracle home.
     */
    public static final String S_PATCHES_NOT_IN_OH = "OUI-67307";

    /**
     * Intra conflict, patches are being skipped.
     */
    public static final String S_INTRA_CONFLICT_PATCHES = "OUI-67308";

    /**
     * Intra subset, the patches are a subset of each other.
     */
    public static final String S_INTRA_SUBSET_PATCHES = "OUI-67309";

    /**
     * Here are the patches to compare against OH
     */
    public static final String S_PATCHES_TO_COMPARE_AGAINST_OH = "OUI-67310";

    /**
    Error message when the StandAlone home is used with opatchutil.
    */
    public static final String S_SA_NOT_COMPATIBLE = "OUI-67311";

    /**
     * Prompt message: skip all the patches if user continues.
     */
    public static final String S_SKIP_ALL_PATCHES = "OUI-67312";

    /**
     * Prompt message: skip some the patches if user continues.
     */
    public static final String S_SKIP_SOME_PATCHES = "OUI-67313";

    /**
     * Prompt message: ask if one wants to proceed with applied sql patches.
     */
    public static final String S_APPLIED_SQL_PATCHES = "OUI-67314";

    /**
     * Message: backing up sql content
     */
    public static final String S_BACKUP_ROLLBACK = "OUI-67315";

    /**
     * Message: applying sql
     */
    public static final String S_APPLY_SQL = "OUI-67316";

    /**
     * Message: rolling back sql.
     */
    public static final String S_ROLLBACK_SQL = "OUI-67317";

    /**
     * Error message when a patch cannot be applied to an opatch home
     * which has the same SID as the original home.
     */
    public static final String S_OPATCH_SAME_SID_ERROR = "OUI-67318";
    
    /**
     * Message: skipping all patches since all patch(es) have same sid
     */
    public static final String S_OPATCH_SKIP_ALL_PATCHES = "OUI-67319";

    /**
     * Error message when both post and pre-script exists to be deployed
     */
    public static final String S_HOT_AND_REGULAR_ERROR_APPLY = "OUI-67320";

    /**
     * Error message when both post and pre-script exists to rollbacked
     */
    public static final String S_HOT_AND_REGULAR_ERROR_ROLLBACK = "OUI-67321";

    /**
     * Message: confirmation message for cab/rollback warning
     */
    public static final String S_PATCHES_WILL_BE_ROLLEDBACK = "OUI-67322";

    /**
     * Message:space cleanup prompt message
     */
    public static final String S_CLEANUP_PROMPT_MESSAGE = "OUI-67323";

    /**
     * Message:final clean up message
     */
    public static final String S_FINAL_CLEANUP_MESSAGE = "OUI-67324";

    /**
     * Message:Cleanup command will clean up certain files/dirs
     */
    public static final String S_CLEANUP_REPORT_MSG = "OUI-67325";

    /**
     * Error message when a patch cannot be applied to an opatch home
     * as it's either patch is already present in patchset or vice-versa
     */
    public static final String S_PATCHSET_PATCH_ERROR_APPLY = "OUI-67326";

    /** Error message when a patch cannot be applied to an opatch home
     * as it's either patch is already present in patchset or vice-versa
     */
    public static final String S_PATCHSET_PATCH_ERROR_ROLLBACK = "OUI-67327";
    
    /**
     * Message id used as a key in OPatchUtilRuntimeRes. Keys must stay distinct across this class,
     * because a repeated key in a ListResourceBundle makes one entry replace the other. The last
     * two constants use their own names as keys rather than OUI ids.
     */
    public static final String S_NO_AUTOROLLBACK_SUBSET="OUI-67328";
    /**
     * Message when cached files for given Oracle Home are cleared
     */
    public static final String S_CLEAR_CACHE_MESSAGE = "OUI-67329";
    /**
     * Error message when the cached files for given Oracle Home aren't found.
     */
    public static final String S_NO_CACHE_CLEARED_MESSAGE = "OUI-67330";
    /**
     * Error message when patch isn't auto patch.
     */
    public static final String S_NOT_AUTO_PATCH = "OUI-67331";
    /**
     * Error message when the patch supports only fmw
     */
    public static final String S_ONLY_SUPPORTED_ON_FMW  = "OUI-67332";    

    /**
     * Error message when there is no post deployment scripts to run for auto patches
     */
    public static final String S_NO_POST_SCRIPT_TO_DEPLOY  = "OUI-67333";
    
    /**
     * Message: refer Patch Note in case of conflict
     */
    public static final String S_REFER_TO_PATCH_NOTE = "OUI-67334";

    /**
     * Message: Online patches will be rolledback since offline content is going to be deployed.
     */
    public static final String S_ONLINE_AUTO_ROLLBACK_PATCHES = "OUI-67335";

    /**
     * opatchutil doesn't support composite
     */
    public static final String S_OPATCH_UTIL_COMPOSITE_ERROR  = "S_OPATCH_UTIL_COMPOSITE_ERROR";
    /**
     * composite.xml inconsistent with subpatches
     */
    public static final String S_OPATCH_GET_COMPOSITE_ERROR  = "S_OPATCH_GET_COMPOSITE_ERROR";
}
