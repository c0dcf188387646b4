package oracle.opatch.opatchutil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.RollbackSession;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;

/**
 * Rolls back several installed patches (-id list) in one session. The list is extended with the
 * subset patches that can go with them and with the patches that conflict with inactive patches
 * becoming active again. Overlays are rolled back before the patches they overlay.
 */
public class NRollback extends NSession
{
    private static final String sessionName = OPatchEnv.getNRollbackSessionName();

    private NRollback()
    {
    }

    public static void process(String oracleHomePath)
    {
        legacy_process(oracleHomePath, OPatchUtilHelper.getPatchesToRollback());
    }

    public static void legacy_process(String oracleHomePath, String[] patchIDs)
    {
        OLogger.debug(new StringBuffer("NRollback::process() on \"").append(oracleHomePath).append("\""));
        OPatchEnv.setNRollback(true);
        OPatchEnv.setNApply(false);
        IIPMRWServices rwServices = OPatchSessionHelper.lockInventory(oracleHomePath);
        try
        {
            OPatchEnv.setDesiredHome(rwServices.isDesiredHome());
            Vector installed = new Vector();
            Vector notInstalled = new Vector();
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
            ids = ohMap.addSubsetsRecursively(ids);
            ids = ohMap.addConflictsWithToActivePatch(ids);
            OPatchUtilHelper.setNRollbackPatchIds(new HashSet<String>(ids));

            PatchObject[] pos = OPatchUtilHelper.getPatchesToRollback(oracleHomePath, ids.toArray(new String[ids.size()]), sessionName);
            pos = OPatchSessionHelper.sortOnOverlay(pos, false);
            OPatchSessionHelper.runRollbackPrereqs(oracleHomePath, pos);
            OPatchUtilHelper.setNRollbackOneOffs(pos, oracleHomePath);

            StringBuffer list = new StringBuffer();
            for (PatchObject po : pos)
                list.append(" ").append(po.getPatchID());
            if (OPatchEnv.isReport())
            {
                OLogger.println("\n[Report] The following patches will be rolled back:" + list);
                return;
            }
            OLogger.println("OPatch continues with rolling back these patches:" + list);
            if (!OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer()))
                throw new RuntimeException("NRollback stops on user's request.");

            String localNode = OPatchEnv.getLocalNode();
            for (PatchObject po : pos)
            {
                OLogger.println("Rolling back patch " + po.getPatchID() + "...");
                RollbackSession.backupPatchActionsAndCreateRestoreFile(oracleHomePath, po, false, null);
                OPatchSession.ROLLBACK.autoRollback(oracleHomePath, rwServices, po, localNode, false, null);
            }
            // In batch mode (NextGen) the home operations record the rollbacks once, for all patches
            rwServices.processPatches(pos, true);
            rwServices.savePatchesToInventory();
            RollbackSession.autoRollbackDelayedActions(true, pos, oracleHomePath);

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
            OracleHomeConflictMap.clear();
            OPatchSessionHelper.releaseInventory(rwServices);
        }
    }
}
