package oracle.sysman.oii.oiic;

import java.io.IOException;

import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiLibraryID;
import oracle.sysman.oii.oiii.OiiiTargetAreaControl;
import oracle.sysman.oii.oiis.OiisActionLibLoader;

/**
 * A session that changes an inventory area: installs into, clones or removes from its homes.
 */
public interface OiicInstallTimeSession
{
    boolean isInstallMode();

    boolean isDeinstallMode();

    boolean isCloneMode();

    /**
     * The index of the home the session works on.
     */
    int getOHIndex();

    OiiiTargetAreaControl getTargetAreaControl();

    OiicSessionPlan getSessionPlan();

    OiicSessionContext getSessionContext();

    /**
     * The loader of the action library for the component in the home; sessions without action
     * libraries have none.
     */
    default OiisActionLibLoader getActionLibLoader(OiiiCompInstallID cid, OiiiLibraryID lid, int homeIndex) throws IOException
    {
        // Sessions that load action libraries must override this; by default any request fails,
        // naming the library.
        throw new IOException("The session has no action library " + lid);
    }

    /** true when the session undoes what it did (actions keep what they replace) */
    default boolean inRollbackMode()
    {
        // By default sessions run forward.
        return false;
    }
}
