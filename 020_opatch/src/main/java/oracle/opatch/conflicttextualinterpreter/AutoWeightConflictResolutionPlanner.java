package oracle.opatch.conflicttextualinterpreter;

/**
 * The planner used for opatch prereq checks and napply.
 */
public class AutoWeightConflictResolutionPlanner extends ConflictResolutionPlanner
{
    /**
     * Adds nothing to ConflictResolutionPlanner; the map is passed through unchanged.
     */
    public AutoWeightConflictResolutionPlanner(IConflictMap map)
    {
        super(map);
    }
}
