/*
 * On Unix, when UNIX_GROUP_NAME has no value, it is set to the active group of the user running
 * the installer. The operation always continues with the index given at construction.
 */
package oracle.sysman.oii.oiif.oiifw;

import java.io.IOException;

import oracle.sysman.oii.oiic.OiicSessionContext;
import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiif.oiifb.OiifbWizOperation;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;
import oracle.sysman.oii.oiix.OiixPlatform;

/**
 * Chooses the Unix group of a new central inventory (variable UNIX_GROUP_NAME): the one given,
 * else the group of the user running the installer.
 */
public class OiifwInvLocationUnixGroupWCDE implements OiifbWizOperation
{
    private final OiicSessionContext m_context;
    private final int m_next;

    public OiifwInvLocationUnixGroupWCDE(OiicSessionContext context, int next)
    {
        m_context = context;
        m_next = next;
    }

    public void initialize() throws OiifbEndIterateException
    {
    }

    public int doOperation(boolean isBack) throws OiifbEndIterateException
    {
        OiisVariable group = m_context.getVariable("UNIX_GROUP_NAME");
        // Off Unix, or when a group was already given, nothing changes.
        if (OiixPlatform.isUnix() && (group == null || group.getValue() == null))
        {
            try
            {
                OiisVariable v = new OiisVariable(m_context, "UNIX_GROUP_NAME");
                // Reads the current user's name first, then that user's active group.
                v.setValue(OiixEnvironmentOps.ssgetCurrentActiveUserGroupux(OiixEnvironmentOps.ssgetUidNameux()));
                v.setAdvice(true);
                m_context.addVariable(v);
            }
            catch (IOException e)
            {
                // If the user or group cannot be read, the iteration ends, with the IOException as
                // its cause.
                throw new OiifbEndIterateException(e);
            }
        }
        // Returns the same index whether the wizard moves forward or back.
        return m_next;
    }

    public void dispose()
    {
    }
}
