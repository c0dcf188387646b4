package com.oracle.cie.common.util.reporting;

/**
 * How a receiver reads messages: jackson reads the lines a jackson reporter writes.
 */
public enum ReceiverTypes
{
    /**
     * A line is read as JSON after the indicator, which is the format Reporter writes for
     * ReporterTypes.jackson.
     */
    jackson
}
