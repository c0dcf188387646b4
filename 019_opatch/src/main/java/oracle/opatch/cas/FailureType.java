package oracle.opatch.cas;

/**
 *  CAS API failure type
 *
 */
public enum FailureType {
    /**
     * Set by the one-argument cause constructor.
     */
    NO_OP_EXCEPTION,
    /**
     * Set by the two-argument cause constructor, whatever value is passed.
     */
    API_EXCEPTION,
    PCL_EXCEPTION,
    /**
     * Kept by the message-only constructor.
     */
    UNKNOWN
}
