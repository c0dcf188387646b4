package oracle.opatch.conflicttextualinterpreter;

/**
 * One step of conflict resolution; steps change the map and fill the plan in turn.
 */
public interface IStep
{
    /**
     * May throw subtypes such as IntraConflictException or MultiCompositeException.
     */
    public void process(IConflictMap map, INPatchPlan plan) throws OPatchValidationException;
}
