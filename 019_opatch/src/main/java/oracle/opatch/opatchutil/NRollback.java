/*
 * Rolls back a set of installed patches while holding the inventory lock. legacy_process keeps
 * only the installed IDs, widens the set through OracleHomeConflictMap, stores the final IDs and
 * patch objects in OPatchUtilHelper, sorts them, runs prereqs and, after confirmation, rolls each
 * patch back locally. The inventory is saved once for all patches before delayed actions run and
 * rollbackRemote carries the result to cluster nodes. rollbackRemote turns the patch actions into
 * four text lists that RacProcessor.patchRemoteNodes acts on. Clearing the static conflict map and
 * releasing the lock happen in finally, so report mode, a refusal and errors all leave the
 * inventory unlocked.
 */
package oracle.opatch.opatchutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.OPatchSession;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchObject;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rac;
import oracle.opatch.RacProcessor;
import oracle.opatch.RemoteShellPropagate;
import oracle.opatch.Rules;
import oracle.opatch.RollbackSession;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;

/**
 * Rolls back several installed patches (-id list) in one session. The list is extended with the
 * subset patches that can go with them and with the patches that conflict with inactive patches
 * becoming active again. Overlays are rolled back before the patches they overlay.
 */
public class NRollback extends NSession
{
    /**
     * Names the session for patch loading, the storage directory of the remote lists and
     * RacProcessor.
     */
    private static final String sessionName = OPatchEnv.getNRollbackSessionName();

    private NRollback()
    {
    }

    public static void process(String oracleHomePath)
    {
        // The IDs come from the -id option through OPatchUtilHelper.
        legacy_process(oracleHomePath, OPatchUtilHelper.getPatchesToRollback());
    }

    public static void legacy_process(String oracleHomePath, String[] patchIDs)
    {
        OLogger.debug(new StringBuffer("NRollback::process() on \"").append(oracleHomePath).append("\""));
        // These flags are set before anything else so shared code that reads them treats this as
        // nrollback, not napply.
        OPatchEnv.setNRollback(true);
        OPatchEnv.setNApply(false);
        // Locked outside the try: if locking throws, there is no lock for finally to release.
        IIPMRWServices rwServices = OPatchSessionHelper.lockInventory(oracleHomePath);
        try
        {
            OPatchEnv.setDesiredHome(rwServices.isDesiredHome());
            Vector installed = new Vector();
            Vector notInstalled = new Vector();
            // A clone is passed so the caller's array is not touched; the IDs are split into the
            // two vectors. Example: IDs 1, 2, 3 with 2 not installed gives installed 1, 3; 2 is
            // reported and the rollback goes on with the rest.
            PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs.clone(), installed, notInstalled);
            if (!notInstalled.isEmpty())
                OLogger.println("The following patch(es) are not installed in the Oracle Home and are skipped: " + notInstalled);
            if (installed.isEmpty())
                throw new RuntimeException("None of the given patches is installed in the Oracle Home " + oracleHomePath + ".");

            List<String> ids = new ArrayList<String>();
            for (Object id : installed)
                ids.add((String) id);
            OneOffEntry[] pohs = PrereqAPI.getInstalledOneOff(oracleHomePath);
            OracleHomeConflictMap ohMap = OracleHomeConflictMap.getInstance(pohs, oracleHomePath);
            // Subsets are added before conflicts, so patches that conflict with those becoming
            // active are looked up for the widened list.
            ids = ohMap.addSubsetsRecursively(ids);
            ids = ohMap.addConflictsWithToActivePatch(ids);
            // The HashSet drops any ID added twice by the two widening steps.
            OPatchUtilHelper.setNRollbackPatchIds(new HashSet<String>(ids));

            PatchObject[] pos = OPatchUtilHelper.getPatchesToRollback(oracleHomePath, ids.toArray(new String[ids.size()]), sessionName);
            // Sorting happens before prereqs and before the patch objects are stored, so both see
            // the rollback order.
            pos = OPatchSessionHelper.sortOnOverlay(pos, false);
            OPatchSessionHelper.runRollbackPrereqs(oracleHomePath, pos);
            OPatchUtilHelper.setNRollbackOneOffs(pos, oracleHomePath);

            StringBuffer list = new StringBuffer();
            for (PatchObject po : pos)
                list.append(" ").append(po.getPatchID());
            // Report mode stops after prereqs and changes nothing; finally still clears the map
            // and releases the lock.
            if (OPatchEnv.isReport())
            {
                OLogger.println("\n[Report] The following patches will be rolled back:" + list);
                return;
            }
            OLogger.println("OPatch continues with rolling back these patches:" + list);
            if (!OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer()))
                throw new RuntimeException("NRollback stops on user's request.");

