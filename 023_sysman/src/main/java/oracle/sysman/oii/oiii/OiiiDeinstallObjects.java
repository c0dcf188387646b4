package oracle.sysman.oii.oiii;

import java.util.List;

/**
 * What a deinstall removes: components and one-off patches, each with its home.
 */
public class OiiiDeinstallObjects
{
    private List<OiiiCompIdOhPair> comps;
    private List<OiiiOneoffIdOhPair> oneoffs;

    /**
     * The lists are stored as given, not copied, so later changes by the caller show here.
     */
    public OiiiDeinstallObjects(List<OiiiCompIdOhPair> comps, List<OiiiOneoffIdOhPair> oneoffs)
    {
        this.comps = comps;
        this.oneoffs = oneoffs;
    }

    public List<OiiiCompIdOhPair> getCompsVect()
    {
        return comps;
    }

    public List<OiiiOneoffIdOhPair> getOneoffsVect()
    {
        return oneoffs;
    }
}
