/*
 * Registers the version from the update options for the update component in the inventory. The
 * version is checked before the inventory is locked, so a missing version fails without taking the
 * lock. The lock is held only around upgradeVersion and released in finally on success or failure.
 */
package oracle.opatch.opatchutil;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.ipm.IIPMRWServices;

/**
 * Records in the inventory of the Oracle home the version given for the update component.
 */
public final class UpdateVersion
{
    private UpdateVersion()
    {
    }

    public static void upgradeCompVersion(String oracleHomePath) throws RuntimeException
    {
        String version = OPatchEnv.getUpdateVersion();
        if (version == null || version.equals(""))
            throw new RuntimeException("Please give the version to register.");
        IIPMRWServices rwServices = OPatchSessionHelper.lockInventory(oracleHomePath);
        try
        {
            rwServices.upgradeVersion(OPatchEnv.getUpdateComponent(), version);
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
            OPatchSessionHelper.releaseInventory(rwServices);
        }
    }
}
