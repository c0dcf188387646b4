package oracle.opatch.util.perfmonitor;

/**
 * Hands out timers for the tracked steps.
 */
public class MethodTracker
{
    private MethodTracker()
    {
    }

    public static MethodTrackerObj getTracker(TrackerTags tag)
    {
        // Every call returns a new timer, so separate runs never share a start time.
        return new MethodTrackerObj(tag);
    }
}
