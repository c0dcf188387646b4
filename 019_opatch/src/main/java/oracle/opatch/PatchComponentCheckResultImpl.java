/*
 * Stores one component's check outcome: the result stays null and the details stay empty until
 * they are set, and toString joins component, result and details.
 */
package oracle.opatch;

import oracle.glcm.opatch.common.api.Result;

/**
 * The check result of one patch component.
 */
public class PatchComponentCheckResultImpl implements PatchComponentCheckResult
{
    private final PatchComponent patchComponent;
    private Result result;
    /**
     * Starting with "" keeps toString from printing "null" when no details are set.
     */
    private String details = "";

    public PatchComponentCheckResultImpl(PatchComponent patchComponent)
    {
        this.patchComponent = patchComponent;
    }

    public Result getResult()
    {
        return result;
    }

    public void setResult(Result result)
    {
        this.result = result;
    }

    public String getDetails()
    {
        return details;
    }

    public void setDetails(String details)
    {
        this.details = details;
    }

    public String toString()
    {
        return patchComponent + ": " + result + " " + details;
    }
}
