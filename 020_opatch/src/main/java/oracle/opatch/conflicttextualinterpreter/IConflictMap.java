package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;
import java.util.HashMap;

/**
 * Patches being applied (pi), patches in the Oracle home (poh) and the relations among them.
 */
public interface IConflictMap
{
    public NPatchRelations getRelations(IPatch pi);
    public Collection<IPatch> getOriginalPi();
    public Collection<IPatch> getPi();
    public Collection<IPatch> getPoh();
    public HashMap<IPatch, NPatchRelations> getRelationsMap();
    /**
     * Returns a collection because one id can name several patches. It is a raw type, so elements
     * need a cast.
     */
    public Collection getPatches(String patchID);
    public boolean isPohExist();
}
