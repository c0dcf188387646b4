package com.oracle.cie.common.util.reporting.messages;

import java.io.Serializable;

/**
 * A reported message; a bean so that it can travel as JSON between processes.
 */
public class Message implements Serializable
{
    private String _message;

    /**
     * The no-argument constructor and the setter let the bean be filled from JSON.
     */
    public Message()
    {
    }

    public Message(String message)
    {
        _message = message;
    }

    public String getMessage()
    {
        return _message;
    }

    public void setMessage(String message)
    {
        _message = message;
    }

    @Override
    public String toString()
    {
        // Null when no message was set.
        return _message;
    }
}
