/*
 * Both entry points get a list of patches from OPatchUtilHelper and pass each one to run. Apply
 * reads the SQL from the patch's own location, while rollback reads it from the patch's backup
 * directory under the home, keyed by the cooked patch ID. run asks PatchmdXml for the script path
 * and runs the script.
 */
package oracle.opatch.opatchutil;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchmdXml;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Runs the apply SQL of the patches given with -ph (or a base dir), or the rollback SQL kept in
 * their backup area.
 */
public final class ApplyRollbackSql
{
    private ApplyRollbackSql()
    {
    }

    public static void applySql(String oracleHomePath) throws Exception
    {
        for (PatchObject po : OPatchUtilHelper.getPatchesToApply(oracleHomePath, null, "util"))
            run(oracleHomePath, po, po.getPatchLocation(), true);
    }

    public static void rollbackSql(String oracleHomePath) throws Exception
    {
        for (PatchObject po : OPatchUtilHelper.getPatchesToRollbackSql(oracleHomePath))
            run(oracleHomePath, po, OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, po.getCookedPatchID()), false);
    }

    private static void run(String oracleHomePath, PatchObject po, String patchLoc, boolean apply)
    {
        String mode = apply ? "apply" : "rollback";
        PatchmdXml sql = new PatchmdXml(oracleHomePath, patchLoc, apply, po.getAllIncludedCopyActions(), po.getPatchID());
        String sqlPath = sql.getSqlPath();
        // A null or empty path means this mode has no SQL, so the patch is only reported and the
        // remaining patches still run.
        if (sqlPath == null || sqlPath.equals(""))
        {
            OLogger.println("Patch " + po.getPatchID() + " has no " + mode + " SQL.");
            return;
        }
        OLogger.println(OLogger.getString("OUI-67272", new Object[] { mode, sqlPath, po.getPatchID() }));
        // The patch inventory's SQL migrate flag decides how runSqlScript handles the script.
        OPatchSessionHelper.runSqlScript(sqlPath, po.getPatchInventory().isSqlMigrate());
    }
}
