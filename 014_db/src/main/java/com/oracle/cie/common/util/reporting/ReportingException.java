/*
 * Checked exception that Reporting throws when a reporter is added without a type or an output
 * stream.
 */
package com.oracle.cie.common.util.reporting;

public class ReportingException extends Exception
{
    public ReportingException(String message)
    {
        super(message);
    }

    public ReportingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
