package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.messages.Message;

/**
 * Gets the messages a receiver reads; override received.
 */
public class RecipientAdapter
{
    /**
     * Does nothing by default. It is called on the receiver's thread, once per message, in the
     * order the recipients were added.
     */
    public void received(Message message)
    {
    }
}
