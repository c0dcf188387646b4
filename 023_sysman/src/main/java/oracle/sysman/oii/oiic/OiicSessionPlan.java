/*
 * Collects what a session is to do: the top-level components picked for installation, plus the
 * component, one-off and home removals queued through the overloaded addRemoval methods. clearPlan
 * empties the three removal collections but keeps the selected components.
 */
package oracle.sysman.oii.oiic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.oii.oiii.OiiiCompIdOhPair;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiOneoffIdOhPair;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;

/**
 * What a session is to do: the components, one-off patches and homes to remove.
 */
public class OiicSessionPlan
{
    private List<OiiiCompIdOhPair> compRemovals = new ArrayList<OiiiCompIdOhPair>();
    /**
     * One-off removals are keyed by their ID. Adding a removal under an ID already queued replaces
     * the earlier entry but keeps its first position, while component and home removals keep
     * duplicates.
     */
    private Map<String, OiiiOneoffIdOhPair> oneoffRemovals = new LinkedHashMap<String, OiiiOneoffIdOhPair>();
    private List<OiiiOracleHomeInfo> homeRemovals = new ArrayList<OiiiOracleHomeInfo>();

    private OiiiCompInstallID[] selectedComps;

    /**
     * The top-level components chosen to install; null when none are.
     */
    public OiiiCompInstallID[] getSelectedComps()
    {
        return selectedComps;
    }

    public void setSelectedComps(OiiiCompInstallID[] comps)
    {
        selectedComps = comps;
    }

    public void clearPlan()
    {
        compRemovals.clear();
        oneoffRemovals.clear();
        homeRemovals.clear();
    }

    public void addRemoval(OiiiCompIdOhPair comp)
    {
        compRemovals.add(comp);
    }

    public void addRemoval(String oneoffID, OiiiOneoffIdOhPair oneoff)
    {
        oneoffRemovals.put(oneoffID, oneoff);
    }

    public void addRemoval(OiiiOracleHomeInfo home)
    {
        homeRemovals.add(home);
    }

    public List<OiiiOracleHomeInfo> getHomeRemovals()
    {
        // The field itself is returned, so changes made by the caller show in the plan.
        return homeRemovals;
    }
}
