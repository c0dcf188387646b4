package oracle.opatch;

import oracle.glcm.opatch.common.api.Result;

/**
 * How a component of a patch fits the home it is checked against, with a message telling why.
 */
public interface PatchComponentCheckResult
{
    Result getResult();

    /**
     * A setter, so a checker can fill the result in once it is known.
     */
    void setResult(Result result);

    String getDetails();

    void setDetails(String details);
}
