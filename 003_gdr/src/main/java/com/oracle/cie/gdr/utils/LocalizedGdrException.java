/*
 * An exception whose message is looked up by id in the GdrMessages bundle, formatted with
 * MessageFormat and prefixed with GDR-id.
 */
package com.oracle.cie.gdr.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A GdrException whose message is a numbered message of the bundle GdrMessages, formatted with
 * arguments ({0}, {1} ...).
 */
public class LocalizedGdrException extends GdrException
{
    private static final String BUNDLE = "com.oracle.cie.gdr.utils.GdrMessages";

    private final String _messageId;

    public LocalizedGdrException(String messageId)
    {
        // Passes a null cause and an empty argument array.
        this(messageId, null);
    }

    public LocalizedGdrException(String messageId, Throwable cause, Object... args)
    {
        super(getMessage(messageId, args), cause);
        _messageId = messageId;
    }

    public String getMessageId()
    {
        return _messageId;
    }

    private static String getMessage(String messageId, Object[] args)
    {
        try
        {
            // The message is built before super runs, so this method must be static; for example,
            // id 100 with the text Home {0} missing and the argument x gives GDR-100: Home x
            // missing.
            return "GDR-" + messageId + ": " + MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(messageId), args);
        }
        catch (MissingResourceException e)
        {
            // A missing bundle or id still yields a message, just GDR-id with no text.
            return "GDR-" + messageId;
        }
    }
}
