/*
 * Lists the five states a patch action can end in, each with an identity-comparing predicate.
 * Unlike PatchActionResult.isSuccess, isSuccess here is false for warning.
 */
package com.oracle.glcm.patch.auto.action;

/**
 * Status of a patch action.
 */
public enum PatchActionStatus
{
    incomplete,
    skipped,
    success,
    failure,
    warning;

    public boolean isIncomplete()
    {
        return this == PatchActionStatus.incomplete;
    }

    public boolean isSkipped()
    {
        return this == PatchActionStatus.skipped;
    }

    public boolean isSuccess()
    {
        return this == PatchActionStatus.success;
    }

    public boolean isFailure()
    {
        return this == PatchActionStatus.failure;
    }

    public boolean isWarning()
    {
        return this == PatchActionStatus.warning;
    }
}
