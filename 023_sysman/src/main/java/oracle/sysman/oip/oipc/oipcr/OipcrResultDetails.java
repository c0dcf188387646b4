package oracle.sysman.oip.oipc.oipcr;

import java.util.List;

/**
 * The messages of a rule result, with an optional recommendation and the result they belong to.
 */
public class OipcrResultDetails
{
    private List details;
    private String recommendation;
    private OipcrIResult result;

    public OipcrResultDetails(List details, String recommendation, OipcrIResult result)
    {
        this.details = details;
        this.recommendation = recommendation;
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
}
