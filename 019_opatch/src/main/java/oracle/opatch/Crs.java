package oracle.opatch;

import java.util.HashMap;

/**
 * Cluster ready services (grid infrastructure) seen from a home. Implemented by
 * oracle.opatch.CrsImpl in opatch-external.jar, loaded through OPatchExternalFactory.getCrs.
 */
public interface Crs
{
    enum CrsType
    {
        CRS, SIHA, SOFTWARE_INSTALLATION_ONLY
    }

    /**
     * Binds to the given home; the other methods then describe that home's grid setup.
     */
    Crs getInstance(String oracleHomePath) throws IllegalAccessException;

    CrsType getCrsType();

    boolean isGridEnv();

    String getCrsVersion();

    String getGridHome();

    String getLocalNode();

    boolean isStackRunning();

    /** Software patch level of the grid home per node name. */
    HashMap<String, String> getPatchingLevel(String oracleHomePath);
}
