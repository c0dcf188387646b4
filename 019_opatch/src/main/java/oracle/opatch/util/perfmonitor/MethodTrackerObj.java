package oracle.opatch.util.perfmonitor;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Times one run of a tracked step; end() logs how long it took since start().
 */
public class MethodTrackerObj
{
    private final TrackerTags tag;
    /**
     * -1 means not started.
     */
    private long startTime = -1;

    MethodTrackerObj(TrackerTags tag)
    {
        this.tag = tag;
    }

    public void start()
    {
        startTime = System.currentTimeMillis();
    }

    public void end()
    {
        // end() without start(), or a second end(), logs nothing.
        if (startTime < 0)
            return;
        long elapsed = System.currentTimeMillis() - startTime;
        // Reset so that each start() produces at most one log line.
        startTime = -1;
        OLogger.printlnOnLog(OLogger.FINE, "[PERF] " + tag.getDescription() + " took " + elapsed + " ms");
    }
}
