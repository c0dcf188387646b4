package oracle.opatch;

/**
 * One step of an OPatch run. Steps of order 0 do not change the Oracle Home; a failure in a
 * later step exits with the step's error code (or the one set while it ran) and shows the
 * recommended action for that code.
 */
class OPatchState
{
    private final int stateOrder;
    private final int errorCode;
    /** Last code of the block of error codes that belongs to this step. */
    private final int lastErrorCode;
    private final String stateName;
    private final int logLevel;
    /** Run whatever the patch holds, so it is listed before the patch actions are known. */
    private final boolean mandatory;
    /**
     * Starts as errorCode. resetErrorCode restores it so that an earlier setCurrentErrorCode does
     * not linger.
     */
    private int currentErrorCode;

    protected OPatchState(int stateOrder, int errorCode, int lastErrorCode, String stateName,
            int logLevel, boolean mandatory)
    {
        this.stateOrder = stateOrder;
        this.errorCode = errorCode;
        this.lastErrorCode = lastErrorCode;
        this.stateName = stateName;
        this.logLevel = logLevel;
        this.mandatory = mandatory;
        this.currentErrorCode = errorCode;
    }

    public int getStateOrder()
    {
        return stateOrder;
    }

    public String getStateName()
    {
        return stateName;
    }

    /** The code set while this step ran, else the step's own error code. */
    public int getCurrentErrorCode()
    {
        return currentErrorCode;
    }

    void setCurrentErrorCode(int code)
    {
        currentErrorCode = code;
    }

    void resetErrorCode()
    {
        currentErrorCode = errorCode;
    }

    int getLogLevel()
    {
        return logLevel;
    }

    boolean isMandatory()
    {
        return mandatory;
    }

    /** What this step will do to the home for these patches; "" when there is nothing to tell. */
    protected String getStateAssociatedMessage(String oracleHome, PatchObject[] patchObject)
    {
        // Subclasses override this to describe their step. The base step has nothing to tell.
        return "";
    }
}
