package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;

/**
 * Outcome of planning: which patches conflict, are not needed, can be applied, are rolled back
 * automatically or are ignored.
 */
public interface INPatchPlan
{
    public Collection<IPatch> getConflictedPatches();
    public Collection<IPatch> getNotNeededPatches();
    public Collection<IPatch> getCanAppliedPatches();
    public Collection<IPatch> getAutoRollbackPatches();
    public Collection<IPatch> getIgnoredPatches();
    /**
     * The add methods take one patch at a time. Only the can-apply list has a setter for a whole
     * collection.
     */
    public void addConflictedPatches(IPatch patch);
    public void addCanAppliedPatches(IPatch patch);
    public void addNotNeededPatches(IPatch patch);
    public void addAutoRollbackPatches(IPatch patch);
    public void addIgnoredPatches(IPatch patch);
    public void setCanAppliedPatches(Collection<IPatch> canGoList);
}
