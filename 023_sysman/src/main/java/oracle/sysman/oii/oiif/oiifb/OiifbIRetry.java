package oracle.sysman.oii.oiif.oiifb;

/**
 * Asks the user what to do after a failure: retry (2), ignore (4), stop all (16) or stop this
 * part (32), among the choices allowed.
 */
public interface OiifbIRetry
{
    /**
     * Each value is a separate bit, so allowed choices combine with | and are tested with &.
     */
    int RETRY = 2;
    int IGNORE = 4;
    int STOP_ALL = 16;
    int STOP_THIS = 32;

    int doModal();
}
