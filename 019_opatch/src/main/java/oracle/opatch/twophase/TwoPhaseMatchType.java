package oracle.opatch.twophase;

/**
 * How the home and the incoming patches at phase two compare with what phase one saw.
 */
public enum TwoPhaseMatchType
{
    /** no phase one status recorded */
    NONE,
    /** nothing changed */
    SAME,
    /** installed patches changed, but on other components */
    NOCOLLISION,
    /** incoming patches changed, or changed patches touch the same components */
    DIFFERENT
}
