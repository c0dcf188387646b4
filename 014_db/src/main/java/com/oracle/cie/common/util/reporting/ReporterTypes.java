package com.oracle.cie.common.util.reporting;

/**
 * How a reporter writes messages: jackson writes each as one line of JSON after the reporter's
 * message indicator.
 */
public enum ReporterTypes
{
    /**
     * A reporter with no type, such as the default reporter, writes only the message text.
     */
    jackson
}
