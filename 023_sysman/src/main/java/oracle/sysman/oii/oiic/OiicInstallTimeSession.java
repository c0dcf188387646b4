package oracle.sysman.oii.oiic;

import oracle.sysman.oii.oiii.OiiiTargetAreaControl;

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
}
