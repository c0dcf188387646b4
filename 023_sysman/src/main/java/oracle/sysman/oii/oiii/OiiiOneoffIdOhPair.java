package oracle.sysman.oii.oiii;

/**
 * A one-off patch (by id) of a given Oracle home, by the home's index in the central inventory.
 */
public class OiiiOneoffIdOhPair
{
    private String oneoffID;
    private int ohIndex;

    /**
     * No equals or hashCode is defined, so two pairs with the same id and home are still different
     * keys.
     */
    public OiiiOneoffIdOhPair(String oneoffID, int ohIndex)
    {
        this.oneoffID = oneoffID;
        this.ohIndex = ohIndex;
    }

    public String getOneoffID()
    {
        return oneoffID;
    }

    public int getOHIndex()
    {
        return ohIndex;
    }
}
