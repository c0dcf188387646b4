/*
 * Lists each timed OPatch step with the text MethodTrackerObj puts in its perf log line; for
 * example, PREREQ gives "[PERF] Prerequisite checks took 120 ms".
 */
package oracle.opatch.util.perfmonitor;

/**
 * The timed steps of OPatch, each with the text written to the log.
 */
public enum TrackerTags
{
    PREREQ("Prerequisite checks"),
    COPYBIT("Copying patch files to the Oracle Home"),
    SAVE_PATCH_TO_INVENTORY("Saving the patch to the inventory"),
    CLEAN_BACKUPFORRESTORE("Cleaning up the backup for restore"),
    INITIALIZE_CAS("Initializing the content store"),
    CAS_CREATING_SHADOW_BRANCH("Creating the shadow branch"),
    CAS_DESTROYING_SHADOW_BRANCH("Destroying the shadow branch"),
    CAS_APPLYING_PATCH_TO_SH("Applying the patch to the shadow home"),
    CAS_COMMITTING_PATCH_TO_SH("Committing the patch to the shadow home"),
    CAS_HARDLINK_TO_COPY("Turning hard links into copies"),
    CAS_NORMALIZE_OH("Normalizing the Oracle Home"),
    CAS_COMMIT("Committing to the content store"),
    CAS_SYNC_TO_MASTER_BRANCH("Synchronizing to the master branch");

    /**
     * Fixed per constant when it is declared; changing it changes only the log text, not which
     * step is timed.
     */
    private final String description;

    TrackerTags(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
}
