package oracle.glcm.opatch.common.api;

/**
 * The result of checking one component of a patch against a home.
 */
public interface ComponentCheckResult {
    PatchInventory.Component getComponent();

    Result getResult();

    String getDetails();

    void setResult(Result result);

    void setDetails(String details);
}
