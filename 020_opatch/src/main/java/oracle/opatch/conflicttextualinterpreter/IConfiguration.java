package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;

/**
 * Configuration is the default implementation, with five steps.
 */
public interface IConfiguration
{
    /**
     * The steps a planner runs, in order.
     */
    public Collection<IStep> configure();
}
