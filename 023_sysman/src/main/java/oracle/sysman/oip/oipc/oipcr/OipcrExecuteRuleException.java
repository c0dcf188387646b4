package oracle.sysman.oip.oipc.oipcr;

/**
 * Raised when a prerequisite rule cannot be executed; carries a message id and its text.
 */
public class OipcrExecuteRuleException extends Exception
{
    private String id;

    /**
     * OipcrRulesEngine uses OUI-15053 when a rule cannot be found, and OUI-15054 when it throws a
     * non-Exception Throwable.
     */
    public OipcrExecuteRuleException(String id, String message)
    {
        super(message);
        this.id = id;
    }

    public String getID()
    {
        return id;
    }
}
