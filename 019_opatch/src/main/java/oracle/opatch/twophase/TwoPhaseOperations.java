package oracle.opatch.twophase;

/**
 * Operations that can run in two phases.
 */
public enum TwoPhaseOperations
{
    /**
     * Only these two operations have a two-phase flow.
     */
    NAPPLY,
    NROLLBACK
}