            // Each patch's action files are backed up and a restore file written before its
            // rollback.
            String localNode = OPatchEnv.getLocalNode();
            for (PatchObject po : pos)
            {
                OLogger.println("Rolling back patch " + po.getPatchID() + "...");
                RollbackSession.backupPatchActionsAndCreateRestoreFile(oracleHomePath, po, false, null);
                OPatchSession.ROLLBACK.autoRollback(oracleHomePath, rwServices, po, localNode, false, null);
            }
            // In batch mode (NextGen) the home operations record the rollbacks once, for all patches
            rwServices.processPatches(pos, true);
            // The inventory is saved once after all patches are processed, and delayed actions run
            // only after that save.
            rwServices.savePatchesToInventory();
            RollbackSession.autoRollbackDelayedActions(true, pos, oracleHomePath);

            // Remote nodes are handled after the local inventory is saved, so the comps file
            // copied to them is the updated one.
            rollbackRemote(oracleHomePath, pos, localNode);

            OracleHomeConflictMap.printToActivePatchMessage();
            OLogger.println("\nPatches" + list + " successfully rolled back.");
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            RuntimeException re = new RuntimeException(t.getMessage(), t);
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        finally
        {
            // The conflict map is static, so it is emptied for the next session.
            OracleHomeConflictMap.clear();
            OPatchSessionHelper.releaseInventory(rwServices);
        }
    }

    /**
     * Carries the rollback to the remote nodes of a cluster home (unless only the local node is
     * patched): the files of the patches' actions as they are now (or their removal where the
     * rollback removed them), the inventory, the removal of the patches' inventory folders, and
     * patchgen on each node. The lists are written under the patch storage, one path a line.
     */
    private static void rollbackRemote(String oracleHomePath, PatchObject[] pos, String localNode) throws IOException
    {
        Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
        Rac.RacType racType = rac.getInstance(PrereqSession.getReadServices(oracleHomePath), true);
        Rules.RacPatchOrder order = Rules.getRacPatchOrder(racType, OPatchEnv.isLocal(), false,
            OPatchEnv.isMinDowntime(), OPatchEnv.isAllNode(), OPatchEnv.isSilent());
        // Nothing goes remote when the order is LOCAL or the home has no remote nodes.
        if (order == Rules.RacPatchOrder.LOCAL || racType.getRemoteNodes().length == 0)
            return;
        OPatchSessionHelper.loadRACRelatedLibFile();
        // fp holds files to copy, fr files to remove, dr directories to remove and rc commands to
        // run on each node.
        List<String> fp = new ArrayList<String>();
        List<String> fr = new ArrayList<String>();
        List<String> dr = new ArrayList<String>();
        List<String> rc = new ArrayList<String>();
        // The inventory comps file is always the first file copied.
        fp.add(IPMUtil.getCompsXMLLocation(oracleHomePath));
        for (PatchObject po : pos)
        {
            for (PatchAction pa : po.getAllIncludedActions())
            {
                // Only actions implementing RemoteShellPropagate give a file path to carry over.
                if (!(pa instanceof RemoteShellPropagate))
                    continue;
                String f = ((RemoteShellPropagate) pa).getFilePathToPropagate(oracleHomePath);
                // A path is recorded once across both lists; if it still exists after the local
                // rollback it is copied, otherwise it is removed on the nodes.
                if (f != null && !f.equals("") && !fp.contains(f) && !fr.contains(f))
                    (Files.exists(Paths.get(f)) ? fp : fr).add(f);
            }
            // Each patch's filemap info location goes to the directories removed on the nodes.
            dr.add(OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, po.getPatchID()));
            try
            {
                String cmd = OPatchSessionHelper.getPatchgenCommand(oracleHomePath, po.getPatchID(), false, false);
                // An empty patchgen command or the no-patchgen option adds no command for that
                // patch.
                if (!cmd.equals("") && !OPatchEnv.isNoPatchgen())
                    rc.add(cmd);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        // The millisecond suffix gives each run its own list directory, as in
        // "<sessionName>_<millis>".
        String dir = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath, sessionName + "_" + System.currentTimeMillis());
        Files.createDirectories(Paths.get(dir));
        // All four lists are written even when empty; directories to propagate are not used, so
        // that slot is null.
        RacProcessor.patchRemoteNodes(oracleHomePath, racType.getRemoteNodes(), order, write(dir, "copy_files.txt", fp), null,
            write(dir, "remove_files.txt", fr), write(dir, "remove_dirs.txt", dr), null, write(dir, "remote_cmds.txt", rc),
            false, sessionName, null, false, true, false, dir, "", pos, new PatchObject[0], localNode,
            rac.shouldPropagate(racType), rac.shouldRemoteRun(racType));
    }

    private static String write(String dir, String name, List<String> lines) throws IOException
    {
        // Files.write uses UTF-8, writes one entry per line and replaces any existing file; the
        // returned path string is what RacProcessor reads.
        Path file = Paths.get(dir, name);
        Files.write(file, lines);
        return file.toString();
    }
}
