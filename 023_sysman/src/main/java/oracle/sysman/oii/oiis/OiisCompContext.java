package oracle.sysman.oii.oiis;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.sysman.oii.oiic.OiicPullSession;
import oracle.sysman.oii.oiii.OiiiCompInstallID;

/**
 * The variables of one component being installed.
 */
public class OiisCompContext implements OiisVariableOwner
{
    private OiicPullSession session;
    private OiiiCompInstallID compInstallID;
    /**
     * Hashtable: names and values may not be null, and each call is synchronized.
     */
    private Hashtable<String, OiisVariable> variables = new Hashtable<String, OiisVariable>();

    public OiisCompContext(OiicPullSession session, OiiiCompInstallID compInstallID)
    {
        this.session = session;
        this.compInstallID = compInstallID;
    }

    public OiicPullSession getSession()
    {
        return session;
    }

    public OiiiCompInstallID getCompInstallID()
    {
        return compInstallID;
    }

    public OiisVariable getVariable(String name)
    {
        return variables.get(name);
    }

    public Enumeration<OiisVariable> getAllVariables()
    {
        return variables.elements();
    }

    /**
     * The number of actions the component runs in the first install phase, for the progress; the
     * components here declare none ahead.
     */
    public int getIP1FlowCount()
    {
        // Zero keeps these components from adding to the progress total.
        return 0;
    }

    /** as getIP1FlowCount, for the second install phase */
    public int getIP2FlowCount()
    {
        return 0;
    }

    /** as getIP1FlowCount, for the link phase */
    public int getLKPFlowCount()
    {
        return 0;
    }
}
