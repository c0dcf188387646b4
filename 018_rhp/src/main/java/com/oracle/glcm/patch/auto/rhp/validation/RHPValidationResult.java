/*
 * Holds the outcome of one validation step. It is either PASSED, with no reason or parameters, or
 * FAILED, with the reason and message parameters passed in. The private constructor means
 * instances come only from the two factory methods, and the fields never change after
 * construction.
 */
package com.oracle.glcm.patch.auto.rhp.validation;

/**
 * The outcome of one check of the provisioning path, with the message id of its failure.
 */
public class RHPValidationResult {

    public enum ValidationStatus {
        PASSED,
        FAILED
    }

    public enum FailureReason {
        COMMAND_TOOL_NOT_FOUND(75054),
        PATCH_ALREADY_INSTALLED(75055);

        private final int _errorCode;

        FailureReason(int errorCode) {
            _errorCode = errorCode;
        }

        public int getErrorCode() {
            return _errorCode;
        }
    }

    private final ValidationStatus _status;
    private final FailureReason _failureReason;
    private final Object[] _params;

    private RHPValidationResult(ValidationStatus status, FailureReason failureReason, Object[] params) {
        _status = status;
        _failureReason = failureReason;
        _params = params;
    }

    public static RHPValidationResult passed() {
        return new RHPValidationResult(ValidationStatus.PASSED, null, null);
    }

    /**
     * Because params is varargs, a call with no parameters stores an empty array, while passed()
     * stores null. Callers of getParams must therefore check the status or handle null.
     */
    public static RHPValidationResult failed(FailureReason failureReason, Object... params) {
        return new RHPValidationResult(ValidationStatus.FAILED, failureReason, params);
    }

    public ValidationStatus getStatus() {
        return _status;
    }

    public FailureReason getFailureReason() {
        return _failureReason;
    }

    public Object[] getParams() {
        return _params;
    }
}
