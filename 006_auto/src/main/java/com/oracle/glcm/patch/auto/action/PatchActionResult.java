/*
 * Holds the outcome of one patch action on one target: a status, an optional throwable, optional
 * text details and optional typed result data. The constructors all settle on a status: a lone
 * throwable means failure, and the no-argument form means success. getDetails picks the most
 * specific text available. Being Serializable, it travels inside the results map that
 * RemotePatchActionRunner reads back from the remote host.
 */
package com.oracle.glcm.patch.auto.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents the result of running a patch action against an <b>individual</b> patch target.
 */
public class PatchActionResult implements Serializable
{
    /**
     * The status read by every is* method; those methods dereference it directly.
     */
    private PatchActionStatus _result; // the result of running the patch action
    private Throwable _exception; // after patch action has run, can use this
                                  // exception
    private List<String> _details; // after patch action has run, can use these
                                   // details
    private PatchActionResultData _resultData; // data produced by the patch
                                               // action

    public PatchActionResult()
    {
        this._result = PatchActionStatus.success;
    }

    public PatchActionResult(boolean result)
    {
        // True maps to success and false to failure; no boolean reaches warning or skipped.
        this(result ? PatchActionStatus.success : PatchActionStatus.failure);
    }

    public PatchActionResult(PatchActionStatus result)
    {
        this(result, null);
    }

    public PatchActionResult(Throwable exception)
    {
        // A throwable given alone always means failure.
        this(PatchActionStatus.failure, exception);
    }

    public PatchActionResult(PatchActionStatus result, Throwable exception)
    {
        this._result = result;
        this._exception = exception;
    }

    public PatchActionStatus getResult()
    {
        return _result;
    }

    public Throwable getException()
    {
        return _exception;
    }

    public boolean hasException()
    {
        return getException() != null;
    }

    public boolean isFailure()
    {
        return this._result.isFailure();
    }

    public boolean isSuccess()
    {
        // Warning counts as success here, so isSuccess and isWarning can both be true; incomplete
        // and skipped are neither success nor failure.
        return this._result.isSuccess() || this._result.isWarning();
    }

    public boolean isWarning()
    {
        return this._result.isWarning();
    }

    public String getDetails()
    {
        // Priority order: the detail list as List.toString (for example "[a, b]"), else the
        // exception message, which may be null, else the status name such as "success".
        if (_details != null && !_details.isEmpty())
        {
            return _details.toString();
        }
        else if (getException() != null)
        {
            return getException().getMessage();
        }
        else
        {
            return getResult().name();
        }
    }

    public List<String> getDetailsList()
    {
        // Null until the first non-null detail is added.
        return this._details;
    }

    /**
     * Appends to the existing details rather than replacing them; addDetail drops null entries.
     */
    public void setDetails(Collection<String> details)
    {
        if (details != null)
        {
            for (String detail : details)
            {
                addDetail(detail);
            }
        }
    }

    public void addDetail(String detail)
    {
        if (detail != null)
        {
            if (_details == null)
            {
                // The list is created lazily, on the first non-null detail.
                _details = new ArrayList<String>();
            }

            _details.add(detail);
        }
    }

    public <T extends PatchActionResultData> T getTypedResultData(Class<T> type)
    {
        // Class.cast returns null when no data was set, and throws ClassCastException when the
        // stored data is of another type.
        return type.cast(this._resultData);
    }

    public void setResultData(PatchActionResultData resultData)
    {
        this._resultData = resultData;
    }
}
