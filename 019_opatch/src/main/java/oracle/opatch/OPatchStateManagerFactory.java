package oracle.opatch;

/**
 * Hands out the one state manager of this OPatch run.
 */
public class OPatchStateManagerFactory
{
    /**
     * The instance is created when the class loads, so all callers share one step list and one
     * current step.
     */
    private static final OPatchStateManager INSTANCE = new OPatchStateManager();

    private OPatchStateManagerFactory()
    {
    }

    public static OPatchStateManager getInstance()
    {
        return INSTANCE;
    }
}
