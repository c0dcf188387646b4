package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Default steps: validate the patches, drop the pis that are not needed, resolve the Oracle home
 * patches, adjust the remaining conflicts, then sort out what can be applied.
 */
public class Configuration implements IConfiguration
{
    public Collection<IStep> configure()
    {
        Collection<IStep> steps = new ArrayList<IStep>();
        steps.add(new Validation());
        steps.add(new Filter());
        steps.add(new LocalConflictResolution());
        steps.add(new RelationAdjustment());
        steps.add(new FinalConflictResolution());
        return steps;
    }
}
