package oracle.opatch.opatchsdk;

/**
 * The patching model of an Oracle Home.
 */
public enum OracleHomeModel
{
    /**
     * These two constants are the whole set, so a switch over the model needs a case for each.
     */
    ONEOFF, SNOWBALL
}
