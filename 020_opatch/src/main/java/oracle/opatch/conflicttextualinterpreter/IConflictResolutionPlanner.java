/*
 * Turns an IConfiguration's steps into an INPatchPlan, and exposes the conflict map before and
 * after planning, dependents and merge patches.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.HashMap;
import java.util.List;

public interface IConflictResolutionPlanner
{
    public INPatchPlan plan(IConfiguration cfg) throws OPatchValidationException;
    public IConflictMap getFinalConflictMap();
    public IConflictMap getOrginalConflictMap();
    public HashMap getDependentMap();
    public List<MergePatch> getMergePatchList();
}
