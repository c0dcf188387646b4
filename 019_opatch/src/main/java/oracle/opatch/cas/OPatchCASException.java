/*
 * Checked CAS exception carrying a FailureType: the cause-only constructor records
 * NO_OP_EXCEPTION, the two-argument one always records API_EXCEPTION whatever is passed, and the
 * message form keeps UNKNOWN.
 */
package oracle.opatch.cas;

/** 
 * This class represents all the CAS exceptions
 *
 */
@SuppressWarnings("serial")
public class OPatchCASException extends Exception
{
    private FailureType errorType = FailureType.UNKNOWN;
    public OPatchCASException(Throwable e) {
        super(e);
        errorType = FailureType.NO_OP_EXCEPTION;
    }
    public OPatchCASException(Throwable e, FailureType apiException) {
        super(e);
        errorType = FailureType.API_EXCEPTION;
    } 
    public OPatchCASException(String s) {
        super(s);
    }
    public FailureType getFailureType() {
       return errorType;
    } 
}
