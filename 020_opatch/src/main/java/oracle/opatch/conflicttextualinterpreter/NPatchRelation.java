package oracle.opatch.conflicttextualinterpreter;

/**
 * A one-directional relation from one patch to another. A whole relation is one recorded between
 * patches taken as a unit (composite level) rather than between single patches.
 */
public class NPatchRelation
{
    private IPatch from;
    private IPatch to;
    private NPatchRelationDefinition def;
    /**
     * False by default: a relation counts as single until setWholeRelation marks it.
     */
    private boolean whole = false;

    public NPatchRelation(IPatch from, IPatch to, NPatchRelationDefinition def)
    {
        this.from = from;
        this.to = to;
        this.def = def;
    }

    public IPatch from()
    {
        return from;
    }

    public IPatch to()
    {
        return to;
    }

    public NPatchRelationDefinition getDef()
    {
        return def;
    }

    public void setWholeRelation(boolean whole)
    {
        this.whole = whole;
    }

    public boolean isWholeRelation()
    {
        return whole;
    }

    public String toString()
    {
        // from and to must be non-null here.
        return from.getPatchId() + " -> " + to.getPatchId() + " : " + def + (whole ? " (whole)" : "");
    }
}
