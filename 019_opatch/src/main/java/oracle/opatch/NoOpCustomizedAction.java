package oracle.opatch;

import java.util.ArrayList;

/**
 * The customized action of a patch that has none: it adds and removes nothing.
 */
public class NoOpCustomizedAction implements ICustomizedActions
{
    /**
     * Two new empty lists on each run, so no results are shared between calls.
     */
    public ICustomizedActionResults run()
    {
        return new CustomizedActionResults(new ArrayList<String>(), new ArrayList<String>());
    }
}
