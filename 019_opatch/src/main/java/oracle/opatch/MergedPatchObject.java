package oracle.opatch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * All patches of one multi-patch session seen as one patch: the components of the patches to
 * apply, backed up, relinked and restored together. The patches rolled back first are kept
 * apart; their components are not applied.
 */
public class MergedPatchObject extends PatchObject
{
    /**
     * Static, so it is shared by every merged patch in the JVM; within this class only toString
     * reads it.
     */
    private static List<PatchObject> triggeredPatchObjects = new ArrayList<PatchObject>();

    private final String sessionName;
    private final String cookedPatchID;
    private final List<PatchObject> applyPatches = new ArrayList<PatchObject>();
    private final List<PatchObject> rollbackPatches = new ArrayList<PatchObject>();

    public MergedPatchObject(String sessionName)
    {
        // The cooked id adds the init date to the session name, so each session gets its own
        // backup id.
        this(sessionName, sessionName + "_" + getInitDateStr());
    }

    /** The merged patch of an earlier session, known by its session id. */
    public MergedPatchObject(String sessionName, String sessionID)
    {
        super();
        this.sessionName = sessionName;
        this.cookedPatchID = sessionID;
    }

    /** The patches whose rollback the session triggers. */
    public static void setTriggeredPatchObjects(List<PatchObject> patches)
    {
        // Copies the list so the caller's later changes do not show here; a null list throws.
        triggeredPatchObjects = new ArrayList<PatchObject>(patches);
    }

    /** Adds a patch to apply (its components) or a patch to roll back first. */
    public void merge(String oracleHomePath, PatchObject patch, boolean apply)
    {
        // Only patches to apply add components, so backup, make and restore cover only theirs;
        // rollback patches are just listed.
        if (apply)
        {
            applyPatches.add(patch);
            componentList.addAll(patch.componentList);
        }
        else
        {
            rollbackPatches.add(patch);
        }
    }

    public String getPatchID()
    {
        // The session name serves as the patch id; the backup id is getCookedPatchID.
        return sessionName;
    }

    /** A merged patch is its session's own: equal only to itself (it has no patch inventory). */
    public boolean equals(Object o)
    {
        return this == o;
    }

    /**
     * Identity hash, to match the identity equals.
     */
    public int hashCode()
    {
        return System.identityHashCode(this);
    }

    /** The session's own id for its backup: session name and start time. */
    public String getCookedPatchID()
    {
        return cookedPatchID;
    }

    /**
     * Rolling only when every patch to apply is rolling; with no patch to apply it is not rolling.
     */
    public boolean isRolling()
    {
        for (PatchObject p : applyPatches)
        {
            if (!p.isRolling())
                return false;
        }
        return !applyPatches.isEmpty();
    }

    /**
     * One patch needing shutdown makes the whole session need it; with none it is false.
     */
    public boolean isShutdown()
    {
        for (PatchObject p : applyPatches)
        {
            if (p.isShutdown())
                return true;
        }
        return false;
    }

    /**
     * Joins the patches' messages in merge order, one per line, skipping null or empty ones.
     */
    public String getShutdownMsg()
    {
        StringBuffer buff = new StringBuffer();
        for (PatchObject p : applyPatches)
        {
            String msg = p.getShutdownMsg();
            if (msg != null && !msg.equals(""))
                buff.append(buff.length() > 0 ? "\n" : "").append(msg);
        }
        return buff.toString();
    }

    public RacProcessor.MinDowntimeNodeSelection promptForShutdown(String oracleHomePath,
                                                                   IIPMRWServices rwServices)
    {
        return OPatchUtilHelper.promptForShutdown(oracleHomePath, rwServices, sessionName,
                                                  isRolling(), isShutdown(), getShutdownMsg());
    }

    public void promptForStartup(String oracleHomePath, IIPMRWServices rwServices)
    {
        OPatchUtilHelper.promptForStartup(oracleHomePath, rwServices);
    }

    /** Backs up every file the merged patches change, in the session's backup area. */
    public void backupForRestore(String oracleHomePath, IIPMRWServices rwServices,
                                 String[] patchesToApply, String[] patchesToRollback)
    {
        OLogger.debug(new StringBuffer("MergedPatchObject::backupForRestore() for ")
                      .append(Arrays.asList(patchesToApply)).append(", rollback of ")
                      .append(Arrays.asList(patchesToRollback)));
        // The backup follows this merged patch's components; the two id arrays only reach the
        // debug log.
        backupForRestore(oracleHomePath, sessionName, this);
    }

    public void invokeConsolidatedMake(String oracleHomePath, PatchObject[] patches)
    {
        // A single make run covers all the patches, and only when make is called for.
        if (!shouldInvokeMakeAction())
            return;
        new OPatchSession(sessionName, false).runMake("invokeConsolidatedMake", oracleHomePath, patches);
    }

    public void invokeConsolidatedRLib(String oracleHomePath, PatchObject[] patches)
    {
        if (!shouldInvokeRegenerateLibrary())
            return;
        OPatchSessionHelper.runLibraryRegeneration(patches, oracleHomePath);
    }

    public void restoreSystemAndInventory(String oracleHomePath, String sessionID)
    {
        OPatchSession.restoreSystemAndInventory(oracleHomePath, sessionID, false);
    }

    /** Puts the home back as it was before the session; false when that failed. */
    public boolean restoreOH(String oracleHomePath)
    {
        return restoreOH(oracleHomePath, new OneOffEntry[0]);
    }

    /** As restoreOH, also dropping the inventory entries of the given patches it added. */
    public boolean restoreOH(String oracleHomePath, OneOffEntry[] appliedPatches)
    {
        String sessionID = getCookedPatchID();
        try
        {
            // The backup folder is looked up by the cooked id, not the session name.
            String backupDir = OPatchEnv.getBackupDirectoryPath(oracleHomePath, sessionID);
            for (int i = 0; appliedPatches != null && i < appliedPatches.length; i++)
            {
                String id = appliedPatches[i].getID();
                Path entry = WrapperFactory.getNioServiceWrapper().getPath(IPMUtil.getOneoffsLocation(oracleHomePath, id));
                Path saved = WrapperFactory.getNioServiceWrapper().getPath(IPMUtil.getOneoffsLocation(backupDir, id));
                // An entry present in the home but absent from the backup was added by this
                // session, so it is deleted. Entries that existed before stay for the restore
                // below.
                if (Files.exists(entry) && !Files.exists(saved))
                    SystemCall.deleteRecurse(oracleHomePath, sessionID, entry, true);
            }
            // Order: added inventory entries go first, then system and inventory are restored,
            // then make.
            OPatchSession.restoreSystemAndInventory(oracleHomePath, sessionID, false);
            OPatchSession.restoreMake(oracleHomePath, sessionID);
            return true;
        }
        catch (RuntimeException e)
        {
            // Any unchecked failure is logged with its stack and turned into false rather than
            // propagated.
            OLogger.printStackTrace(e);
            return false;
        }
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer("MergedPatchObject ").append(sessionName).append(": apply [");
        for (PatchObject p : applyPatches)
            buff.append(' ').append(p.getPatchID());
        buff.append(" ], roll back [");
        for (PatchObject p : rollbackPatches)
            buff.append(' ').append(p.getPatchID());
        buff.append(" ], triggered [");
        for (PatchObject p : triggeredPatchObjects)
            buff.append(' ').append(p.getPatchID());
        return buff.append(" ]").toString();
    }
}
