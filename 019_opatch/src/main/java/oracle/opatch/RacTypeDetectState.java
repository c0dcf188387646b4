package oracle.opatch;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Step that finds out whether the home is part of a RAC cluster, and its nodes.
 */
class RacTypeDetectState extends OPatchState
{
    public RacTypeDetectState()
    {
        // The step logs at OLogger.INFO.
        super(0, 25, 29, "RAC type detection", OLogger.INFO, true);
    }
}
