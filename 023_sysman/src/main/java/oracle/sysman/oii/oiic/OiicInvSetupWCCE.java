/*
 * A session step that makes sure a central inventory exists at the location held in
 * INVENTORY_LOCATION and, on Unix, sets its group from UNIX_GROUP_NAME. It ignores the direction
 * it runs in and, when it does not fail, returns the step index given at construction.
 */
package oracle.sysman.oii.oiic;

import java.io.IOException;

import oracle.sysman.oii.oiif.oiifb.OiifbCondWizOperation;
import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiix.OiixFileOps;
import oracle.sysman.oii.oiix.OiixPlatform;

/**
 * Sets up the central inventory the session chose (INVENTORY_LOCATION): writes an empty one there
 * when it holds none, owned by the group UNIX_GROUP_NAME when one is given.
 */
public class OiicInvSetupWCCE implements OiifbCondWizOperation
{
    private final OiicSessionContext m_context;
    /**
     * Index of the following step; doOperation and getNext both return it unchanged.
     */
    private final int m_next;

    public OiicInvSetupWCCE(OiicSessionContext context, int next)
    {
        m_context = context;
        m_next = next;
    }

    public void initialize() throws OiifbEndIterateException
    {
    }

    public int doOperation(boolean isBack) throws OiifbEndIterateException
    {
        // A missing variable and a variable without a value are treated alike: either ends the
        // session steps, since there is no location to set up.
        OiisVariable inv = m_context.getVariable("INVENTORY_LOCATION");
        if (inv == null || inv.getValue() == null)
        {
            throw new OiifbEndIterateException("The central inventory location was not chosen.");
        }
        String invLoc = inv.getValueAsString();
        try
        {
            OiiiInstallAreaControl.getOrCreateInstance(invLoc);
            OiisVariable group = m_context.getVariable("UNIX_GROUP_NAME");
            // The group change is skipped off Unix and when UNIX_GROUP_NAME is absent or has no
            // value; the owner argument is passed as null.
            if (OiixPlatform.isUnix() && group != null && group.getValue() != null)
            {
                OiixFileOps.chown(invLoc, null, group.getValueAsString());
            }
        }
        catch (IOException e)
        {
            // An IOException from creating the inventory or from changing its group ends the
            // steps, with the location and the original message in the text.
            throw new OiifbEndIterateException("The central inventory could not be set up at " + invLoc + ": "
                                               + e.getMessage());
        }
        return m_next;
    }

    public int getNext()
    {
        return m_next;
    }

    public void dispose()
    {
    }
}
