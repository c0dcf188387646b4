package oracle.sysman.oip.oipc.oipcr;

import java.util.List;

/**
 * The messages of a rule result, with an optional recommendation, or the actual and expected
 * value of one thing a rule compared; with the result they belong to.
 */
public class OipcrResultDetails
{
    private List details;
    private String recommendation;
    private OipcrIResult result;
    private String actualValue;
    private String expectedValue;

    /**
     * Leaves the actual and expected values null. A non-null message list makes
     * OipcpPrerequisiteCheck show these messages.
     */
    public OipcrResultDetails(List details, String recommendation, OipcrIResult result)
    {
        this.details = details;
        this.recommendation = recommendation;
        this.result = result;
    }

    /**
     * Leaves the message list null, which makes this shown as a compared value with its result.
     */
    public OipcrResultDetails(String actualValue, String expectedValue, OipcrIResult result)
    {
        this.actualValue = actualValue;
        this.expectedValue = expectedValue;
        this.result = result;
    }

    public List getDetails()
    {
        return details;
    }

    public String getRecommendation()
    {
        return recommendation;
    }

    public OipcrIResult getResult()
    {
        return result;
    }

    public String getActualValue()
    {
        return actualValue;
    }

    public String getExpectedValue()
    {
        return expectedValue;
    }
}
