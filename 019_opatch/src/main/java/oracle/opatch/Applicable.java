package oracle.opatch;

/**
 * A patch action that can be applied to a home.
 */
public interface Applicable
{
    /** Whether the action can be applied to the home from the patch at patchLocation. */
    boolean applicable(String oracleHomePath, String patchLocation);

    /**
     * Failure is reported only by an unchecked exception.
     */
    void apply(String oracleHomePath, String patchLocation) throws RuntimeException;

    /** Why the action is or is not applicable, for the component given. */
    String getApplicableDesc(String oracleHomePath, String owningComponent);

    String getApplyDescription(String oracleHomePath);
}
