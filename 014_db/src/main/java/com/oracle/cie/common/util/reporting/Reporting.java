package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.messages.Message;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports messages to the user through every registered reporter. The default reporter writes
 * plain lines to the standard output as it was when reporting started, so later redirection of
 * System.out does not hide them.
 */
public class Reporting
{
    /**
     * A null type makes this reporter write plain text. System.out is captured when this class
     * loads.
     */
    private static final Reporter _defaultReporter = new Reporter(null, System.out);
    /**
     * Copy-on-write, so reporters can be added or stopped while a report walks the list.
     */
    private static final List<Reporter> _reporters = new CopyOnWriteArrayList<Reporter>();

    /**
     * The default reporter is listed from the start; stopping it silences standard output.
     */
    static
    {
        _reporters.add(_defaultReporter);
    }

    public static Reporter getDefaultReporter()
    {
        return _defaultReporter;
    }

    public static Reporter addReporter(ReporterTypes type, OutputStream out) throws ReportingException
    {
        if (type == null || out == null)
        {
            throw new ReportingException("A reporter needs a type and an output stream.");
        }
        Reporter reporter = new Reporter(type, out);
        _reporters.add(reporter);
        return reporter;
    }

    public static Reporter addReporter(Reporter reporter)
    {
        _reporters.add(reporter);
        return reporter;
    }

    /**
     * Stops reporting through the reporter.
     */
    public static void stop(Reporter reporter)
    {
        _reporters.remove(reporter);
    }

    public static void report(String message)
    {
        report(new Message(message));
    }

    public static void report(Message message)
    {
        // Reporters run in the order they were added. A runtime exception from one stops those
        // after it.
        for (Reporter reporter : _reporters)
        {
            reporter.report(message);
        }
    }
}
