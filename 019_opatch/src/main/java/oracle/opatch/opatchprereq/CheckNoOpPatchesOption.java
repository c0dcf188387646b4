package oracle.opatch.opatchprereq;

/**
 * Which outcome of the no-op patch check counts as a failure.
 */
public enum CheckNoOpPatchesOption
{
    /**
     * PQSession keeps a failing no-op result only when the no-op count matches this option.
     */
    IF_ALL_NO_OPS, IF_SOME_NO_OPS, IF_NONE_NO_OPS
}
