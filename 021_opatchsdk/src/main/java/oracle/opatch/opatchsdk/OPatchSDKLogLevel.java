package oracle.opatch.opatchsdk;

/**
 * The log file levels an SDK user can set on the context; the name is handed to the logger.
 */
public enum OPatchSDKLogLevel
{
    /**
     * The names match the java.util.logging levels, from most to least severe.
     */
    SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST
}
