package oracle.opatch;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Step that reads the Oracle Home and its inventory.
 */
class DiscoverOHState extends OPatchState
{
    public DiscoverOHState()
    {
        super(0, 21, 29, "Oracle Home discovery", OLogger.INFO, true);
    }
}
