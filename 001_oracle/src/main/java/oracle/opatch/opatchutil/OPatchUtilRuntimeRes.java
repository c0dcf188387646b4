/*
 * Supplies the English text for the opatchutil message IDs as a ListResourceBundle, pairing each
 * OPatchUtilResID constant with its message pattern. The table is one static array returned by
 * getContents, and the ResourceBundle machinery builds its key lookup from that array.
 */
package oracle.opatch.opatchutil;

import java.util.ListResourceBundle;

/**
 * Lookups use the String values of the ID constants, not their field names. For example, the
 * S_MERGE_PATCHES text is found under "OUI-67301". The two composite error IDs are the exception,
 * because their values are strings equal to their own constant names.
 */
public class OPatchUtilRuntimeRes extends ListResourceBundle
{

    @Override
    public Object[][] getContents()
    {
        // Returns the shared static array itself. ListResourceBundle reads it once, when it first
        // builds its hash lookup, so row order has no effect on lookup, and later edits to the
        // array would not reach lookups already built.
        return contents;
    }

    static final Object[][] contents =
    {

        {OPatchUtilResID.S_MERGE_PATCHES,
         "\nFollowing patches have conflicts: [{0} ]\n"
         + "Use the MOS Patch Conflict Checker \"https://support.oracle.com/epmos/faces/PatchConflictCheck\" to resolve.\n"
         + "See MOS documents 1941934.1 and 1299688.1 for additional information and resolution methods.\n"
         /*NLS-NO*/
         /*True merge is needed*/
        },

        {OPatchUtilResID.S_REFER_TO_PATCH_NOTE,
        "\nConflict Remedy: \n"
        + "Use the MOS Patch Conflict Checker \"https://support.oracle.com/epmos/faces/PatchConflictCheck\" to resolve.\n"
        + "See MOS documents 1941934.1 and 1299688.1 for additional information and resolution methods.\n"
        /*NLS-NO*/
        /*Refer to Readme or MOS note. */
        },
        {OPatchUtilResID.S_NOT_NEEDED_PATCHES,
         "\nOPatch found that the following patches are not required.\n"
         + "They are either subset of the patches in Oracle Home (or)"
         + " subset of the patches in the given list \n(or) duplicate : \n{0}"
         /*NLS-NO*/
         /*Not needed patches*/
        },

        {OPatchUtilResID.S_AUTO_ROLLBACK_PATCHES,
         "\nPatches [{0} ] will be rolled back.\n"
         /*NLS-NO*/
         // {0} list of patches to be auto rolled-back.
        }, 

        {OPatchUtilResID.S_ONLINE_AUTO_ROLLBACK_PATCHES,
         "\nOnline patch(es) [{0} ] will be rolled back as offline content is getting replaced.\n"
         /*NLS-NO*/
         // {0} list of patches to be auto rolled-back.
         }, 
        
        {OPatchUtilResID.S_PATCHES_WILL_BE_APPLIED,
         "\nPatches that will be applied now are :\n{0}"
         /*NLS-NO*/
         /*Patches will be applied now. Prompt Message*/
        },
        {OPatchUtilResID.S_NO_PATCHES_TO_APPLY,
         "There are no patches that can be applied now."
         /*NLS-NO*/
         /*Patches could not be applied.*/
        },
        {OPatchUtilResID.S_NO_PATCHES_TO_RUN,
         "{0} was not able to get the list of patches to {1}."
         /*NLS-NO*/
         /*Patches could not be applied.*/
         /* {0}-->{BinaryName}
         {1}-->{check/apply}*/
        },

        {OPatchUtilResID.S_PATCHES_NOT_IN_OH,
         "Following patches are not present in the Oracle Home.\n{0}"
         /*NLS-NO*/
         /*Some patches are not in the Oracle Home.*/
        },

        {OPatchUtilResID.S_INTRA_CONFLICT_PATCHES,
         "OPatch will skip these patches from the given list, as they have conflicts among themselves :\n{0}"
         /*NLS-NO*/
         /*Intra-Patch Conflicts*/
        },

        {OPatchUtilResID.S_INTRA_SUBSET_PATCHES,
         "OPatch will skip these patches from the given list, as they are subset of other patches in the given list :\n{0}"
         /*NLS-NO*/
         /*Intra-Subset patches*/
        },

        {OPatchUtilResID.S_PATCHES_TO_COMPARE_AGAINST_OH,
         "List of patches considered for N-Apply :\n{0}"
         /*NLS-NO*/
         /*Patches to compare aganist OH*/
        },

        {OPatchUtilResID.S_SA_NOT_COMPATIBLE,
         "This util command cannot be run on a Stand Alone Oracle Home."
         /*NLS-NO*/
         /* On StandAlone Oracle Home */
        },
        
      {OPatchUtilResID.S_SKIP_ALL_PATCHES,
         "There will be no further operation as all patch(es) supplied don't have\nsql (or) sql procedure actions."
         /*NLS-NO*/
        },
        
      {OPatchUtilResID.S_SKIP_SOME_PATCHES,
         "Since the following patch(es) \"{0}\" does not have sql or sql procedure actions\n"
         + "they will be skipped.\n"
         /*NLS-NO*/
        },

      {OPatchUtilResID.S_APPLIED_SQL_PATCHES,
         "The patch(es) \"{0}\" have records to show that their sql (or) sql procedure actions\n"
         + "have been applied already. If you wish to proceed, OPatch will reapply the sql\n"
         + "related actions for these patch(es) along with others."
         /*NLS-NO*/
        },
   
      {OPatchUtilResID.S_BACKUP_ROLLBACK,
        "Backing up sql procedures (if any) for rollback...(Patch ID: {0})"
        /*NLS-NO*/
       },

      {OPatchUtilResID.S_APPLY_SQL,
         "Applying sql, sql procedure scripts for the patch \"{0}\"..."
         /*NLS-NO*/
        },   
  
      {OPatchUtilResID.S_ROLLBACK_SQL,
         "Rolling back sql, sql procedure scripts for the patch \"{0}\"..."
         /*NLS-NO*/
        },           
         
      {OPatchUtilResID.S_CLEANUP_PROMPT_MESSAGE,
          "OPatch will clean up ''{0}'' files and ''{1}'' directories.\nYou will be still able to rollback patches after this cleanup."
          /*NLS-NO*/
       },
      
      {OPatchUtilResID.S_FINAL_CLEANUP_MESSAGE,
        "Backup area for restore has been cleaned up. For a complete list of files/directories\ndeleted, Please refer log file."
        /*NLS-NO*/
        },
        
      {OPatchUtilResID.S_CLEANUP_REPORT_MSG,
      "\nOPatch \"cleanup\" utility has been invoked in 'report' mode. This operation will not result\n"
      + "in removal of files and directories.\n" 
      /*NLS-NO*/
      },   
      
      {OPatchUtilResID.S_CLEAR_CACHE_MESSAGE,
      "\n{0}: Cached files for 2-phase patching has been cleaned up"
      /*NLS-NO*/
      },
      
      {OPatchUtilResID.S_NO_CACHE_CLEARED_MESSAGE,
      "\n{0}: Cannot find or delete cached files for given Oracle Home."
      /*NLS-NO*/
      },

      {OPatchUtilResID.S_OPATCH_UTIL_COMPOSITE_ERROR,
        "Composite patches are not supported for ''opatch util'' commands. The following patch locations are of composite patches: {0}"
              },
      {OPatchUtilResID.S_OPATCH_GET_COMPOSITE_ERROR,
              "The number and/or id''s of entries in composite.xml of composite patch {0} does not match the number of subfolders in the patch. This patch has incorrect structure, OPatch will exit now."
              }
    };
}
