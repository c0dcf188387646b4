/*
 * Holds the session's variables in a table keyed by name. The table is filled from the user's
 * command-line variables and later extended with the node variables. setLocalNodeName should run
 * before setRemoteNodeList, which reads LOCAL_NODE to leave the local node out of CLUSTER_NODES.
 * Adding a variable under a name already present replaces the earlier one.
 */
package oracle.sysman.oii.oiic;

import com.oracle.cie.nextgen.common.inputs.apis.Variable;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import oracle.sysman.oii.oiif.oiifb.OiifbCancelException;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;
import oracle.sysman.oii.oiis.OiisVarSettingException;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiis.OiisVariableOwner;

/**
 * The variables of a session. They come from the variables the user gave (NAME=VALUE); a value
 * written as a list, {a,b}, becomes a String[]. Variables the user gave are exported.
 */
public class OiicSessionContext implements OiisVariableOwner
{
    private OiicPullSession session;
    /**
     * Hashtable rejects null keys and values, so adding a variable whose name is null throws
     * NullPointerException.
     */
    private Hashtable<String, OiisVariable> variables = new Hashtable<String, OiisVariable>();

    public OiicSessionContext(OiicPullSession session)
    {
        this.session = session;
    }

    public OiicPullSession getSession()
    {
        return session;
    }

    /**
     * Takes the variables the user gave.
     */
    public void setVariables()
    {
        for (Variable var : InputHandler.getInputs().getValidVariables().values())
        {
            String value = var.getStringValue();
            OiisVariable v = new OiisVariable(this, var.getName());
            // A value counts as a list only when, after trimming, it starts with { and ends with
            // }. For example {a, "b",,c} gives the items a, b and c: blank items are dropped, and
            // one leading and one trailing double quote are stripped from each item. Commas inside
            // quotes still split items.
            if (value != null && value.trim().startsWith("{") && value.trim().endsWith("}"))
            {
                String list = value.trim().substring(1, value.trim().length() - 1);
                List<String> items = new ArrayList<String>();
                for (String item : list.split(","))
                {
                    if (item.trim().length() > 0)
                    {
                        items.add(item.trim().replaceAll("^\"|\"$", ""));
                    }
                }
                v.setValue(items.toArray(new String[0]));
            }
            else
            {
                v.setValue(value);
            }
            v.setAdvice(true);
            v.setExported(true);
            addVariable(v);
        }
    }

    public OiisVariable getVariable(String name)
    {
        return variables.get(name);
    }

    /** the value of the variable; null when it is not defined */
    public Object getVarValue(String name)
    {
        OiisVariable v = getVariable(name);
        // A defined variable whose value is null and an undefined variable both give null here.
        return v == null ? null : v.getValue();
    }

    public void addVariable(OiisVariable variable)
    {
        variables.put(variable.getName(), variable);
    }

    public Enumeration<OiisVariable> getAllVariables()
    {
        return variables.elements();
    }

    /**
     * Sets LOCAL_NODE to the node of the home (its LOCAL_NODE property), else this host's name,
     * and returns it.
     */
    public String setLocalNodeName(OiiiOracleHomeInfo homeInfo) throws OiisVarSettingException, OiifbCancelException
    {
        String node = homeInfo.getLocalNode();
        // The host name is looked up only when the home names no node. A failed lookup throws
        // OiisVarSettingException and leaves LOCAL_NODE unset.
        if (node == null)
        {
            try
            {
                node = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e)
            {
                throw new OiisVarSettingException("The name of this host is not known: " + e.getMessage());
            }
        }
        OiisVariable v = new OiisVariable(this, "LOCAL_NODE");
        v.setValue(node, true);
        addVariable(v);
        return node;
    }

    /**
     * Sets REMOTE_NODES to the nodes of CLUSTER_NODES other than LOCAL_NODE, and returns them.
     */
    public String[] setRemoteNodeList() throws OiisVarSettingException, OiifbCancelException
    {
        List<String> remote = new ArrayList<String>();
        OiisVariable cluster = getVariable("CLUSTER_NODES");
        OiisVariable local = getVariable("LOCAL_NODE");
        // Only a list value counts, so a CLUSTER_NODES that is absent or holds a single string
        // yields an empty REMOTE_NODES. For example, CLUSTER_NODES {n1,N2} with LOCAL_NODE n2
        // gives {n1}, because the match ignores case.
        if (cluster != null && cluster.getValue() instanceof String[])
        {
            for (String node : (String[]) cluster.getValue())
            {
                // Without LOCAL_NODE every cluster node is kept. Its value goes through
                // String.valueOf, so a null value is compared as the text null.
                if (local == null || !node.equalsIgnoreCase(String.valueOf(local.getValue())))
                {
                    remote.add(node);
                }
            }
        }
        String[] nodes = remote.toArray(new String[0]);
        OiisVariable v = new OiisVariable(this, "REMOTE_NODES");
        v.setValue(nodes, true);
        addVariable(v);
        return nodes;
    }
}
