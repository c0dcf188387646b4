package oracle.sysman.oii.oiif.oiifw;

import java.io.File;

import oracle.sysman.nextgen.utils.NextGenInventoryUtil;
import oracle.sysman.oii.oiic.OiicSessionContext;
import oracle.sysman.oii.oiif.oiifb.OiifbCondWizOperation;
import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiis.OiisVariable;

/**
 * Chooses the central inventory of the session (variable INVENTORY_LOCATION): the one given, else
 * the one of the home (its pointer file, -invPtrLoc, the system pointer file), else the default
 * location. Goes on with the inventory setup when the inventory exists, else with the choice of
 * its Unix group.
 */
public class OiifwInvLocWCCE implements OiifbCondWizOperation
{
    private final OiicSessionContext m_context;
    private final int m_unixGroupInd;
    private final int m_invSetupInd;
    private int m_next;

    public OiifwInvLocWCCE(OiicSessionContext context, int unixGroupInd, int invSetupInd)
    {
        m_context = context;
        m_unixGroupInd = unixGroupInd;
        m_invSetupInd = invSetupInd;
    }

    public void initialize() throws OiifbEndIterateException
    {
    }

    public int doOperation(boolean isBack) throws OiifbEndIterateException
    {
        OiisVariable var = m_context.getVariable("INVENTORY_LOCATION");
        String invLoc = var == null ? null : var.getValueAsString();
        // A blank or whitespace-only location counts as not given.
        if (invLoc == null || invLoc.trim().isEmpty())
        {
            OiisVariable home = m_context.getVariable("ORACLE_HOME");
            // Without ORACLE_HOME, the lookup is made without a home.
            invLoc = home == null ? NextGenInventoryUtil.getInventoryLocation()
                : NextGenInventoryUtil.getInventoryLocation(home.getValueAsString());
        }
        // Reached only when the lookup also finds nothing.
        if (invLoc == null)
        {
            invLoc = NextGenInventoryUtil.getDefaultInventoryLocation();
        }
        // The location is trimmed and made absolute against the working directory, so a relative
        // path is fixed here for later steps.
        invLoc = new File(invLoc.trim()).getAbsolutePath();
        OiisVariable v = new OiisVariable(m_context, "INVENTORY_LOCATION");
        v.setValue(invLoc);
        v.setAdvice(true);
        m_context.addVariable(v);
        // A non-null check result means an inventory already exists there, so the group step is
        // skipped.
        m_next = NextGenInventoryUtil.checkInventoryLocation(invLoc) != null ? m_invSetupInd : m_unixGroupInd;
        return m_next;
    }

    /**
     * This is the branch chosen by the last doOperation; it is 0 before any run.
     */
    public int getNext()
    {
        return m_next;
    }

    public void dispose()
    {
    }
}
